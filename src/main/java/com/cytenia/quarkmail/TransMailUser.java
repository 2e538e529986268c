/*
 * Copies employee accounts into the mail server: it reads the accounts of active, undeleted
 * employees from org_employee and creates each one through EditUser's addUser with the same
 * password.
 */
package com.cytenia.quarkmail;

import com.cytenia.common.util.DataSourceBase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

public class TransMailUser {

    public TransMailUser() {
    }

    public boolean transUser(String password) {
        boolean ret = false;
        DataSource ds = null;
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        //如果错误设置密码，那么密码默认定位111111
        if("".equals(password)){
        	password="111111";
        }
        try {
            EditUser editUser = EditUser.getInstance();
            ds = new DataSourceBase().getDataSource();
            conn = ds.getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery("select userAccounts from org_employee where userisactive=1 and userisdeleted=0");
            while (rs.next()) {
                editUser.addUser(rs.getString(1), password);
            }
            rs.close();
            stmt.close();
            conn.close();
            // True means the query and the loop finished without an exception; the result of each
            // addUser call is not checked.
            ret = true;
        } catch (Exception ex) {
            // On failure only the statement and the connection are closed, then the error is
            // logged and false is returned.
            try {
                if (stmt !=null ){
                    stmt.close();
                }
                if (conn !=null ){
                    conn.close();
                }
            } catch (Exception e) {
                System.out.println("关闭数据库链接出错");
            }
            System.out.println("向邮件服务器同步用户时出错");
            ex.printStackTrace();
        }
        return ret;
    }
}
