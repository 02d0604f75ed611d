package com.quateren.service.persistence.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quateren.database.DatabaseManagerFactory;
import com.quateren.database.util.DatabaseConfigurator;
import com.quateren.util.JNIConfig;
import com.quateren.util.PropertiesParameters;

import java.util.Properties;

import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.Test;

/** Hibernate on the Oracle stand-in: connections from a DatabaseManager, ids from an Oracle sequence. */
class HibernateSequenceTest {

    @Test
    void idsComeFromTheSequenceOverTheManagersConnections() throws Exception {
        Properties p = new Properties();
        p.setProperty("db.type", "oracle");
        p.setProperty("db.count", "1");
        p.setProperty("db.0.driver", "oraclestandin.OracleStandInDriver");
        p.setProperty("db.0.url", "jdbc:oraclestandin://127.0.0.1:3306/test");
        p.setProperty("db.0.uid", "quateren");
        p.setProperty("db.0.password", "quateren");
        p.setProperty("db.0.maxconn", "2");
        p.setProperty("db.0.minconn", "1");
        p.setProperty("db.0.incconn", "1");
        boolean jni = JNIConfig.jniAvailable;
        DatabaseManagerFactory.init(DatabaseConfigurator.buildDatabaseProperties(new PropertiesParameters(p),
                DatabaseManagerFactory.DEFAULT_POOL_KEY, false));
        JNIConfig.jniAvailable = jni;
        Item.sql("drop table if exists hib_seq_item", "drop sequence if exists hib_seq_item_seq",
                "create table hib_seq_item (objectId bigint primary key, version integer, name varchar(40),"
                        + " category varchar(40))", "create sequence hib_seq_item_seq start with 41");

        Configuration own = HibernateUtil.getConfiguration();
        Configuration cfg = new Configuration()
                .setProperty("hibernate.dialect", "org.hibernate.dialect.Oracle10gDialect")
                .setProperty("hibernate.connection.provider_class", HibernateConnectionProvider.class.getName())
                .setProperty("dbtype", "1")
                .addResource("com/quateren/service/persistence/hibernate/SequenceItem.hbm.xml");
        HibernateUtil.rebuildSessionFactory(cfg);
        try {
            HibernateIEntityDAO dao = new HibernateIEntityDAO();
            Item apple = (Item) dao.createEntity(new Item("apple", "fruit"));
            Item banana = (Item) dao.createEntity(new Item("banana", "fruit"));
            assertEquals(41L, apple.getObjectId());
            assertEquals(42L, banana.getObjectId());
            Item probe = new Item();
            probe.setObjectId(42L);
            assertEquals("banana", ((Item) dao.fetchEntityById(probe)).getName());
        } finally {
            HibernateUtil.rebuildSessionFactory(own);
            Item.sql("drop table if exists hib_seq_item", "drop sequence if exists hib_seq_item_seq");
        }
    }
}
