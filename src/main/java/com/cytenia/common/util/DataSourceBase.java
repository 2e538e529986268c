/*
 * Builds a DBCP connection pool on the first call from config/datasource.properties under the
 * user.dir of that moment, keeps it in a static field, and returns that same pool afterwards, so
 * later user.dir changes have no effect.
 */
package com.cytenia.common.util;

import java.io.FileInputStream;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSourceFactory;

/**
 * 数据库连接池：读取 user.dir 下的 config/datasource.properties，建立一个连接池并在之后的调用中复用
 */
public class DataSourceBase {

    private static DataSource dataSource;

    public synchronized DataSource getDataSource() throws Exception {
        if (dataSource == null) {
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(System.getProperty("user.dir")
                    + "/config/datasource.properties")) {
                props.load(in);
            }
            dataSource = BasicDataSourceFactory.createDataSource(props);
        }
        return dataSource;
    }
}
