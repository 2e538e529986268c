/*
 * Drives a line-based mail server administration protocol over one static socket shared by all
 * callers. Admin operations such as adding, deleting, enabling or disabling a user call init,
 * which reconnects and logs in as the administrator. They then send one command line and treat a
 * reply starting with "+" as success. Mailbox reads log in as a mailbox user on that same socket,
 * switch to the inbox, list messages and fetch each one's headers, decoding encoded words into
 * rows of Object arrays. Host, domain, port and credentials sit in static fields overwritten from
 * config/mailserver.properties or config/whconfig.xml under the working directory, so calls must
 * not overlap or their replies interleave.
 */
package com.cytenia.quarkmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import java.util.Base64;

/**
 * Singleton reached through getInstance; its instance methods all work on the static connection
 * fields below.
 */
public class EditUser {
    /**
     * Created lazily by getInstance and never reset.
     */
    private static EditUser editUser = null;
    private static String host;
    private static String domain;
    private static int port;
    /**
     * Shared socket; getInstance reconnects only when this is null or closed, and getConnect and
     * reConnect replace it.
     */
    private static Socket connection;
    /**
     * Both readers wrap the same socket input stream with separate buffers, so bytes one reader
     * has buffered are invisible to the other; each reply must be read through only one of them.
     */
    private static BufferedReader input;
    private static BufferedReader input2;
    /**
     * Created with autoflush, so println already pushes each command line out.
     */
    private static PrintWriter out;
    private static String admin;
    private static String password;
    private static String enable;
    /**
     * Holds the greeting line, which must be consumed before the USER command so the next read
     * gets the USER reply.
     */
    private static String info;
    /**
     * Last reply line, shared by every method; callers read it right after their own command.
     */
    private static String line;

    private EditUser() {
    }

    /**
     * Removes CR and LF so one argument cannot split a command into two protocol lines; for
     * example "bob\r\nDELUSR x" becomes "bobDELUSR x". A null value stays null and is concatenated
     * as "null".
     */
    private static String protocolArg(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\r", "").replace("\n", "");
    }

