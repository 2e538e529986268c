/*
 * Exercises EditUser, MailManager, TransMailUser and QPDecoder through the calls the office system
 * makes, against MailServerStub started in-process once for the run. The @BeforeAll step copies
 * the project's config files into a temporary home with the port rewritten and writes an H2
 * in-memory datasource. It then points user.dir at that home and starts the server, so the server
 * and later library calls read the rewritten settings. Tests share that one server and its mail
 * folder, and each test uses account names of its own. Mail is planted by writing files straight
 * into an account's new/ and cur/ folders, and helpers count open file descriptors and capture
 * standard output.
 */
package com.cytenia.quarkmail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * One test a job of ../shared/JOBS.md, run as the office system calls the library, against the
 * mail server stand-in (stubs/MailServerStub.java), started once for the whole run.
 */
class JobsTest {

    /**
     * Read when the class loads, before startStandIn changes user.dir, so it still names the
     * project root that holds the shipped config files and SQL.
     */
    private static final String PROJECT = System.getProperty("user.dir");
    /**
     * DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive after its last connection closes, so
     * rows the test inserts are still there when the library's pool connects, and the reverse.
     */
    private static final String H2_URL = "jdbc:h2:mem:office;DB_CLOSE_DELAY=-1";
    private static Path home;
    private static Path mail;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Date formatting that uses the default zone then shows +0000 headers at their written
        // times, for example 10:30:00 +0000 as 2026-12-15 10:30 in the list test.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        home = Files.createTempDirectory("quarkmail");
        mail = home.resolve("mail");
        int port;
        // Port 0 lets the system pick a free loopback port; the socket is closed again before the
        // server binds that port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Path config = Files.createDirectories(home.resolve("config"));
        // Every occurrence of the text 110 in each shipped file becomes the chosen port, so the
        // server and the library both read the same port from their copies.
        for (String name : new String[] {"mailserver.properties", "whconfig.xml"}) {
            Files.writeString(config.resolve(name), Files.readString(Path.of(PROJECT, "config", name))
                    .replace("110", String.valueOf(port)));
        }
        // Uses the same URL as H2_URL, so the test's own DriverManager connection and the
        // library's pool see one database.
        Files.writeString(config.resolve("datasource.properties"),
                "driverClassName=org.h2.Driver\nurl=" + H2_URL + "\nusername=sa\npassword=\n");
        // Must come after the config files are written and before the server starts, because the
        // server's main and DataSourceBase both read config files relative to user.dir.
        System.setProperty("user.dir", home.toString());
        // Loaded by name and invoked through reflection; main returns once its listener threads
        // are running, and those threads keep serving while the tests run.
        Class.forName("MailServerStub").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] {mail.toString()});
    }

    /** Three mails, as the mail server files them: two unread, one read. */
    private static void deliver(String account) throws Exception {
        // new/ and cur/ exist only after ADDUSR has created the account, so call this after
        // addUser.
        Path dir = mail.resolve(account);
        // m1 and m3 go into new/ (unread) and m2 into cur/ (read); the names sort as m1, m2, m3,
        // which become message numbers 1 to 3.
        Files.writeString(dir.resolve("new/m1"), "From: =?UTF-8?B?5byg5LiJ?= <zhang@mail.example>\r\n"
                + "Date: Tue, 15 Dec 2026 10:30:00 +0000\r\nSubject: =?UTF-8?B?5L2g5aW9?=\r\n\r\nbody\r\n");
        Files.writeString(dir.resolve("cur/m2"), "From: \"=?GBK?Q?=C0=EE=CB=C4?=\" <li@mail.example>\r\n"
                + "Date: Wed, 16 Dec 2026 08:05:00 +0000\r\nSubject: report\r\n\r\nbody\r\n");
        Files.writeString(dir.resolve("new/m3"), "From: Wang Wu <wang@mail.example>\r\n"
                + "Date: Thu, 17 Dec 2026 09:00:00 +0000\r\nSubject: hello\r\n\r\nbody\r\n");
    }

    /** A thousand mails from a bare address: the list replies outgrow one read of the connection. */
    private static void deliverMany(String account) throws Exception {
        // %04d padding makes file-name order match numeric order (b0001 through b1000), so b1000
        // is message 1000, the last one.
        for (int i = 1; i <= 1000; i++) {
            Files.writeString(mail.resolve(account).resolve(String.format("new/b%04d", i)), "From: bulk@mail.example\r\n"
                    + "Date: Thu, 17 Dec 2026 09:00:00 +0000\r\nSubject: mail " + i + "\r\n\r\nbody\r\n");
        }
    }

    /**
     * Works only where the platform bean is the Unix one; elsewhere the cast throws
     * ClassCastException.
     */
    private static long openFiles() {
        return ((com.sun.management.UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                .getOpenFileDescriptorCount();
    }

    /**
     * Swaps System.out for a buffer while action runs and restores it in finally, even if action
     * throws; toString decodes with the platform default charset.
     */
    private static String stdout(Runnable action) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        return buffer.toString();
    }

    @Test
    void addUserCreatesEachNameOnce() {
        EditUser editUser = EditUser.getInstance();
        MailManager manager = MailManager.getInstance();
        assertTrue(editUser.addUser("add1", "pw1"));
        assertTrue(manager.addUser("add2", "pw2"));
        assertFalse(editUser.addUser("add2", "other"));
        assertFalse(manager.addUser("add1", "other"));
        // A non-empty URL for pw2 shows that the refused re-add with "other" left the password
        // unchanged.
        assertNotEquals("", editUser.getLoginUrl("add2", "pw2"));
        // Counted after the first calls, so anything opened once and kept is not counted; the loop
        // makes 40 refused calls, so leaking even one descriptor per call would exceed the limit
        // of 20.
        long before = openFiles();
        for (int i = 0; i < 20; i++) {
            assertFalse(manager.addUser("add1", "other"));
            assertFalse(editUser.addUser("add2", "other"));
        }
        assertTrue(openFiles() - before < 20, "connections or settings files left open");
    }

    @Test
    void delUserRemovesKnownAccountsOnly() {
        EditUser editUser = EditUser.getInstance();
        MailManager manager = MailManager.getInstance();
        assertTrue(editUser.addUser("del1", "pw"));
        assertTrue(editUser.addUser("del2", "pw"));
        assertTrue(editUser.delUser("del1"));
        assertTrue(manager.delUser("del2"));
        assertFalse(editUser.delUser("del2"));
        assertFalse(manager.delUser("del1"));
        // An empty URL is how a missing account shows up.
        assertEquals("", editUser.getLoginUrl("del1", "pw"));
    }

    @Test
    void modiUserAddsMissingAccountThenChangesPassword() {
        EditUser editUser = EditUser.getInstance();
        MailManager manager = MailManager.getInstance();
        // modiUser on a name with no account creates it, as the test name states.
        assertTrue(editUser.modiUser("modi1", "first"));
        assertNotEquals("", editUser.getLoginUrl("modi1", "first"));
        assertTrue(manager.modiUser("modi1", "second"));
        assertEquals("", editUser.getLoginUrl("modi1", "first"));
        assertNotEquals("", manager.getLoginUrl("modi1", "second"));
        // Both an empty password and the literal text "null" are refused, and the check on the
        // next lines shows "second" still works.
        assertFalse(editUser.modiUser("modi1", ""));
        assertFalse(manager.modiUser("modi1", "null"));
        assertNotEquals("", manager.getLoginUrl("modi1", "second"));
    }

    @Test
    void stoppedAccountCannotLogInUntilStarted() throws Exception {
        EditUser editUser = EditUser.getInstance();
        MailManager manager = MailManager.getInstance();
        assertTrue(editUser.addUser("stop1", "pw"));
        deliver("stop1");
        assertTrue(editUser.stopUser("stop1"));
        // A stopped account counts 0, the same result as a wrong password, and not an error.
        assertEquals(0, editUser.getUserNewMailCount("stop1", "pw"));
        assertTrue(manager.startUser("stop1"));
        assertEquals(2, manager.getUserNewMailCount("stop1", "pw"));
        assertTrue(manager.stopUser("stop1"));
        assertEquals("", manager.getLoginUrl("stop1", "pw"));
        assertTrue(editUser.startUser("stop1"));
        assertEquals(2, editUser.getUserNewMailCount("stop1", "pw"));
        // Unknown names give false for both stop and start.
        assertFalse(editUser.stopUser("nobody"));
        assertFalse(manager.startUser("nobody"));
    }

    @Test
    void aliasLogsIntoTheAccountsMailbox() throws Exception {
        EditUser editUser = EditUser.getInstance();
        assertTrue(editUser.addUser("owner", "pw"));
        deliver("owner");
        assertTrue(editUser.addAlias("owner", "nick"));
        // Logging in by the alias reads the owner's mailbox: the two unread mails from deliver.
        assertEquals(2, editUser.getUserNewMailCount("nick", "pw"));
        assertFalse(editUser.addAlias("nobody", "nick2"));
    }

    @Test
    void newMailCountCountsUnreadOnly() throws Exception {
        EditUser editUser = EditUser.getInstance();
        MailManager manager = MailManager.getInstance();
        assertTrue(editUser.addUser("count1", "pw"));
        deliver("count1");
        assertEquals(2, editUser.getUserNewMailCount("count1", "pw"));
        assertEquals(2, manager.getUserNewMailCount("count1", "pw"));
        // A wrong password yields 0 and false, not an exception.
        assertEquals(0, editUser.getUserNewMailCount("count1", "wrong"));
        assertEquals(0, manager.getUserNewMailCount("count1", "wrong"));
        assertFalse(editUser.userLogin("count1", "wrong"));
        assertFalse(manager.userLogin("count1", "wrong"));
    }

    @Test
    void newMailCountByCgiIsReturnedAndLogged() throws Exception {
        EditUser editUser = EditUser.getInstance();
        assertTrue(editUser.addUser("cgi1", "pw"));
        deliver("cgi1");
        // One-element array so the lambda passed to stdout can hand the count back.
        int[] count = new int[1];
        String log = stdout(() -> count[0] = editUser.getUserNewMailCountByCgi("cgi1", "pw"));
        assertEquals(2, count[0]);
        // The logged line must name the full address and end with the count.
        assertTrue(log.contains("cgi1@mail.example") && log.trim().endsWith("2"), log);
        assertEquals(0, editUser.getUserNewMailCountByCgi("cgi1", "wrong"));
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a lost reply blocks the read
    void inboxListDecodesSubjectsAndSenders() throws Exception {
        EditUser editUser = EditUser.getInstance();
        MailManager manager = MailManager.getInstance();
        assertTrue(editUser.addUser("list1", "pw"));
        deliver("list1");
        // Each row holds subject, date as yyyy-MM-dd HH:mm, sender with its encoded name decoded
        // and angle brackets HTML-escaped, message number, account address, and the read flag (1
        // only for m2 in cur/).
        Object[][] expected = {
            {"你好", "2026-12-15 10:30", "张三&lt;zhang@mail.example&gt;", "1", "list1@mail.example", "0"},
            {"report", "2026-12-16 08:05", "李四&lt;li@mail.example&gt;", "2", "list1@mail.example", "1"},
            {"hello", "2026-12-17 09:00", "Wang Wu &lt;wang@mail.example&gt;", "3", "list1@mail.example", "0"},
        };
        for (List<?> list : List.of(editUser.getUserNewMailItemByOrderNO("list1", "pw"),
                manager.getUserNewMailItemByOrderNO("list1", "pw"))) {
            assertArrayEquals(expected, list.toArray());
        }
        // A user name or password carrying line breaks must give an empty list.
        assertTrue(manager.getUserNewMailItemByOrderNO("list1\r\n", "pw").isEmpty());
        assertTrue(manager.getUserNewMailItemByOrderNO("list1", "pw\n").isEmpty());
        assertTrue(editUser.addUser("list2", "pw"));
        // With a thousand mails, the replies are larger than one read of the connection, so the
        // whole list must still arrive.
        deliverMany("list2");
        for (List<?> list : List.of(editUser.getUserNewMailItemByOrderNO("list2", "pw"),
                manager.getUserNewMailItemByOrderNO("list2", "pw"))) {
            assertEquals(1000, list.size());
            // The last row is message 1000, still unread (flag 0).
            assertArrayEquals(new Object[] {"mail 1000", "2026-12-17 09:00", "bulk@mail.example", "1000",
                "list2@mail.example", "0"}, (Object[]) list.get(999));
        }
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a lost reply blocks the read
    void mailByMessageIdListsSenderAddresses() throws Exception {
        EditUser editUser = EditUser.getInstance();
        MailManager manager = MailManager.getInstance();
        assertTrue(editUser.addUser("uid1", "pw"));
        deliver("uid1");
        // These rows carry the raw Date header, the bare sender address and the message's unique
        // id (its file name) in place of a number and flag.
        Object[][] expected = {
            {"你好", "Tue, 15 Dec 2026 10:30:00 +0000", "zhang@mail.example", "m1", "uid1@mail.example"},
            {"report", "Wed, 16 Dec 2026 08:05:00 +0000", "li@mail.example", "m2", "uid1@mail.example"},
            {"hello", "Thu, 17 Dec 2026 09:00:00 +0000", "wang@mail.example", "m3", "uid1@mail.example"},
        };
        assertArrayEquals(expected, editUser.getUserNewMailItem("uid1", "pw").toArray());
        assertArrayEquals(expected, manager.getUserNewMailItem("uid1", "pw").toArray());
        assertTrue(editUser.getUserNewMailItem("uid1", "wrong").isEmpty());
        assertTrue(manager.getUserNewMailItem("uid1", "wrong").isEmpty());
        assertTrue(editUser.addUser("uid2", "pw"));
        deliverMany("uid2");
        for (List<?> list : List.of(editUser.getUserNewMailItem("uid2", "pw"), manager.getUserNewMailItem("uid2", "pw"))) {
            assertEquals(1000, list.size());
            assertArrayEquals(new Object[] {"mail 1000", "Thu, 17 Dec 2026 09:00:00 +0000", "bulk@mail.example",
                "b1000", "uid2@mail.example"}, (Object[]) list.get(999));
        }
    }

    @Test
    void loginUrlCarriesANewSessionKey() {
        EditUser editUser = EditUser.getInstance();
        MailManager manager = MailManager.getInstance();
        assertTrue(editUser.addUser("sso1", "pw"));
        // The session key sk must be one or more word characters.
        String pattern = "http://127\\.0\\.0\\.1/cgi-bin/mailbox2\\.cgi\\?cmd=sso&sk=\\w+&lang=gb";
        String first = editUser.getLoginUrl("sso1", "pw");
        assertTrue(first.matches(pattern), first);
        assertTrue(manager.getLoginUrl("sso1", "pw").matches(pattern));
        // Each call must produce a different session key.
        assertNotEquals(first, editUser.getLoginUrl("sso1", "pw"));
        assertEquals("", editUser.getLoginUrl("sso1", "wrong"));
        assertEquals("", manager.getLoginUrl("sso1", "wrong"));
    }

    @Test
    void adminUrlHostAndDomainComeFromTheSettings() {
        EditUser editUser = EditUser.getInstance();
        MailManager manager = MailManager.getInstance();
        for (String[] got : new String[][] {
                {editUser.getAdminLoginUrl(), editUser.getHost(), editUser.getDomain()},
                {manager.getAdminLoginUrl(), manager.getHost(), manager.getDomain()}}) {
            // These values are expected from the shipped settings, which the port rewrite leaves
            // unchanged.
            assertArrayEquals(new String[] {"http://127.0.0.1:8000/", "127.0.0.1", "mail.example"}, got);
        }
    }

    @Test
    void sendOutIsSetForKnownAccountsOnly() {
        EditUser editUser = EditUser.getInstance();
        assertTrue(editUser.addUser("send1", "pw"));
        assertTrue(editUser.allowSendOut("send1"));
        assertTrue(editUser.stopSendOut("send1"));
        assertFalse(editUser.allowSendOut("nobody"));
        assertFalse(editUser.stopSendOut("nobody"));
    }

    @Test
    void trueNameTravelsAsBase64OfUtf8() {
        EditUser editUser = EditUser.getInstance();
        assertTrue(editUser.addUser("true1", "pw"));
        String answer = editUser.setUserTrueName("true1@mail.example", "张三");
        // The answer's characters are taken as ISO-8859-1 bytes and decoded as UTF-8, so this
        // passes when the answer holds the UTF-8 bytes of 张三 one byte per character.
        assertEquals("张三", new String(answer.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
    }

    @Test
    void mailSystemIsEnabledByEitherSettingsFile() throws Exception {
        assertTrue(EditUser.getEnableMailSystem());
        assertTrue(EditUser.getEnableMailSystem2());
        // A fresh empty folder has no config files, so both checks must report false; the finally
        // block restores user.dir for later tests.
        System.setProperty("user.dir", Files.createTempDirectory("empty").toString());
        try {
            assertFalse(EditUser.getEnableMailSystem());
            assertFalse(EditUser.getEnableMailSystem2());
        } finally {
            System.setProperty("user.dir", home.toString());
        }
    }

    @Test
    void logWritesThroughTheShippedLog4jSettings() {
        String log = stdout(() -> EditUser.getInstance().log("sync done", "office"));
        // Requires the level name and the "[category] message" form from the shipped log4j
        // settings, written to standard output.
        assertTrue(log.contains("INFO") && log.contains("[office] sync done"), log);
    }

    @Test
    void transUserMakesAccountsOfActiveEmployeesOnly() throws Exception {
        try (Connection connection = DriverManager.getConnection(H2_URL, "sa", "")) {
            // Creates org_employee from the shipped SQL; the rows then differ only in their second
            // and third columns.
            connection.createStatement().execute(Files.readString(Path.of(PROJECT, "config", "org_employee.sql")));
            PreparedStatement insert = connection.prepareStatement("insert into org_employee values (?, ?, ?)");
            // Only emp1, with 1 and 0, should get an account; emp2 (0 in the second column) and
            // emp3 (1 in the third) should not.
            for (Object[] row : new Object[][] {{"emp1", 1, 0}, {"emp2", 0, 0}, {"emp3", 1, 1}}) {
                for (int i = 0; i < row.length; i++) {
                    insert.setObject(i + 1, row[i]);
                }
                insert.executeUpdate();
            }
        }
        // Called with an empty argument; the new accounts are then checked with the password
        // 111111.
        assertTrue(new TransMailUser().transUser(""));
        EditUser editUser = EditUser.getInstance();
        assertNotEquals("", editUser.getLoginUrl("emp1", "111111"));
        assertEquals("", editUser.getLoginUrl("emp2", "111111"));
        assertEquals("", editUser.getLoginUrl("emp3", "111111"));
    }

    @Test
    void decodeQpReadsEncodedBytesInTheGivenCharset() {
        assertEquals("李四", QPDecoder.decodeQP("=C0=EE=CB=C4", "GBK"));
        assertEquals("张三", QPDecoder.decodeQP("=E5=BC=A0=E4=B8=89", "UTF-8"));
        // "=\r\n" is a soft line break, so the two encoded halves join into one character
        // sequence, giving "Li 李四".
        assertEquals("Li 李四", QPDecoder.decodeQP("Li =C0=EE=\r\n=CB=C4", "GBK"));
    }
}
