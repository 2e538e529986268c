/*
 * Builds HTTP GET requests to CGI scripts on a given mail server host and reads their plain-text
 * replies. The login-link methods send URL-encoded credentials to read_new_letters.cgi and wrap
 * the returned session key in a mailbox2.cgi single-sign-on link. The new-mail count is parsed
 * from the body returned by read_new.cgi and logged through log4j. Other methods change a user
 * option or set a real name. The class holds no fields, and each call opens and closes its own
 * stream.
 */
package com.cytenia.quarkmail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import java.util.Base64;

class URLDeal
{
    /**
     * Null becomes an empty query value rather than an error; other values are UTF-8
     * percent-encoded, so "a b&c" becomes "a+b%26c".
     */
    private static String encodeParam(String value)
            throws UnsupportedEncodingException
    {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Encodes the UTF-8 bytes of src, so "ab" yields "YWI=". If the encoding step throws, the
     * empty string is returned; a null src throws NullPointerException at getBytes.
     */
    public String getBase64String(String src)
    {
        byte[] bytes = null;
        String to = "";

        try
        {
            bytes = src.getBytes("UTF-8");
            Base64.Encoder en = Base64.getEncoder();
            to = en.encodeToString(bytes);
        }
        catch (UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
        }
        return to;
    }


    //输入用户名，密码，域名以及邮件服务器，返回登录URL
    public String getLoginUrl(String user, String passwd, String domain,
                              String server) throws IOException
    {
        return getSSOUrlBySK(user, passwd, domain, server);
    }

    public String getSSOUrlBySK(String user, String passwd, String domain,
                              String server) throws IOException
    {
        // The server string is inserted without encoding, so it may carry a port such as
        // "host:8080".
        URL url = new URL("http://" + server +
                                    "/cgi-bin/" +
                                    "read_new_letters.cgi?" +
                                    "username=" + encodeParam(user) +
                                    "&domain=" + encodeParam(domain) +
                                    "&password=" + encodeParam(passwd));
        BufferedReader buf = new BufferedReader(new InputStreamReader(url.
                openStream()));
        String sk = "", ret = "";
        //获取sk
        sk = buf.readLine();
        buf.close();
        ret = "http://" + server + "/cgi-bin/mailbox2.cgi?cmd=sso&sk=" + sk +
            "&lang=gb";

        return ret;
    }

    public int getUserNewMailCount(String user, String passwd, String domain,
                                   String server)
    {
        int count = 0;
        URL url = null;
        // The body is appended to this leading "0". A reply of "5" parses as "05", giving 5. A
        // failed request leaves "0", giving 0. Parsing does not trim, so "5\n" becomes "05\n",
        // fails, and falls back to 0.
        String tmp = "0";

        try
        {
            url = new URL("http://" + server +
                          "/cgi-bin/" +
                          "read_new.cgi?" +
                          "username=" + encodeParam(user) +
                          "&domain=" + encodeParam(domain) +
                          "&password=" + encodeParam(passwd));
            InputStream is = url.openStream();
            int ch;

            while ( (ch = is.read()) != -1)
            {
                // Each byte is cast to a char, so a multi-byte UTF-8 character turns into several
                // separate chars.
                tmp += String.valueOf( (char) ch);
            }
            is.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        try
        {
            count = Integer.parseInt(tmp);

        }
        catch (NumberFormatException ex)
        {
            count = 0;

        }

        Logger log = Logger.getLogger("QuarkMail.jar");
        // Reloads the log4j configuration from the classpath resource on every call, before
        // logging.
        PropertyConfigurator.configure(URLDeal.class.getClassLoader().
                                       getResource(
                                               "com/cytenia/quarkmail/log4j.properties")
                                       );

        log.info(user + "@" + domain + "在" + server + "上的新邮件数目：" + count);

        return count;
    }


    //输入用户名，密码，域名以及邮件服务器，返回登录URL
    public String init(String user, String passwd, String domain,
                       String server) throws IOException
    {
        int ch;
        String tmp = "";
        String ret = "";

        URL url = new URL("http://" + server +
                          "/cgi-bin/" +
                          "read_new_letters.cgi?" +
                          "username=" + encodeParam(user) +
                          "&domain=" + encodeParam(domain) +
                          "&password=" + encodeParam(passwd));
        InputStream is = url.openStream();

        while ( (ch = is.read()) != -1)
        {
            tmp += String.valueOf( (char) ch);
        }
        is.close();

        ret = "http://" + server + "/cgi-bin/mailbox2.cgi?cmd=sso&sk=" +
            tmp.substring(tmp.indexOf("sk=") + 3, tmp.indexOf("sk=") + 11) +
            "&lang=gb";

        return ret;
    }

    public void log(String message, String src)
    {
        // Logs under a logger named by src, after loading the same properties resource as
        // getUserNewMailCount.
        Logger log = Logger.getLogger(src);
        PropertyConfigurator.configure(URLDeal.class.getClassLoader().
                                       getResource(
                                               "com/cytenia/quarkmail/log4j.properties")
                                       );

        log.info(message);
    }

    public static void main(String[] args) throws IOException
    {

        URLDeal test = new URLDeal();

        // Prints the login link for a sample account, with the host taken from the "server"
        // property that MailManager reads from mailserver.properties.
        System.out.println(test.getLoginUrl("user1", "PASSWORD", "mail.example",
                                            new MailManager().getProperties(
                                                "mailserver.properties").getProperty("server")));

    }

    public boolean setUserSendOut(String user, String flag, String server)
    {
        try
        {
            URL url = new URL("http://" + server +
                              "/cgi-bin/" +
                              "changeoptions.cgi?value=" + encodeParam(user) +
                              "&cmd=" + encodeParam(flag));
            System.out.println("http://" + server +
                               "/cgi-bin/" +
                               "changeoptions.cgi?value=" + encodeParam(user) +
                               "&cmd=" + encodeParam(flag));
            // The reply body is never read. True only means the URL was built and a stream opened
            // without any exception; any exception yields false.
            InputStream is = url.openStream();

            is.close();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }

    }

    public String setUserTrueName(String userName, String trueName,
                                  String server)
    {
        String ret = "";
        URL url = null;

        try
        {
            url = new URL("http://" + server +
                          "/cgi-bin/" +
                          "add_truename.cgi?username=" + encodeParam(userName) +
                          "&truename=" + encodeParam(trueName));

            // Returns the raw reply body. After an IOException it returns whatever was read before
            // the failure, possibly "".
            InputStream is = url.openStream();
            int ch;

            while ( (ch = is.read()) != -1)
            {
                ret += String.valueOf( (char) ch);
            }
            is.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        return ret;
    }

}
