/*
 * Administers a mail server over one shared text-protocol socket: it logs in as the configured
 * admin to add, delete, enable and disable users and change passwords, and logs in as a mailbox
 * user to count new messages and list message headers. Server address, port, domain and admin
 * credentials come from config/mailserver.properties under the working directory and are reloaded
 * into static fields on each connect and reconnect. The socket, its two readers, the writer and
 * the last reply line are static, so every call uses and changes the same session; admin commands
 * call init, which reconnects as admin, while the listing methods send USER/PASS for the mailbox
 * user on the current socket.
 */
package com.cytenia.quarkmail;

import java.io.BufferedReader;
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

import java.util.Base64;

public class MailManager {

	/**
	 * Single socket shared by all callers; getInstance reopens it when it is null or closed, and
	 * reConnect replaces it.
	 */
	private static Socket connection;

	/**
	 * Both readers are built over the same socket input stream, each with its own buffer, so a
	 * reply is consumed by whichever of them the calling method reads first.
	 */
	private static BufferedReader input, input2;//input和input2是用来读取命令执行后的返回信息，input2用于读取UIDT/TOP命令的返回

	/**
	 * Created with auto-flush enabled, so each println is sent at once.
	 */
	private static PrintWriter out;

	/**
	 * Reassigned from the properties file by every config load; line holds the last reply read by
	 * any method (or "-ERR" after a failed read), and info holds the server greeting.
	 */
	private static String host, domain, admin, password,//字段分别是服务器地址，邮箱后缀，管理员账号以及密码
			info, line;

	private static int port;

	/**
	 * Prints the size of the header list and the new-message count for a fixed test account; it
	 * needs the properties file and a reachable server.
	 */
	public static void main(String[] args) {
		EditUser test = EditUser.getInstance();
		System.out.println(test.getUserNewMailItemByOrderNO("master",
				"111111").size());

		int newMailCount = test.getUserNewMailCount("master", "111111");

		System.out.println("邮件数:" + newMailCount);

		System.out.println("邮件数:" + newMailCount);
	}

	/**
	 * Lazily created single instance; all state lives in static fields, so any instance would
	 * share the same connection anyway.
	 */
	private static MailManager mailManager = null;

	/**
	 * 实现单例模式，防止重复创建连接
	 */
	public static synchronized MailManager getInstance() {
		if (mailManager == null) {
			mailManager = new MailManager();
		}
		// Checked on every call, not only the first, so a caller gets a fresh admin login whenever
		// the previous socket was closed.
		if(connection==null||connection.isClosed()){
			getConnect();
		}
		return mailManager;
	}

