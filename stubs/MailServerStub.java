/*
 * Stand-in for the mail server that the library drives (the real one can't be had here).
 * It answers only what EditUser, MailManager and URLDeal send: the line protocol (POP3-like, with
 * admin commands) on server:port of config/mailserver.properties, and the CGI pages over HTTP on
 * port 80 of server. State lives on disk, one folder an account under the mail folder:
 * passwd, new/ (unread mail, one file a message), cur/ (read mail), and the marks disabled,
 * sendout and truename. An alias is a symbolic link to the account's folder.
 *
 * Start from the project root: java stubs/MailServerStub.java <mail folder>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

public class MailServerStub {

    private final Path root;
    private final String domain;
    private final String admin;
    private final String adminPassword;

    MailServerStub(Path root, Properties settings) {
        this.root = root;
        this.domain = settings.getProperty("domain");
        this.admin = settings.getProperty("admin");
        this.adminPassword = settings.getProperty("passwd");
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java stubs/MailServerStub.java <mail folder>");
            System.exit(2);
        }
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(
                System.getProperty("user.dir") + "/config/mailserver.properties")) {
            settings.load(in);
        }
        Path root = Paths.get(args[0]).toAbsolutePath();
        Files.createDirectories(root);
        MailServerStub stub = new MailServerStub(root, settings);
        InetAddress address = InetAddress.getByName(settings.getProperty("server"));
        int port = Integer.parseInt(settings.getProperty("port"));

        ServerSocket lines = new ServerSocket(port, 50, address);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = lines.accept();
                    Thread session = new Thread(() -> stub.serve(socket));
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.start();

        HttpServer web = HttpServer.create(new InetSocketAddress(address, 80), 0);
        web.createContext("/cgi-bin/", stub::cgi);
        web.start();
        System.out.println("mail server stand-in: " + address.getHostAddress() + ":" + port
                + " and :80, mail folder " + root);
    }

    // ---- accounts on disk ----

    /** The account's folder (an alias leads to its account), or null for an unknown name. */
    private Path account(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        Path dir = root.resolve(name);
        return Files.isDirectory(dir) ? dir : null;
    }

    /** The name part of name@domain, or null for an address outside this domain. */
    private String localPart(String address) {
        String suffix = "@" + domain;
        return address != null && address.endsWith(suffix)
                ? address.substring(0, address.length() - suffix.length()) : null;
    }

    private boolean taken(String name) {
        return Files.exists(root.resolve(name), LinkOption.NOFOLLOW_LINKS);
    }

    /** The account's folder when the password matches and the account is enabled, else null. */
    private Path authenticate(String name, String password) throws IOException {
        Path dir = account(name);
        if (dir == null || Files.exists(dir.resolve("disabled"))) {
            return null;
        }
        String stored = Files.readString(dir.resolve("passwd"), StandardCharsets.UTF_8).strip();
        return stored.equals(password) ? dir : null;
    }

    /** Messages in file-name order across new/ and cur/. */
    private static List<Path> messages(Path dir) throws IOException {
        List<Path> all = new ArrayList<>();
        for (String folder : new String[] {"new", "cur"}) {
            Path sub = dir.resolve(folder);
            if (Files.isDirectory(sub)) {
                try (Stream<Path> files = Files.list(sub)) {
                    files.filter(Files::isRegularFile).forEach(all::add);
                }
            }
        }
        all.sort(Comparator.comparing(p -> p.getFileName().toString()));
        return all;
    }

    private static String headers(Path message) throws IOException {
        StringBuilder reply = new StringBuilder("+OK\r\n");
        for (String header : Files.readAllLines(message, StandardCharsets.ISO_8859_1)) {
            if (header.isEmpty()) {
                break;
            }
            reply.append(header).append("\r\n");
        }
        return reply.append(".\r\n").toString();
    }

    private static void deleteTree(Path path) throws IOException {
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> children = Files.list(path)) {
                for (Path child : (Iterable<Path>) children::iterator) {
                    deleteTree(child);
                }
            }
        }
        Files.delete(path);
    }

    // ---- line protocol ----

    private void serve(Socket socket) {
        try (socket;
             BufferedReader in = new BufferedReader(
                     new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
             OutputStream out = socket.getOutputStream()) {
            Session session = new Session();
            send(out, "+OK mail server stand-in ready\r\n");
            String request;
            while ((request = in.readLine()) != null) {
                String reply;
                try {
                    reply = session.handle(request.trim().split(" +"));
                } catch (IOException | RuntimeException e) {
                    reply = "-ERR " + e.getMessage() + "\r\n";
                }
                send(out, reply);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Each reply is written whole and flushed once: the library reads it through two readers. */
    private static void send(OutputStream out, String reply) throws IOException {
        out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private class Session {
        private boolean isAdmin;
        private String user;
        private Path mailbox;
        private List<Path> messages; // as at login, as a POP3 server numbers them for the session

        String handle(String[] words) throws IOException {
            String command = words[0].toUpperCase();
            String arg1 = words.length > 1 ? words[1] : null;
            String arg2 = words.length > 2 ? words[2] : null;
            switch (command) {
                case "USER":
                    user = arg1;
                    return "+OK\r\n";
                case "PASS":
                    return login(user, arg1 == null ? "" : arg1);
                case "ADDUSR":
                case "DELUSR":
                case "CHPW":
                case "USER_DISABLE":
                case "USER_ENABLE":
                case "ADDALIAS":
                    return isAdmin && arg1 != null ? admin(command, arg1, arg2) : "-ERR\r\n";
                default:
                    return mailbox == null ? "-ERR no mailbox open\r\n" : mailbox(command, arg1);
            }
        }

        /**
         * Unlike POP3, which takes USER and PASS only before authentication, a later PASS here
         * drops the open mailbox and admin rights and logs in again.
         */
        private String login(String name, String password) throws IOException {
            mailbox = null;
            isAdmin = false;
            if (name == null) {
                return "-ERR\r\n";
            }
            if (name.equals(admin) && password.equals(adminPassword)) {
                isAdmin = true;
                return "+OK\r\n";
            }
            mailbox = authenticate(localPart(name), password);
            messages = mailbox == null ? null : messages(mailbox);
            return mailbox == null ? "-ERR\r\n" : "+OK\r\n";
        }

        private String admin(String command, String name, String value) throws IOException {
            Path dir = account(name);
            switch (command) {
                case "ADDUSR":
                    if (taken(name)) {
                        return "-ERR name taken\r\n";
                    }
                    Path created = root.resolve(name);
                    Files.createDirectories(created.resolve("new"));
                    Files.createDirectories(created.resolve("cur"));
                    Files.writeString(created.resolve("passwd"), value == null ? "" : value);
                    return "+OK\r\n";
                case "ADDALIAS":
                    if (dir == null || value == null || taken(value)) {
                        return "-ERR\r\n";
                    }
                    Files.createSymbolicLink(root.resolve(value), dir.getFileName());
                    return "+OK\r\n";
                default:
                    break;
            }
            if (dir == null) {
                return "-ERR unknown account\r\n";
            }
            switch (command) {
                case "DELUSR":
                    deleteTree(root.resolve(name));
                    break;
                case "CHPW":
                    Files.writeString(dir.resolve("passwd"), value == null ? "" : value);
                    break;
                case "USER_DISABLE":
                    Files.writeString(dir.resolve("disabled"), "");
                    break;
                default: // USER_ENABLE
                    Files.deleteIfExists(dir.resolve("disabled"));
            }
            return "+OK\r\n";
        }

        private String mailbox(String command, String arg) throws IOException {
            StringBuilder reply = new StringBuilder("+OK\r\n");
            switch (command) {
                case "CHDIR":
                    return "inbox".equalsIgnoreCase(arg) ? "+OK\r\n" : "-ERR no such folder\r\n";
                // Each line carries a third field, 0 for a file in new/ and 1 for one in cur/;
                // POP3's LIST gives only the number and size.
                case "LIST":
                    for (int i = 0; i < messages.size(); i++) {
                        Path message = messages.get(i);
                        String flag = message.getParent().getFileName().toString().equals("new") ? "0" : "1";
                        reply.append(i + 1).append(' ').append(Files.size(message)).append(' ')
                                .append(flag).append("\r\n");
                    }
                    return reply.append(".\r\n").toString();
                case "UIDL":
                    for (int i = 0; i < messages.size(); i++) {
                        reply.append(i + 1).append(' ').append(messages.get(i).getFileName()).append("\r\n");
                    }
                    return reply.append(".\r\n").toString();
                // Only the message number is read; POP3's TOP also takes a line count and returns
                // that many body lines after the headers, while here the headers alone come back.
                case "TOP":
                    int number;
                    try {
                        number = Integer.parseInt(arg);
                    } catch (NumberFormatException e) {
                        return "-ERR no such message\r\n";
                    }
                    return number >= 1 && number <= messages.size()
                            ? headers(messages.get(number - 1)) : "-ERR no such message\r\n";
                case "UIDT":
                    for (Path message : messages) {
                        if (message.getFileName().toString().equals(arg)) {
                            return headers(message);
                        }
                    }
                    return "-ERR no such message\r\n";
                default:
                    return "-ERR unknown command\r\n";
            }
        }
    }

    // ---- CGI pages ----

    private void cgi(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                            URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
            String page = exchange.getRequestURI().getPath().substring("/cgi-bin/".length());
            String body;
            switch (page) {
                case "read_new_letters.cgi":
                case "read_new.cgi": {
                    Path dir = domain.equals(query.get("domain"))
                            ? authenticate(query.get("username"), query.getOrDefault("password", ""))
                            : null;
                    if (dir == null) {
                        exchange.sendResponseHeaders(403, -1);
                        return;
                    }
                    if (page.equals("read_new.cgi")) {
                        try (Stream<Path> unread = Files.list(dir.resolve("new"))) {
                            body = String.valueOf(unread.count());
                        }
                    } else {
                        body = UUID.randomUUID().toString().replace("-", "") + "\n";
                    }
                    break;
                }
                case "changeoptions.cgi": {
                    Path dir = account(query.get("value"));
                    if (dir == null) {
                        exchange.sendResponseHeaders(404, -1);
                        return;
                    }
                    Files.writeString(dir.resolve("sendout"), query.getOrDefault("cmd", ""));
                    body = "OK";
                    break;
                }
                case "add_truename.cgi": {
                    Path dir = account(localPart(query.get("username")));
                    if (dir == null) {
                        exchange.sendResponseHeaders(404, -1);
                        return;
                    }
                    body = new String(Base64.getMimeDecoder().decode(query.getOrDefault("truename", "")),
                            StandardCharsets.UTF_8);
                    Files.writeString(dir.resolve("truename"), body, StandardCharsets.UTF_8);
                    break;
                }
                default:
                    exchange.sendResponseHeaders(404, -1);
                    return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }
}
