/*
 * Rebuilds the Hibernate session factory with an Oracle dialect, HibernateConnectionProvider for
 * connections and the SequenceItem mapping. It then checks that two created Items get ids 41 and
 * 42 from a sequence that starts at 41 and that one can be fetched back by id. In finally it
 * restores the previous configuration and drops the table and sequence, so later tests run with
 * the usual factory.
 */
package com.quateren.service.persistence.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quateren.database.TestDatabase;
import com.quateren.util.JNIConfig;

import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.Test;

/** Hibernate on the Oracle stand-in: connections from a DatabaseManager, ids from an Oracle sequence. */
class HibernateSequenceTest {

    @Test
    void idsComeFromTheSequenceOverTheManagersConnections() throws Exception {
        // The flag is saved before the database setup call and put back after it, so that call
        // leaves JNIConfig.jniAvailable as it was.
        boolean jni = JNIConfig.jniAvailable;
        TestDatabase.oracleStandIn();
        JNIConfig.jniAvailable = jni;
        // Because the sequence starts at 41, the two items created below are expected to get 41
        // and then 42.
        Item.sql("drop table if exists hib_seq_item", "drop sequence if exists hib_seq_item_seq",
                "create table hib_seq_item (objectId bigint primary key, version integer, name varchar(40),"
                        + " category varchar(40))", "create sequence hib_seq_item_seq start with 41");

        // The current configuration is kept so that finally can rebuild the factory with it.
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
            // Fetching id 42 through the rebuilt factory must return the second item created.
            assertEquals("banana", ((Item) dao.fetchEntityById(probe)).getName());
        } finally {
            HibernateUtil.rebuildSessionFactory(own);
            Item.sql("drop table if exists hib_seq_item", "drop sequence if exists hib_seq_item_seq");
        }
    }
}
