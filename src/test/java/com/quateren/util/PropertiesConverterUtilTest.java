package com.quateren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.quateren.ini.parser.IniSection;

class PropertiesConverterUtilTest {

    @Test
    void dbConfigTakesPoolSettingsOfLastDbAndDefaultsForTheRest() {
        Properties props = new Properties();
        props.setProperty("db.type", "mysql");
        props.setProperty("db.count", "2");
        props.setProperty("db.1.driver", "org.mariadb.jdbc.Driver");
        props.setProperty("db.1.maxconn", "8");
        props.setProperty("db.1.maxidle", "6");
        props.setProperty("db.1.minidle", "2");
        props.setProperty("db.1.maxwait", "500");
        props.setProperty("db.0.maxidle", "99");

        IniSection db = new PropertiesConverterUtil("myapp", new PropertiesParameters(props)).getDbConfig();

        assertEquals("quateren/myapp/db/dbconfig", db.getSectionName());
        assertEquals("mysql", db.getStringValue("DbType"));
        assertEquals("org.mariadb.jdbc.Driver", db.getStringValue("Driver"));
        assertEquals("8", db.getStringValue("MaxConnections"));
        assertEquals("6", db.getStringValue("MaxIdle"));
        assertEquals("2", db.getStringValue("MinIdle"));
        assertEquals("500", db.getStringValue("MaxWait"));
        // unset keys come from the default section
        assertEquals("16", db.getStringValue("MinConnections"));
        assertEquals("3", db.getStringValue("MaxTries"));
    }
}
