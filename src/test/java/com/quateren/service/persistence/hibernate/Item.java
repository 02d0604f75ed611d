/*
 * Defines the Item entity with version, name and category, together with static helpers that the
 * Hibernate tests share. daoProperties maps Item and CACHELOADER to DAO classes. sql runs
 * statements over a new JDBC connection to the local MariaDB test database, and createTable
 * recreates hib_item with an auto-increment id.
 */
package com.quateren.service.persistence.hibernate;

import com.quateren.cache.KeyInfo;
import com.quateren.cache.MultiKeyedEntity;
import com.quateren.domain.model.Entity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** The caller's entity (mapped in Item.hbm.xml), with the keys the entity cache indexes. */
public class Item extends Entity implements MultiKeyedEntity {
    /**
     * Every static helper opens its own connection to this URL, separate from any Hibernate
     * session.
     */
    static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";

    /**
     * Matches the table's version column; in HibernatePersistenceTest, an Item holding a version
     * older than the row's is rejected on update.
     */
    private Integer version;
    private String name;
    private String category;

    public Item() {
    }

    public Item(String name, String category) {
        this.name = name;
        this.category = category;
    }

    public Integer getVersion() { return version; }
    public void setVersion(Integer version) { this.version = version; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public List getKeys() {
        // getKeys needs an assigned objectId, since the primary key is built from
        // getObjectId().intValue(); the composite keys take object arrays, for example
        // categoryName is {category, name}.
        return Arrays.asList(new KeyInfo("PrimaryKey", getObjectId().intValue(), false),
                new KeyInfo("name", name, false), new KeyInfo("category", category, true),
                new KeyInfo("categoryName", new Object[] {category, name}), new KeyInfo("code", new Object[] {name}));
    }

    /** The caller's dao.properties. */
    public static Properties daoProperties() {
        Properties p = new Properties();
        // The key pattern is the entity class name followed by .dao.classname, and it picks the
        // DAO class for that entity.
        p.setProperty(Item.class.getName() + ".dao.classname", HibernateIEntityDAO.class.getName());
        p.setProperty("CACHELOADER.dao.classname", HibernateDAO.class.getName());
        return p;
    }

    public static void sql(String... statements) throws Exception {
        // The statements run in order on one Statement and stop at the first one that throws; the
        // connection and statement are closed in either case.
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement st = c.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    public static void createTable() throws Exception {
        // Because objectId is auto_increment, rows inserted without an id, such as the date row in
        // HibernatePersistenceTest, still get one.
        sql("drop table if exists hib_item", "create table hib_item (objectId bigint auto_increment primary key,"
                + " version integer, name varchar(40), category varchar(40))");
    }
}