    /**
     * Depends on init having just logged in as the administrator; the first reply line after
     * ADDALIAS decides the result.
     */
    public boolean addAlias(String edituser, String userName) {
        init();
        out.println("ADDALIAS " + protocolArg(edituser) + " " + protocolArg(userName));
        out.flush();
        try {
            line = input.readLine();
            System.out.println(line);
        } catch (Exception ex) {
            // A failed read leaves the socket in an unknown state, so it is rebuilt before the
            // reply is forced to failure.
            reConnect();
            line = "-ERR"; // 没读到回复，按失败处理
            System.out.println("--------------------------------------------------");
            ex.printStackTrace();
            System.out.println("--------------------------------------------------");
        }
        closeConnect();
        // Only the first character matters: "+OK" gives true, and "-ERR no such user" or any other
        // text gives false.
        if (line.startsWith("+")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null value sends the one-argument form "ADDUSR name", otherwise "ADDUSR name value".
     */
    public boolean addUser(String edituser, String value) {
        init();
        if (value == null)
            out.println("ADDUSR " + protocolArg(edituser));
        else
            out.println("ADDUSR " + protocolArg(edituser) + " " + protocolArg(value));
        out.flush();
        try {
            line = input.readLine();
        } catch (IOException ex) {
            line = "-ERR"; // 没读到回复，按失败处理
            System.out.println("--------------------------------------------------");
            ex.printStackTrace();
            System.out.println("--------------------------------------------------");
        }
        closeConnect();
        if (line.startsWith("+")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reloads host from the properties file first, then asks URLDeal to set the send-out flag to
     * "1"; stopSendOut sends "0" the same way.
     */
    public boolean allowSendOut(String user) {
        this.getConfigureFile();
        URLDeal url = new URLDeal();
        return url.setUserSendOut(user, "1", host);
    }

    public void closeConnect() {
    }

    public boolean delUser(String edituser) {
        init();
        out.println("DELUSR " + protocolArg(edituser));
        out.flush();
        try {
            line = input.readLine();
        } catch (Exception ex) {
            reConnect();
            line = "-ERR"; // 没读到回复，按失败处理
            System.out.println("--------------------------------------------------");
            ex.printStackTrace();
            System.out.println("--------------------------------------------------");
        }
        closeConnect();
        if (line.startsWith("+")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据配置的服务器地址获得管理登录地址（端口8000）
     *
     * @return
     */
    public String getAdminLoginUrl() {
        return "http://" + this.host + ":8000/";
    }

    /**
     * getProperties already fills the same static fields and always opens
     * config/mailserver.properties, whatever name is passed. If the file is missing, the returned
     * Properties is empty and Integer.parseInt(null) throws NumberFormatException out of this
     * method.
     */
    public void getConfigureFile() {
        Properties pro = this.getProperties("mailserver.properties");
        host = pro.getProperty("server");
        domain = pro.getProperty("domain");
        port = Integer.parseInt(pro.getProperty("port"));
        admin = pro.getProperty("admin");
        password = pro.getProperty("passwd");
    }

    /**
     * Loads connection settings, opens the socket and logs in as the administrator. If the
     * properties file fails to load, the error is printed and the connect goes ahead with whatever
     * host and port the statics already hold.
     */
    private static boolean getConnect() {
        boolean bl = false;
        try {
            String filePath = System.getProperty("user.dir");
            filePath = filePath + "/config/mailserver.properties";
            try {
                Properties props = new Properties();
                try (InputStream file = new FileInputStream(filePath)) {
                    props.load(file);
                }
                host = props.getProperty("server");
                domain = props.getProperty("domain");
                port = Integer.parseInt(props.getProperty("port"));
                admin = props.getProperty("admin");
                password = props.getProperty("passwd");

            } catch (Exception ex) {
                System.out.println("没有配置属性文件！");
                ex.printStackTrace();
            }
            connection = new Socket(InetAddress.getByName(host), port);
            connection.setTcpNoDelay(true);
            // Readers and writer are rebuilt together with the socket, so no stream from an
            // earlier connection stays in use.
            input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            input2 = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            out = new PrintWriter(connection.getOutputStream(), true);

            info = input.readLine();

            // 登录验证
            out.println("USER " + admin);
            out.flush();
            // 输出结果
            line = input.readLine();

            out.println("PASS " + password);
            out.flush();
            // 输出结果
            line = input.readLine();
            // True only means the USER and PASS exchange finished without an exception; the PASS
            // reply itself is not checked.
            bl = true;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // 其他错误同样只返回失败
        }
        return bl;
    }

    public String getDomain() {
        return domain;
    }



    /**
     * 输入：无 返回：true or false 功能是在系统初始化时使用，根据配置文件决定是否启动快子mailServer
     *
     * @return
     */
    public static boolean getEnableMailSystem() {
        // Parses whconfig.xml with external entities switched off, then looks for a Property child
        // of QuarkMailServer whose name is "enable".
        String configFile = System.getProperty("user.dir") + "/config/whconfig.xml";
        FileInputStream configFileInputStream = null;
        boolean enable = false;
        try {
            configFileInputStream = new FileInputStream(new File(configFile));
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = builder.build(configFileInputStream);
            configFileInputStream.close();
            Element root = doc.getRootElement();//得到根节点
            Element node = root.getChild("QuarkMailServer");
            // A missing QuarkMailServer element makes node null; the NullPointerException is
            // caught and the method returns false.
            List list = node.getChildren("Property");
            for (int i = 0; i < list.size(); i++) {
                Element tmp = (Element) list.get(i);
                if ("enable".equals(tmp.getAttributeValue("name"))) {
                    // Only the exact value "true" enables; "TRUE" or "yes" give false, and if
                    // several enable properties exist the last one wins.
                    enable = tmp.getAttributeValue("value").equals("true");
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return enable;
    }

    /**
     * 输入：无 返回：true or false 功能是在系统初始化时使用，根据配置文件决定是否启动快子mailServer
     * @return
     */
    public static boolean getEnableMailSystem2() {
        // Same decision taken from the "enable" key of mailserver.properties; a missing file or
        // key ends in the catch block and returns false.
        Properties pro = new Properties();
        String filePath = System.getProperty("user.dir");
        filePath = filePath + "/config/mailserver.properties";
        boolean enable = false;
        try {
            try (InputStream file = new FileInputStream(filePath)) {
                pro.load(file);
            }
            enable = pro.getProperty("enable").equals("true");
        } catch (Exception ex) {
            System.out.println("没有配置属性文件！");
            ex.printStackTrace();
        }
        return enable;
    }


    public String getHost() {
        return host;
    }

    /**
     * 获得EditUser实例，连接不存在或已关闭时重新建立连接
     *
     * @return
     */
    public static EditUser getInstance() {
        // The instance exists once; the socket is only reopened when absent or closed. The boolean
        // from getConnect is ignored, so the instance is returned even when connecting failed.
        if (editUser == null) {
            editUser = new EditUser();
        }
        if (connection == null || connection.isClosed()) {
            getConnect();
        }
        return editUser;
    }

    /**
     * Refreshes host and domain before asking URLDeal for the login URL; on any exception the
     * socket is rebuilt and "" is returned.
     */
    public String getLoginUrl(String user, String passwd) {
        getConfigureFile();
        URLDeal url = new URLDeal();
        String ret = "";
        try {
            ret = url.getLoginUrl(user, passwd, domain, host);
        } catch (Exception ex) {
            this.reConnect();
        }
        return ret;
    }

    /**
     * Besides returning the loaded Properties, this overwrites the static host, domain, port,
     * admin and password fields. A missing file yields an empty Properties object.
     */
    public Properties getProperties(String path) {
        Properties pro = new Properties();
        String filePath = System.getProperty("user.dir");
        filePath = filePath + "/config/mailserver.properties";

        try {
            try (InputStream file = new FileInputStream(filePath)) {
                pro.load(file);
            }

            host = pro.getProperty("server");
            domain = pro.getProperty("domain");
            port = Integer.parseInt(pro.getProperty("port"));
            admin = pro.getProperty("admin");
            password = pro.getProperty("passwd");

        } catch (Exception ex) {
            System.out.println("没有配置属性文件！");
            ex.printStackTrace();
        }
        return pro;
    }

    /**
     * Logs in as a mailbox user on the existing socket without reconnecting. Success requires the
     * PASS reply to start with "+"; a null writer or reader throws inside the try and gives false.
     */
    private static boolean getUserConnect(String userAddress, String userPasswd) {
        boolean bl = false;

        try {

            out.println("USER " + protocolArg(userAddress));
            out.flush();
            // 输出结果
            line = input.readLine();

            out.println("PASS " + protocolArg(userPasswd));
            out.flush();
            // 输出结果
            line = input.readLine();
            // A null reply throws NullPointerException here, which is caught, so the result stays
            // false.
            bl = line.startsWith("+");
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // 其他错误同样只返回失败
        }
        return bl;
    }

   

    /**
     * 该方法用来获得用户的新邮件数
     *
     * @param edituser
     * @param passwd
     * @return
     */
    public int getUserNewMailCount(String edituser, String passwd) {

        // Reconnects when there is no socket, it is closed, or the writer has recorded an error;
        // otherwise the current session is reused.
        boolean error = true;
        if (connection == null || connection.isClosed() || out.checkError())
            this.reConnect();
        // Rechecked after a possible reconnect; if the writer still reports an error, nothing is
        // sent and 0 is returned.
        error = out.checkError();
        List list = new ArrayList();
        int newmail = 0;
        if (!error) {
            // A failed mailbox login also returns 0, so 0 cannot distinguish "no new mail" from
            // "not logged in"; -1 marks a read failure.
            boolean status = this.userLogin(edituser, passwd);
            if (status) {
                out.println("CHDIR inbox");
                out.flush();
                try {
                    line = input.readLine();
                } catch (Exception ex1) {
                    newmail = -1;
                    ex1.printStackTrace();
                }
                out.println("LIST");
                out.flush();
                try {
                    // The first line read is the LIST status; the loop then reads data lines until
                    // "." or an -ERR line, keeping only lines that are neither status nor
                    // terminator.
                    line = input.readLine();
                    while (!line.equals(".") && line.indexOf("-ERR") == -1) {
                        line = this.input.readLine();
                        if (line.indexOf("-ERR") == -1
                                && line.indexOf("+OK") == -1
                                && !line.equals(".")) {
                            list.add(line);
                        }
                    }
                    for (int i = 0; i < list.size(); i++) {
                        // Counts a line whose third space-separated field is "0": "3 2048 0"
                        // counts and "3 2048 1" does not. A line with fewer than three fields
                        // throws, and the catch returns -1.
                        if (list.get(i).toString().split(" ")[2].equals("0")) {
                            newmail = newmail + 1;
                        }
                    }

                } catch (Exception ex) {
                    newmail = -1;
                    ex.printStackTrace();
                }
            }
        }
        return newmail;
    }

    /**
     * 获得用户未读邮件数（通过CGI方式）
     *
     * @param edituser
     * @param passwd
     * @return
     */
    public int getUserNewMailCountByCgi(String edituser, String passwd) {
        // Same count obtained through URLDeal over the web side, using host and domain freshly
        // loaded from the properties file.
        this.getConfigureFile();
        URLDeal url = new URLDeal();
        return url.getUserNewMailCount(edituser, passwd, this.getDomain(), this.getHost());
    }

    /**
     * Logs in as the mailbox user, ignoring the login result. It reads the UIDL list, then sends
     * UIDT for each entry and reads that header reply through input2. Each row holds subject,
     * date, sender, message id and the user's full address.
     */
    public List getUserNewMailItem(String edituser, String passwd) {
        this.userLogin(edituser, passwd);
        List list = new ArrayList();
        String msgId;
        Base64.Decoder dn = Base64.getMimeDecoder();
        // 进入到收件箱
        out.println("CHDIR inbox");
        out.flush();
        try {
            line = this.input.readLine();
        } catch (Exception ex1) {
            this.reConnect();
            ex1.printStackTrace();
        }

        // 获取邮件标识列表
        out.println("UIDL");
        out.flush();
        try {
            line = this.input.readLine();
            // UIDT的回复排在UIDL的回复之后：先读完UIDL的回复，input2才只读到UIDT的回复
            StringBuffer listed = new StringBuffer();
            // The append runs after each read, so the status line is skipped and the terminating
            // "." is kept. For replies "+OK", "1 abc", "." the buffer becomes "1 abc\n.\n". A null
            // read appends "null" and stops.
            for (String rest = line; rest != null && !rest.equals(".") && rest.indexOf("-ERR") == -1; listed.append(rest + "\n"))
                rest = input.readLine();
            BufferedReader listReader = new BufferedReader(new StringReader(listed.toString()));
            // 当未读邮件item不会空时，并且没有出现错误
            while (!line.equals(".") && line.indexOf("-ERR") == -1) {
                line = listReader.readLine();
                // The buffered "." marks the end of the list and returns the rows collected so
                // far.
                if (line.equals(".")) {
                    return list;
                }
                // msgId becomes the last whitespace-separated token, so "1 abc" yields "abc".
                StringTokenizer st = new StringTokenizer(line);
                msgId = "";
                while (st.hasMoreTokens()) {
                    msgId = st.nextToken();
                }
                out.println("UIDT " + msgId);
                out.flush();
                // The first UIDT line is its status; header lines follow until "." or -ERR.
                String line2 = input2.readLine();
                Object[] obj = new Object[5];
                while (!line2.equals(".") && line2.indexOf("-ERR") == -1) {

                    line2 = input2.readLine();
                    // Matches "Subject:" anywhere in the line and skips 9 characters, the header
                    // name plus one space. For "=?UTF-8?B?SGk=?=" the charset is taken from index
                    // 2 up to "?B?" ("UTF-8"), and the payload lies between "?B?" and "?="
                    // ("SGk=").
                    if (line2.indexOf("Subject:") != -1) {
                        obj[0] = line2.substring(line2.indexOf("Subject:") + 9,
                                line2.length());
                        if (obj[0].toString().indexOf("?B?") != -1) {
                            String code = obj[0].toString().substring(2,
                                    obj[0].toString().indexOf("?B?"));
                            String content = obj[0].toString().substring(
                                    obj[0].toString().indexOf("?B?") + 3,
                                    obj[0].toString().indexOf("?="));
                            content = new String(dn.decode(content), code);
                            obj[0] = content;
                        }
                    }
                    if (line2.indexOf("Date:") != -1) {
                        obj[1] = line2.substring(line2.indexOf("Date:") + 6,
                                line2.length());
                    }
                    if (line2.indexOf("From:") != -1) {
                        // With angle brackets, only the text between "<" and ">" is kept;
                        // otherwise everything after "From:" is kept, trimmed.
                        obj[2] = line2.indexOf("<") != -1 ? line2.substring(line2.indexOf("<") + 1,
                                line2.indexOf(">")) : line2.substring(line2.indexOf("From:") + 5).trim();
                    }
                }
                obj[3] = msgId;
                obj[4] =edituser+"@"+this.domain;
                list.add(obj);
            }
        } catch (Exception ex) {
            this.reConnect();
            ex.printStackTrace();
        }
        this.closeConnect();
        return list;
    }

    /**
     * 用来取得用户收件箱的邮件内容项，内容项中包括“主题”，“发件日期”，“发件人”，“邮件编号”，
     * “用户地址”，“状态” 返回是一个数组链表
     *
     * @param edituser
     * @param passwd
     * @return
     */
    public List getUserNewMailItemByOrderNO(String edituser, String passwd) {
    	// Works like getUserNewMailItem but uses LIST and TOP, keys rows by the list's first
    	// token, adds a status entry as a sixth element and reformats the date.
    	this.userLogin(edituser, passwd);
    	List list = new ArrayList();
    	String orderNO;
    	Base64.Decoder dn = Base64.getMimeDecoder();
    	SimpleDateFormat formatter = new SimpleDateFormat(
        "yyyy-MM-dd HH:mm");
    	// 进入到收件箱
    	out.println("CHDIR inbox");
    	out.flush();
    	try {
    		// A failed CHDIR reply is ignored, and the LIST command is still sent.
    		line = this.input.readLine();
    	} catch (IOException ex1) {}
    	
    	// 获取邮件列表
    	out.println("LIST");
    	out.flush();
    	try {
    		line = this.input.readLine();
    		// TOP的回复排在LIST的回复之后：先读完LIST的回复，input2才只读到TOP的回复
    		StringBuffer listed = new StringBuffer();
    		// Same buffering as in getUserNewMailItem: data lines plus a trailing "." end up in
    		// listed, and the status line is not.
    		for (String rest = line; rest != null && !rest.equals(".") && rest.indexOf("-ERR") == -1; listed.append(rest + "\n"))
    			rest = input.readLine();
    		BufferedReader listReader = new BufferedReader(new StringReader(listed.toString()));
    		// 当未读邮件item不会空时，并且没有出现错误
    		while (line!=null&&!line.equals(".") && line.indexOf("-ERR") == -1) {
    			Object[] obj = new Object[6];
    			line = listReader.readLine();
    			if (line.equals("."))
    				break;
    			
    			// The first token is the order number and the last token the status. "4 1830 0"
    			// gives orderNO "4" and status "0", while a line holding only "4" keeps the
    			// default status "1".
    			StringTokenizer st = new StringTokenizer(line);
    			orderNO = "";
    			String status_no = "1";
    			if (st.hasMoreTokens()) {
    				orderNO = st.nextToken();
    				while (st.hasMoreTokens()) {
    					status_no=st.nextToken();
    				}
    			}
    			// 开始获取邮件头信息
    			out.println("TOP " + orderNO);
    			out.flush();
    			String line2 = input2.readLine();
    			Date dd = null;
    			while (!line2.equals(".") && line2.indexOf("-ERR") == -1) {
    				
    				line2 = input2.readLine();
    				// startsWith means the header name must begin the line, so folded continuation
    				// lines of a header are not read.
    				if (line2.startsWith("Subject:")) {
    					obj[0] = line2.substring(line2.indexOf("Subject:") + 9,
    							line2.length());
    					if (obj[0].toString().indexOf("?B?") != -1) {
    						String code = obj[0].toString().substring(2,
    								obj[0].toString().indexOf("?B?"));
    						String content = obj[0].toString().substring(
    								obj[0].toString().indexOf("?B?") + 3,
    								obj[0].toString().indexOf("?="));
    						content = new String(dn.decode(content), code);
    						obj[0] = content;
    					}
    				} else if (line2.startsWith("Date:")) {
    					obj[1] = line2.substring(line2.indexOf("Date:") + 6,
    							line2.length());
    					// A Date header the Date(String) constructor cannot parse throws
    					// IllegalArgumentException. The outer catch then rebuilds the socket and
    					// returns only the rows finished before that message.
    					dd = new Date(obj[1].toString());
    					obj[1]=formatter.format(dd);
    				} else if (line2.startsWith("From:")) {
    					//分2种情况
    					//一种是邮件的From是Alias方式，即name <name@example.com>或者是“name”<name@example.com>
    					//另外一种是name@example.com方式
    					if (line2.indexOf("<") != -1) {
    						String temp="";
    						String code="";
    						// The display-name part lies between "From: " and "<". For "From: Ann
    						// <a>" this is "Ann ".
    						temp=line2.substring(line2.indexOf("From:") + 6,line2.indexOf("<"));
    						String content="";
    						//表明这种方式是base64编码过的，需要解码
    						if(temp.indexOf("?B?")>=0){
    							// A leading quote shifts the charset start from index 2 to 3. Both
    							// "\"=?UTF-8?B?x?=\" " and "=?UTF-8?B?x?= " yield "UTF-8".
    							if (temp.startsWith("\"")) {
       								code=temp.substring(3, temp.indexOf("?B?"));
       							} else {
       								code=temp.substring(2, temp.indexOf("?B?"));
       							}
    							content=temp.substring(temp.indexOf("?B?")+3,
    									temp.indexOf("?="));
    							content=new String(dn.decode(content),code);
    						//表明这种方式是QP编码过的需要解码
    						}else if(temp.indexOf("?Q?")>=0){
    							if (temp.startsWith("\"")) {
    								code=temp.substring(3, temp.indexOf("?Q?"));
    							} else {
    								code=temp.substring(2, temp.indexOf("?Q?"));
    							}
    							// The quoted-printable payload ends at the last "?=", while the
    							// Base64 branch above stops at the first one.
    							content=temp.substring(temp.indexOf("?Q?")+3,
    										temp.lastIndexOf("?="));
    							content=QPDecoder.decodeQP(content,code);
    						}else
    							content=temp;
    						//分开字符串
    						temp=line2.substring(line2.indexOf("<"),line2.indexOf(">")+1);
    						//对特殊的<,>符号进行HTML转换
    						if(temp.startsWith("<"))
    							temp="&lt;"+temp.substring(1, temp.length());
    						if(temp.endsWith(">"))
    							temp=temp.substring(0, temp.length()-1)+"&gt;";
    						obj[2]=content+temp;
    					}else
    						obj[2] = line2.substring(line2.indexOf("From:") + 5,
    								line2.length()).trim();
    				}
    			}
    			obj[3] = orderNO;
    			obj[4] = edituser+"@"+this.domain;
    			obj[5] = status_no;
    			list.add(obj);
    		}
    	} catch (Exception ex) {
    		this.reConnect();
    		ex.printStackTrace();
    	}
    	return list;
    }

    /**
     * Reads server, domain, port, admin and password from the QuarkMailServer properties in
     * whconfig.xml, then calls reConnect. reConnect loads mailserver.properties again and
     * overwrites those fields whenever that file loads.
     */
    public void init() {

        String configFile = System.getProperty("user.dir") + "/config/whconfig.xml";
        FileInputStream configFileInputStream = null;
        try {
            configFileInputStream = new FileInputStream(new File(configFile));
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = builder.build(configFileInputStream);
            configFileInputStream.close();
            Element root = doc.getRootElement();//得到根节点
            Element node = root.getChild("QuarkMailServer");
            List list = node.getChildren("Property");
            for (int i = 0; i < list.size(); i++) {
                Element tmp = (Element) list.get(i);
                if ("server".equals(tmp.getAttributeValue("name"))) {
                    host = tmp.getAttributeValue("value");
                }
                if ("domain".equals(tmp.getAttributeValue("name"))) {
                    domain = tmp.getAttributeValue("value");
                }
                if ("port".equals(tmp.getAttributeValue("name"))) {
                    port = Integer.parseInt(tmp.getAttributeValue("value"));
                }
                if ("admin".equals(tmp.getAttributeValue("name"))) {
                    admin = tmp.getAttributeValue("value");
                }
                if ("password".equals(tmp.getAttributeValue("name"))) {
                    password = tmp.getAttributeValue("value");
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // 连接可能已以邮箱用户登录，重新以管理员身份连接
        reConnect();
    }

    /**
     * 读取配置文件mailserver.properties中的服务器、域、端口、管理员及密码，
     * 然后建立连接
     */
    public void init2() {
        // The values are read into the statics, which getProperties has already set, and then
        // getConnect opens a new admin session with them.
        Properties pro = this.getProperties("mailserver.properties");
        host = pro.getProperty("server");
        domain = pro.getProperty("domain");
        port = Integer.parseInt(pro.getProperty("port"));
        admin = pro.getProperty("admin");
        password = pro.getProperty("passwd");
        getConnect();
    }

    /**
     * 本方法用来记录日志
     *
     * @param message
     * @param src
     */
    public void log(String message, String src) {
        // Hands the message and its source label to URLDeal.log; modiUser uses it with the
        // password masked.
        URLDeal url = new URLDeal();
        url.log(message, src);

    }

    public static void main(String[] args) {
        // getInstance opens the admin session first; the listing then logs in as the mailbox user
        // on that same socket.
        EditUser test = getInstance();
        
        List list=test.getUserNewMailItemByOrderNO("system", "111111");
        for(int i=0;i<list.size();i++){
        	Object[] obj=(Object[])list.get(i);
        	System.out.println(obj[2]);
        }

    }

    /**
     * Null, empty and the literal text "null" are rejected before anything is sent. addUser is
     * called first and its result ignored; then init reconnects as the administrator so that CHPW
     * goes out on a fresh admin login.
     */
    public boolean modiUser(String edituser, String value) {
        if (null == value || "".equals(value) || "null".equals(value))
            return false;
        log("edituser(" + edituser + ")password(******)", "修改密码");
        this.addUser(edituser, value);
        init();
        if (value == null) return false;
        out.println("CHPW " + protocolArg(edituser) + " " + protocolArg(value));
        out.flush();
        try {
            line = input.readLine();
        } catch (Exception ex) {
            this.reConnect();
            line = "-ERR"; // 没读到回复，按失败处理
            System.out.println("--------------------------------------------------");
            ex.printStackTrace();
            System.out.println("--------------------------------------------------");
        }
        closeConnect();
        if (line.startsWith("+")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * 重新获取连接
     *
     * @return
     */
    private static boolean reConnect() {
        // Closes any open socket first, then follows the same path as getConnect. It is used after
        // read failures and by init to drop a mailbox-user login.
        boolean bl = false;
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }

            String filePath = System.getProperty("user.dir");
            filePath = filePath + "/config/mailserver.properties";
            try {
                Properties props = new Properties();
                try (InputStream file = new FileInputStream(filePath)) {
                    props.load(file);
                }
                host = props.getProperty("server");
                domain = props.getProperty("domain");
                port = Integer.parseInt(props.getProperty("port"));
                admin = props.getProperty("admin");
                password = props.getProperty("passwd");

            } catch (Exception ex) {
                System.out.println("没有配置属性文件！");
                ex.printStackTrace();
            }
            connection = new Socket(InetAddress.getByName(host), port);
            connection.setTcpNoDelay(true);
            input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            input2 = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            out = new PrintWriter(connection.getOutputStream(), true);

            info = input.readLine();

            // 登录验证
            out.println("USER " + admin);
            out.flush();
            // 输出结果
            line = input.readLine();

            out.println("PASS " + password);
            out.flush();
            // 输出结果
            line = input.readLine();
            // As in getConnect, true only means the exchange finished; the PASS reply is not
            // inspected.
            bl = true;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // 其他错误同样只返回失败
        }
        return bl;
    }

    /**
     * 当PrintWriter出现错误时，重新获取一个新的PrintWriter
     *
     * @return
     */
    private static boolean reloadOut() {
        // With no open socket it delegates to reConnect, whose result is not returned. Otherwise
        // it swaps in a new writer on the same socket and repeats the greeting and admin login
        // exchange.
        boolean bl = false;
        if (connection == null || connection.isClosed()) {
            reConnect();
        } else
            try {

                out = new PrintWriter(connection.getOutputStream(), true);

                info = input.readLine();

                out.println("USER " + admin);
                out.flush();
                // 输出结果
                line = input.readLine();

                out.println("PASS " + password);
                out.flush();
                // 输出结果
                line = input.readLine();
                bl = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        return bl;
    }

    /**
     * The name is Base64-encoded by URLDeal before being sent. Unlike allowSendOut, configuration
     * is not reloaded first, so the static host must already be set.
     */
    public String setUserTrueName(String userEmail, String trueName) {
        URLDeal ud = new URLDeal();
        String trueNameByBase = ud.getBase64String(trueName);
        return ud.setUserTrueName(userEmail, trueNameByBase, this.getHost());
    }

    /**
     * USER_ENABLE follows the same init, command and first-reply pattern as addAlias; stopUser
     * sends USER_DISABLE the same way.
     */
    public boolean startUser(String edituser) {
        init();
        out.println("USER_ENABLE " + protocolArg(edituser));
        out.flush();
        try {
            line = input.readLine();
        } catch (Exception ex) {
            this.reConnect();
            line = "-ERR"; // 没读到回复，按失败处理
            System.out.println("--------------------------------------------------");
            ex.printStackTrace();
            System.out.println("--------------------------------------------------");
        }
        closeConnect();
        if (line.startsWith("+")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean stopSendOut(String user) {
        this.getConfigureFile();
        URLDeal url = new URLDeal();
        return url.setUserSendOut(user, "0", host);

    }

    public boolean stopUser(String edituser) {
        init();
        out.println("USER_DISABLE " + protocolArg(edituser));
        out.flush();
        try {
            line = input.readLine();
        } catch (Exception ex) {
            this.reConnect();
            line = "-ERR"; // 没读到回复，按失败处理
            System.out.println("--------------------------------------------------");
            ex.printStackTrace();
            System.out.println("--------------------------------------------------");
        }
        closeConnect();
        if (line.startsWith("+")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the full address from the configured domain: user "system" with domain "d" logs in as
     * "system@d", or "system@null" before any configuration load.
     */
    public boolean userLogin(String user,String passwd){
    	return getUserConnect(user+"@"+this.domain, passwd);
    }
}
