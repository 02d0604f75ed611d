/*
 * Exercises Item persistence against the MariaDB table hib_item through three routes: DAOFactory,
 * HibernateDAO used directly, and the service handlers. setUp creates the table and installs a
 * DAOFactory built from Item.daoProperties, which maps Item to HibernateIEntityDAO. tearDown
 * clears the factory and drops the table, and each test starts with the table emptied. The tests
 * cover create, fetch, search, update and remove, the exception codes for stale updates and
 * missing rows, and handlers that put results into request or session attributes on proxy servlet
 * objects.
 */
package com.quateren.service.persistence.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quateren.domain.exception.BaseRuntimeException;
import com.quateren.domain.model.Entity;
import com.quateren.domain.search.SearchCriteria;
import com.quateren.service.persistence.DAO;
import com.quateren.service.persistence.DAOFactory;
import com.quateren.service.persistence.SimpleConfigurator;
import com.quateren.services.exception.FetchException;
import com.quateren.services.exception.OptimisticConcurrencyException;
import com.quateren.services.exception.ServiceException;
import com.quateren.services.handler.CreateEntityHandler;
import com.quateren.services.handler.FetchAllEntityHandler;
import com.quateren.services.handler.FetchDefaultEntityHandler;
import com.quateren.services.handler.FetchEntityHandler;
import com.quateren.services.handler.RemoveEntityHandler;
import com.quateren.services.handler.UpdateEntityHandler;
import com.quateren.services.util.ServiceLocator;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HibernatePersistenceTest {

    @BeforeAll
    static void setUp() throws Exception {
        Item.createTable();
        DAOFactory.setDAOFactory(new SimpleConfigurator(Item.daoProperties()).getDAOFactory());
    }

    @AfterAll
    static void tearDown() throws Exception {
        DAOFactory.setDAOFactory(null);
        Item.sql("drop table if exists hib_item");
    }

    @BeforeEach
    void empty() throws Exception {
        Item.sql("delete from hib_item");
    }

    /**
     * Builds a probe Item that carries only an id, which is the form fetchEntityById takes.
     */
    private static Item byId(Long id) {
        Item probe = new Item();
        probe.setObjectId(id);
        return probe;
    }

    /**
     * Collects the names in list order, so tests can compare both the content and the order of
     * results.
     */
    private static List<String> names(List items) {
        List<String> names = new ArrayList<>();
        for (Object o : items) {
            names.add(((Item) o).getName());
        }
        return names;
    }

    @Test
    void entityDaoCreatesFetchesSearchesUpdatesAndRemoves() throws Exception {
        DAO dao = DAOFactory.getDAOFactory().getDAO(Item.class.getName());
        Item apple = (Item) dao.createEntity(new Item("apple", "fruit"));
        Item banana = (Item) dao.createEntity(new Item("banana", "fruit"));
        Item carrot = (Item) dao.createEntity(new Item("carrot", "veg"));
        assertNotNull(apple.getObjectId());

        assertEquals("banana", ((Item) dao.fetchEntityById(byId(banana.getObjectId()))).getName());
        // Without criteria, the expected order apple, banana, carrot is the order in which the
        // rows were created.
        assertEquals(List.of("apple", "banana", "carrot"), names(dao.fetchAllEntity(new Item())));
        SearchCriteria sc = new SearchCriteria();
        // Of the three rows only apple and banana have category fruit, and ordering by name
        // descending puts banana first.
        sc.addRestrictions("category", "fruit", "eq");
        sc.addOrders("name", "desc");
        assertEquals(List.of("banana", "apple"), names(dao.fetchAllEntity(new Item(), sc)));

        Item copy = (Item) dao.fetchEntityById(byId(banana.getObjectId()));
        copy.setName("blueberry");
        dao.updateEntity(copy);
        assertEquals("blueberry", ((Item) dao.fetchEntityById(byId(banana.getObjectId()))).getName());
        // banana still carries the version read before that update
        banana.setName("stale");
        OptimisticConcurrencyException stale = assertThrows(OptimisticConcurrencyException.class,
                () -> dao.updateEntity(banana));
        // The rejected update must not be stored: the final listing still shows blueberry, not
        // stale.
        assertEquals("CORELIB-7", stale.getExceptionCode());

        dao.removeEntity(carrot);
        FetchException gone = assertThrows(FetchException.class, () -> dao.fetchEntityById(byId(carrot.getObjectId())));
        // Fetching a removed row fails with code CORELIB-5; the handler test expects the same code
        // from FetchEntityHandler.
        assertEquals("CORELIB-5", gone.getExceptionCode());
        // the failed calls left nothing behind, on this thread or on its connection
        Item.sql("insert into hib_item (version, name) values (0, 'date')");
        // The date row was inserted over a separate JDBC connection and must still be seen by the
        // DAO; the list apple, blueberry, date also shows that carrot is gone.
        assertEquals(List.of("apple", "blueberry", "date"), names(dao.fetchAllEntity(new Item())));
    }

    @Test
    void hibernateDaoFetchesTheEntityWithThatId() throws Exception {
        // Uses HibernateDAO directly, outside the factory, where daoProperties assigns it only to
        // CACHELOADER.
        HibernateDAO dao = new HibernateDAO();
        dao.createEntity(new Item("apple", "fruit"));
        Item banana = (Item) dao.createEntity(new Item("banana", "fruit"));
        assertEquals("banana", ((Item) dao.fetchEntityById(byId(banana.getObjectId()))).getName());
    }

    /**
     * Builds a JDK dynamic proxy for the interface. setAttribute and getAttribute read and write
     * the given map, returning what Map.put and Map.get return, and getSession returns the given
     * object. Any other method throws UnsupportedOperationException, so a handler that calls
     * anything else fails the test.
     */
    private static <T> T attributes(Class<T> type, Map<String, Object> attributes, Object session) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (p, m, a) -> {
            switch (m.getName()) {
                case "setAttribute": return attributes.put((String) a[0], a[1]);
                case "getAttribute": return attributes.get(a[0]);
                case "getSession": return session;
                default: throw new UnsupportedOperationException(m.getName());
            }
        }));
    }

    @Test
    void handlersCallTheRegisteredServiceAndScopeTheResult() throws Exception {
        // Registers ItemService for Item's class name in the shared ServiceLocator, which is where
        // the handlers look up the service for an entity.
        ServiceLocator.getInstance().addBusinessService(Item.class.getName(), ItemService.class.getName());
        // FetchDefaultEntityHandler is expected to return this row, which has objectId -1 and is
        // named default.
        Item.sql("insert into hib_item (objectId, version, name) values (-1, 0, 'default')");
        Map<String, Object> requestScope = new HashMap<>();
        Map<String, Object> sessionScope = new HashMap<>();
        // The request's getSession returns a session proxy backed by sessionScope; the session
        // proxy's own getSession answers null.
        HttpServletRequest request = attributes(HttpServletRequest.class, requestScope,
                attributes(HttpSession.class, sessionScope, null));

        new CreateEntityHandler().handle(new Item("apple", "fruit"), request, "created");
        Item created = (Item) requestScope.get("created");
        assertNotNull(created.getObjectId());
        // The extra "session" argument puts the result into sessionScope, while the calls without
        // it put their results into requestScope.
        new FetchEntityHandler().handle(byId(created.getObjectId()), request, "item", "session");
        Item item = (Item) sessionScope.get("item");
        assertEquals("apple", item.getName());
        new FetchDefaultEntityHandler().handle(new Item(), request, "default");
        assertEquals("default", ((Item) requestScope.get("default")).getName());

        item.setName("apricot");
        new UpdateEntityHandler().handle(item, request, "updated");
        SearchCriteria sc = new SearchCriteria();
        // The like pattern apr% matches only the row that was just renamed to apricot.
        sc.addRestrictions("name", "apr%", "like");
        new FetchAllEntityHandler().handle(new Item(), sc, request, "found");
        assertEquals(List.of("apricot"), names((List) requestScope.get("found")));

        new RemoveEntityHandler().handle(item, request, null);
        ServiceException failed = assertThrows(ServiceException.class,
                () -> new FetchEntityHandler().handle(byId(created.getObjectId()), request, "item"));
        assertEquals("CORELIB-5", failed.getExceptionCode());
    }

    @Test
    void handlersReportAnEntityWithoutService() {
        // No service is registered for this anonymous Entity subclass, and both handlers must
        // throw BaseRuntimeException even though the request is null.
        Entity unregistered = new Entity() {
        };
        assertThrows(BaseRuntimeException.class, () -> new UpdateEntityHandler().handle(unregistered, null, "updated"));
        assertThrows(BaseRuntimeException.class, () -> new RemoveEntityHandler().handle(unregistered, null, null));
    }
}
