/*
 * Tests BaseCacheManager against a hib_item table seeded with three rows. setUp creates and fills
 * the table and installs the DAO factory before the cache loads. Each test registers Item and
 * loads everything, then looks entities up by id, by single keys, by a shared key that yields a
 * Set, and by composite keys. The tests check that add, update and delete change both the cache
 * and the stored rows. tearDown clears the factory and drops the table.
 */
package com.quateren.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.quateren.service.persistence.DAOFactory;
import com.quateren.service.persistence.SimpleConfigurator;
import com.quateren.service.persistence.hibernate.HibernateDAO;
import com.quateren.service.persistence.hibernate.Item;

import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BaseCacheManagerTest {

    @BeforeAll
    static void setUp() throws Exception {
        Item.createTable();
        Item.sql("insert into hib_item (version, name, category) values (0, 'apple', 'fruit'), (0, 'banana', 'fruit'),"
                + " (0, 'carrot', 'veg')");
        // before BaseCacheManager loads: its loader asks the factory for the CACHELOADER DAO
        DAOFactory.setDAOFactory(new SimpleConfigurator(Item.daoProperties()).getDAOFactory());
    }

    @AfterAll
    static void tearDown() throws Exception {
        DAOFactory.setDAOFactory(null);
        Item.sql("drop table if exists hib_item");
    }

    @Test
    void loadsLooksUpAndWritesThrough() throws Exception {
        BaseCacheManager.registerBean(Item.class);
        BaseCacheManager.loadAll();

        Item apple = (Item) BaseCacheManager.getObject(Item.class, "name", "apple");
        assertSame(apple, BaseCacheManager.getObject(Item.class, apple.getObjectId().intValue()));
        // Two of the three seeded rows are fruit, so the shared category key gives a Set of size
        // 2.
        assertEquals(2, ((Set) BaseCacheManager.getObject(Item.class, "category", "fruit")).size());
        // The key parts are given in the order category, then name.
        assertSame(apple, BaseCacheManager.getObject(Item.class, "categoryName", new Object[] {"fruit", "apple"}));
        assertSame(apple, BaseCacheManager.getObject(Item.class, "code", new Object[] {"apple"}));
        // Three seeded rows are loaded.
        assertEquals(3, BaseCacheManager.getObjectList(Item.class).size());

        Item date = new Item("date", "fruit");
        BaseCacheManager.add(date);
        assertSame(date, BaseCacheManager.getObject(Item.class, "name", "date"));
        date.setCategory("dried");
        BaseCacheManager.update(date);
        // After update, the lookup by the new category finds the same instance.
        assertSame(date, BaseCacheManager.getObject(Item.class, "categoryName", new Object[] {"dried", "date"}));
        assertEquals("dried", ((Item) new HibernateDAO().fetchEntityById(date)).getCategory());

        BaseCacheManager.delete(date);
        assertNull(BaseCacheManager.getObject(Item.class, date.getObjectId().intValue()));
        assertNull(new HibernateDAO().fetchEntityById(date));
        // After one add and one delete, the count is back to the three seeded rows.
        assertEquals(3, BaseCacheManager.getObjectList(Item.class).size());
    }

    @Test
    void updateDropsTheEntityFromItsOldKeys() throws Exception {
        BaseCacheManager.registerBean(Item.class);
        BaseCacheManager.loadAll();
        Item fig = new Item("fig", "fruit");
        BaseCacheManager.add(fig);
        fig.setCategory("dried");
        BaseCacheManager.update(fig);
        BaseCacheManager.delete(fig);

        // fig was keyed under fruit before update moved it to dried, so its old composite key must
        // find nothing.
        assertNull(BaseCacheManager.getObject(Item.class, "categoryName", new Object[] {"fruit", "fig"}));
        assertEquals(2, ((Set) BaseCacheManager.getObject(Item.class, "category", "fruit")).size());
    }
}