	/**
	 * 用户登录类，可以获得直接登录邮箱的链接
	 * 
	 * @param user
	 * @param passwd
	 * @return
	 */
	public String getLoginUrl(String user, String passwd) {
		// Loads the config first so domain and host are current, then leaves building the URL to
		// URLDeal; on any exception it reconnects and returns the empty string.
		this.getConfigureFile();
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
	 * 读取邮件服务器配置文件
	 */
	public void getConfigureFile() {

		// Throws NumberFormatException when the port key is missing, because parseInt then
		// receives null.
		Properties pro = this.getProperties("mailserver.properties");

		host = pro.getProperty("server");
		domain = pro.getProperty("domain");
		port = Integer.parseInt(pro.getProperty("port"));
		admin = pro.getProperty("admin");
		password = pro.getProperty("passwd");
	}

	public Properties getProperties(String path) {

		Properties pro = new Properties();
		// The file read is always config/mailserver.properties under the JVM working directory;
		// e.g. user.dir /srv/app gives /srv/app/config/mailserver.properties.
		String filePath = System.getProperty("user.dir");
		filePath = filePath + "/config/" + "mailserver.properties";
		
		try {
			try (InputStream file = new FileInputStream(filePath)) {
				pro.load(file);
			}
			host = pro.getProperty("server");
			domain = pro.getProperty("domain");
			port =  Integer.parseInt(pro.getProperty("port"));
			admin = pro.getProperty("admin");
			password = pro.getProperty("passwd");
		} catch (Exception ex) {
			// Read failures are only logged; the returned Properties is then empty, and callers
			// that parse the port themselves get a NumberFormatException.
			System.out.println("没有配置属性文件！");
			ex.printStackTrace();
		}

		return pro;
	}

	/**
	 * 获得用户的新邮件个数
	 * 
	 * @param user
	 *            用户名
	 * @param passwd
	 *            用户密码
	 * @return
	 */
	public int getUserNewMailCount(String user, String passwd) {

		// Collects every line after the first LIST reply, the terminating "." line included.
		List list = new ArrayList();
		int newmail = 0;
		// Returns 0 without sending anything when the mailbox login is refused.
		if (this.userLogin(user, passwd)) {
			out.println("CHDIR inbox");
			out.flush();
			try {
				line = input.readLine();
			} catch (Exception ex1) {
				this.reConnect();
				ex1.printStackTrace();
			}
			out.println("LIST");
			out.flush();
			try {
				line = input.readLine();
				while ((!line.equals(".")) && line.indexOf("-ERR") == -1) {
					line = input.readLine();
					list.add(line);
				}
				// 计算newmail的个数
				for (int i = 0; i < list.size() - 1; i++) {
					// A message counts as new when the third token of its LIST line is "0"; the
					// loop stops before the last element, the terminator. E.g. stored lines "1
					// 1024 0", "2 512 1", "." give a count of 1.
					if (list.get(i).toString().split(" ")[2].equals("0")) {
						newmail = newmail + 1;
					}
				}
				// closeConnect does nothing, so the socket stays logged in as this user until the
				// next reconnect.
				closeConnect();
			} catch (Exception ex) {
				this.reConnect();
				ex.printStackTrace();
			}
		}
		return newmail;
	}

	/**
	 * 获得企题帐户的用户的新邮件信息列表
	 * 
	 * @param user
	 *            用户名
	 * @param passwd
	 *            用户密码
	 * @return
	 */
	public List getUserNewMailItem(String user, String passwd) {

		// Credentials containing line breaks get an empty list before anything is sent.
		if (hasLineBreak(user) || hasLineBreak(passwd)) {
			return new ArrayList();
		}
		this.userLogin(user, passwd);
		List list = new ArrayList();
		Base64.Decoder dn = Base64.getMimeDecoder();
		out.println("CHDIR inbox");
		out.flush();
		try {
			line = input.readLine();
		} catch (Exception ex1) {
			this.reConnect();
			ex1.printStackTrace();
		}

		out.println("UIDL");
		out.flush();

		try {
			// 获得UIDL,使用UIDT命令，通过UIDT获得邮件的Message-ID头部信息
			line = input.readLine();
			// UIDT的回复排在UIDL的回复之后：先读完UIDL的回复，input2才只读到UIDT的回复
			StringBuffer listed = new StringBuffer();
			// Buffers the whole UIDL reply before any UIDT is sent: rest starts at the status
			// line, which is not stored, and each following line, the "." terminator included, is
			// appended after it is read.
			for (String rest = line; rest != null && !rest.equals(".") && rest.indexOf("-ERR") == -1; listed.append(rest + "\n"))
				rest = input.readLine();
			BufferedReader listReader = new BufferedReader(new StringReader(listed.toString()));
			// Each pass takes the next buffered UIDL line; the break on "." ends the loop at the
			// stored terminator.
			while ((!line.equals(".")) && line.indexOf("-ERR") == -1) {
				line = listReader.readLine();
				if (line.equals(".")) {
					break;
				}
				StringTokenizer st = new StringTokenizer(line);
				// The identifier sent with UIDT is the last whitespace token of the UIDL line,
				// e.g. "3 abc123" gives "abc123"; a blank line leaves it empty.
				String msgId = "";
				while (st.hasMoreTokens())
					msgId = st.nextToken();
				out.println("UIDT " + msgId);
				out.flush();
				// The UIDT reply is read through input2, one header line per pass, until "." or an
				// error line.
				String line2 = input2.readLine();
				Object obj[] = new Object[5];

				while ((!line2.equals(".")) && line2.indexOf("-ERR") == -1) {
					line2 = input2.readLine();
					// indexOf matches the header name anywhere in the line, and the value starts 9
					// characters after it to skip "Subject:" and one space.
					if (line2.indexOf("Subject:") != -1) {
						obj[0] = line2.substring(line2.indexOf("Subject:") + 9,
								line2.length());
						//如果包含B
						if (obj[0].toString().indexOf("?B?") != -1) {
							// For an encoded word such as =?GBK?B?xxxx?=, the charset runs from
							// index 2 up to "?B?" and the payload from after "?B?" up to "?="; the
							// payload is MIME-Base64 decoded and read in that charset.
							String code = obj[0].toString().substring(2,
									obj[0].toString().indexOf("?B?"));
							String content = obj[0].toString().substring(
									obj[0].toString().indexOf("?B?") + 3,
									obj[0].toString().indexOf("?="));
							content = new String(
									dn.decode(content),code);
							obj[0] = content;
						}

					}

					if (line2.indexOf("Date:") != -1) {
						obj[1] = line2.substring(line2.indexOf("Date:") + 6,
								line2.length());
					}
					if (line2.indexOf("From:") != -1) {
						// Takes the text between the first "<" and ">" when present, otherwise
						// everything after "From:", trimmed.
						obj[2] = line2.indexOf("<") != -1 ? line2.substring(line2.indexOf("<")+1,
								line2.indexOf(">")) : line2.substring(line2.indexOf("From:") + 5).trim();
					}
				}
				// Each entry is {subject, date, from, UIDL id, user@domain}; a header absent from
				// the reply stays null.
				obj[3] = msgId;
				obj[4] = user + "@"+ domain;
				list.add(obj);
			}

		} catch (Exception ex) {
			this.reConnect();
			ex.printStackTrace();
		} finally {
			// Runs after success or failure, but closeConnect leaves the session as it is.
			this.closeConnect();
		}
		return list;
	}
	
	/**
	 * Works like getUserNewMailItem but is driven by LIST and TOP with sequence numbers, and
	 * returns six-element entries with a formatted date, an HTML-escaped sender and the LIST
	 * status token.
	 */
	public List getUserNewMailItemByOrderNO(String user, String passwd) {

		if (hasLineBreak(user) || hasLineBreak(passwd)) {
			return new ArrayList();
		}
		this.userLogin(user, passwd);
		List list = new ArrayList();
		Base64.Decoder dn = Base64.getMimeDecoder();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		out.println("CHDIR inbox");
		out.flush();
		try {
			// A failed read here is passed over without reconnecting, and the method goes on to
			// LIST.
			line = input.readLine();
		} catch (IOException ex1) {
		}

		out.println("LIST");
		out.flush();

		try {
			// 使用LIST命令获得邮件序列号，通过TOP命令获得邮件的头部信息
			line = input.readLine();
			// TOP的回复排在LIST的回复之后：先读完LIST的回复，input2才只读到TOP的回复
			StringBuffer listed = new StringBuffer();
			// Same buffering as for UIDL: the LIST status line is skipped and the remaining lines,
			// terminator included, are stored before any TOP is sent.
			for (String rest = line; rest != null && !rest.equals(".") && rest.indexOf("-ERR") == -1; listed.append(rest + "\n"))
				rest = input.readLine();
			BufferedReader listReader = new BufferedReader(new StringReader(listed.toString()));
			while ((!line.equals(".")) && line.indexOf("-ERR") == -1) {
				Object obj[] = new Object[6];
				line = listReader.readLine();//获得LIST命令中反馈的行
				if (line.equals(".")) {//如果退出，退出处理逻辑
					break;
				}
				StringTokenizer st = new StringTokenizer(line);
				String orderNO = "";//表示邮件序列号
				String status = "1";//表示邮件状态
				// orderNO is the first token and status the last; e.g. "4 2048 0" gives order 4
				// and status 0, while a line with a single token keeps status "1".
				if (st.hasMoreTokens()){
					orderNO = st.nextToken();
					while (st.hasMoreTokens())
						status = st.nextToken();
				}
				// TOP is sent with only the sequence number, and its reply is read through input2.
				out.println("TOP " + orderNO);
				out.flush();
				String line2 = input2.readLine();//获得TOP命令中反馈的行

				while ((!line2.equals(".")) && line2.indexOf("-ERR") == -1) {//如果退出,则退出处理逻辑
					line2 = input2.readLine();
					// Headers are matched only at the start of a line, and continue skips the
					// remaining header checks once one has matched.
					if (line2.startsWith("Subject:")) {// 获得邮件主题信息
						obj[0] = line2.substring(line2.indexOf("Subject:") + 9,
								line2.length());
						//如果包含B
						if (obj[0].toString().indexOf("?B?") != -1) {
							String code = obj[0].toString().substring(2,
									obj[0].toString().indexOf("?B?"));
							String content = obj[0].toString().substring(
									obj[0].toString().indexOf("?B?") + 3,
									obj[0].toString().indexOf("?="));
							content = new String(
									dn.decode(content),code);
							obj[0] = content;
						}
						continue;
					}

					if (line2.startsWith("Date:")) {// 获得邮件日期信息
						// The value after "Date:" and a space is parsed by the Date(String)
						// constructor, which throws IllegalArgumentException on text it cannot
						// parse; that ends the whole listing through the outer catch.
						obj[1] = line2.substring(line2.indexOf("Date:") + 6,
								line2.length());
						// 将邮件日期转换为yyyy-MM-dd HH:mm格式
						Date dd = new Date(obj[1].toString());

						obj[1] = formatter.format(dd);

						continue;
					}
					if (line2.startsWith("From:")) {// 获得邮件的发件人
						if(line2.indexOf("<")!=-1){
							String temp="";
							String code = "";
							// temp is the display part between "From:" plus a space and "<", so it
							// keeps any closing quote and trailing space.
							temp=line2.substring(line2.indexOf("From:") + 6, line2.indexOf("<"));
							String content = "";
							if(temp.indexOf("?B?")>=0){
								// A quoted name starts with "\"=?", so the charset begins at index
								// 3 instead of 2.
								if(temp.startsWith("\"")){
									code = temp.substring(3, temp.indexOf("?B?"));	
								}else{
									code = temp.substring(2, temp.indexOf("?B?"));
								}
								
								content = temp.substring(temp.indexOf("?B?")+3, temp.indexOf("?="));
								content = new String(dn.decode(content), code);
							}else if(temp.indexOf("?Q?")>=0){
								if(temp.startsWith("\"")){
									code = temp.substring(3, temp.indexOf("?Q?"));	
								}else{
									code = temp.substring(2, temp.indexOf("?Q?"));
								}
								
								// The Q payload ends at the last "?=" and is decoded by QPDecoder
								// in the named charset; a display part that is not encoded is kept
								// as is.
								content = temp.substring(temp.indexOf("?Q?")+3, temp.lastIndexOf("?="));
								content = QPDecoder.decodeQP(content, code);
							}
							else{
								content = temp;
							}
							temp = line2.substring(line2.indexOf("<"),
									line2.indexOf(">") + 1);

							if (temp.startsWith("<")) {
								temp = "&lt;" + temp.substring(1, temp.length());
							}
							if (temp.endsWith(">")) {
								temp = temp.substring(0, temp.length() - 1)
										+ "&gt;";
							}
							obj[2] = content + temp;
							continue;
						}else{
							// Without "<", the whole value after "From:" and one space is stored
							// unescaped.
							obj[2] = line2.substring(line2.indexOf("From:") + 6,
							line2.length());
						}
						
					}
				}
				// Entry layout: {subject, formatted date, sender, sequence number, user@domain,
				// status}.
				obj[3] = orderNO;
				obj[4] = user + "@" + domain;
				obj[5] = status;
				list.add(obj);
			}

		} catch (Exception ex) {
			// Any failure reconnects as admin and returns the entries gathered so far.
			this.reConnect();
			ex.printStackTrace();
		}
		return list;
	}

	/**
	 * 获得管理员登录邮件服务器的地址
	 * 
	 * @return
	 */
	public String getAdminLoginUrl() {
		// Built from the configured host and the fixed port 8000; host is null until a config load
		// has run.
		return "http://" + host + ":8000/";
	}

	/**
	 * 获得域名
	 * 
	 * @return
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * 获得邮件服务器地址
	 * 
	 * @return
	 */
	public String getHost() {
		return host;
	}

	/**
	 * 关闭连接，目前不做任何操作，连接保持复用
	 */
	public void closeConnect() {
	}

	/**
	 * 获得邮件服务器连接，并以管理员身份登录
	 * 
	 * @return
	 */	
	@SuppressWarnings("finally")
	private static boolean getConnect() {
		// Reads the config, opens the socket and logs in as admin with USER then PASS, reading the
		// greeting and one reply per command; the replies are stored but not checked, so true
		// means only that no exception occurred.
		boolean result = false; // 缺省未登陆成功
		try {
			String filePath = System.getProperty("user.dir");
			filePath = filePath + "/config/" + "mailserver.properties";
			//读取邮件服务器配置文件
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
			//禁用Nagle算法
			connection.setTcpNoDelay(true);
			// 输入邮件服务器返回的信息
			input = new BufferedReader(new InputStreamReader(connection
					.getInputStream()));

			// 用来接收UIDT/TOP命令返回结果
			input2 = new BufferedReader(new InputStreamReader(connection
					.getInputStream()));
			
			out = new PrintWriter(connection.getOutputStream(), true);

			info = input.readLine();

			out.println("USER " + admin); // 用户名

			out.flush();

			line = input.readLine();

			out.println("PASS " + password); // 通行密码

			out.flush();

			line = input.readLine();

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			// Returning from finally makes the method hand back result even when a throwable
			// escapes the try block.
			return result;
		}
	}
	
	/**
	 * server死掉后重新连接
	 */
	@SuppressWarnings("finally")
	private static boolean reConnect() {
		// Same login sequence as getConnect, preceded by closing the current socket; most catch
		// blocks in this class call it to start over with a fresh admin session.
		boolean result = false; // 缺省未登陆成功
		try {
			if(connection!=null&&!connection.isClosed()){
				connection.close();
			}
			
			String filePath = System.getProperty("user.dir");
			filePath = filePath + "/config/" + "mailserver.properties";
			//读取邮件服务器配置文件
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
			//禁用Nagle算法
			connection.setTcpNoDelay(true);
			// 输入邮件服务器返回的信息
			input = new BufferedReader(new InputStreamReader(connection
					.getInputStream()));

			// 用来接收UIDT/TOP命令返回结果
			input2 = new BufferedReader(new InputStreamReader(connection
					.getInputStream()));
			
			out = new PrintWriter(connection.getOutputStream(), true);

			info = input.readLine();

			out.println("USER " + admin); // 用户名

			out.flush();

			line = input.readLine();

			out.println("PASS " + password); // 通行密码

			out.flush();

			line = input.readLine();

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}finally {
			return result;
		}
	}

	/**
	 * 登录到邮箱系统，该连接只对邮箱用户起作用
	 * 
	 * @param user
	 * @param passwd
	 * @return
	 */
	public boolean userLogin(String user, String passwd) {
		// The address is formed as user@domain with the most recently loaded domain.
		if (hasLineBreak(user) || hasLineBreak(passwd)) {
			return false;
		}
		return getUserConnect(user + "@" + domain, passwd);
	}

	/**
	 * A CR or LF inside a value would end the command line early and send the rest as a separate
	 * command; null counts as having no line break.
	 */
	private static boolean hasLineBreak(String s) {
		return s != null && (s.indexOf('\r') != -1 || s.indexOf('\n') != -1);
	}

	/**
	 * 实现用户的密码修改的功能，进行用户的密码修改
	 * 
	 * @param edituser
	 * @param value
	 * @return
	 */
	public boolean modiUser(String edituser, String value) {
		// Besides null and empty, the literal text "null" is refused.
		if (null == value || "".equals(value) || "null".equals(value)) {
			return false;
		}
		if (hasLineBreak(edituser) || hasLineBreak(value)) {
			return false;
		}
		// ADDUSR with the new password is sent first and its result does not affect the outcome;
		// init then reconnects as admin, and only the CHPW reply decides the result.
		this.addUser(edituser, value);
		this.init();
		if (value == null) {
			return false;
		} else {
			out.println("CHPW " + edituser + " " + value);
		}
		out.flush();
		try {
			line = input.readLine();
		} catch (Exception ex) {
			this.reConnect();
			line = "-ERR"; // 没读到回复，按失败处理
			System.out.println("--------------------------------------------------");
			ex.printStackTrace();
			System.out.println("--------------------------------------------------");
		} finally {
			this.closeConnect();
		}
		// Success means the reply begins with "+", as in "+OK"; a "-ERR" reply or a failed read
		// gives false.
		if (line.startsWith("+")) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * 添加用户的操作
	 * 
	 * @param edituser
	 *            用户名
	 * @param value
	 *            密码
	 * @return
	 */
	public boolean addUser(String edituser, String value) {
		if (hasLineBreak(edituser) || hasLineBreak(value)) {
			return false;
		}
		// init reconnects as admin, so ADDUSR is not sent on a session left logged in as a mailbox
		// user.
		this.init();
		if (value == null) {
			// A null password sends ADDUSR with the user name only.
			out.println("ADDUSR " + edituser);
		} else {
			out.println("ADDUSR " + edituser + " " + value);
		}
		out.flush();
		try {
			line = input.readLine();
		} catch (IOException ex) {
			// Unlike the other admin commands, a failed read here does not reconnect.
			line = "-ERR"; // 没读到回复，按失败处理
			System.out.println("--------------------------------------------------");
			ex.printStackTrace();
			System.out.println("--------------------------------------------------");
		} finally {
			this.closeConnect();
		}
		if (line.startsWith("+")) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * 删除用户操作
	 * 
	 * @param edituser
	 *            用户信箱
	 * @return
	 */
	public boolean delUser(String edituser) {
		if (hasLineBreak(edituser)) {
			return false;
		}
		this.init();
		// Same pattern as the other admin commands: a fresh admin login, one command, and one
		// reply line judged by its leading "+".
		out.println("DELUSR " + edituser);
		out.flush();
		try {
			line = input.readLine();
		} catch (Exception ex) {
			this.reConnect();
			line = "-ERR"; // 没读到回复，按失败处理
			System.out.println("--------------------------------------------------");
			
			ex.printStackTrace();
			System.out.println("--------------------------------------------------");
		} finally {
			this.closeConnect();
		}
		if (line.startsWith("+")) {
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * 停用用户操作
	 * 
	 * @param edituser
	 *            用户信箱
	 * @return
	 */
	public boolean stopUser(String edituser) {
		if (hasLineBreak(edituser)) {
			return false;
		}
		this.init();
		// Disables the account with USER_DISABLE; startUser sends USER_ENABLE the same way.
		out.println("USER_DISABLE " + edituser);
		out.flush();
		try {
			line = input.readLine();
		} catch (Exception ex) {
			this.reConnect();
			line = "-ERR"; // 没读到回复，按失败处理
			System.out.println("--------------------------------------------------");
			ex.printStackTrace();
			System.out.println("--------------------------------------------------");
		} finally {
			this.closeConnect();
		}
		if (line.startsWith("+")) {
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * 启用用户操作
	 * 
	 * @param edituser
	 *            用户信箱
	 * @return
	 */
	public boolean startUser(String edituser) {
		if (hasLineBreak(edituser)) {
			return false;
		}
		this.init();
		out.println("USER_ENABLE " + edituser);
		out.flush();
		try {
			line = input.readLine();
		} catch (Exception ex) {
			this.reConnect();
			line = "-ERR"; // 没读到回复，按失败处理
			System.out.println("--------------------------------------------------");
			ex.printStackTrace();
			System.out.println("--------------------------------------------------");
		} finally {
			this.closeConnect();
		}
		if (line.startsWith("+")) {
			return true;
		} else {
			return false;
		}

	}
	/**
	 * 每次调用方法的初始方法
	 */
	public void init() {

		// getProperties already sets the static fields; they are set again here from its result,
		// and reConnect then reads the file again and logs in as admin.
		Properties pro = getProperties("mailserver.properties");
		host = pro.getProperty("server");
		domain = pro.getProperty("domain");
		port = Integer.parseInt(pro.getProperty("port"));
		admin = pro.getProperty("admin");
		password = pro.getProperty("passwd");
		reConnect();
	}

	
	/**
	 * 取得用户的邮箱连接
	 * 
	 * @param userAddress
	 * @param userPasswd
	 * @return
  	 */
	@SuppressWarnings("finally")
	private static boolean getUserConnect(String userAddress, String userPasswd) {
		// Sends USER and PASS on whatever session the shared socket holds; only the PASS reply
		// decides the result, which is true when it starts with "+".
		boolean result = false; // 缺省未登陆成功
		try {
			out.println("USER " + userAddress); // 用户名

			out.flush();

			line = input.readLine();

			out.println("PASS " + userPasswd); // 通行密码

			out.flush();

			line = input.readLine();
			
			
			result = line.startsWith("+");
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			
				return result;
			
		}
	}

}
