/*
 * Starts an in-memory LDAP server on a free loopback port, loads users from an LDIF resource and
 * exercises DirectoryService against it. login binds as the directory manager and caches that
 * context by base DN. authenticate then finds a user through the cached context with the match
 * filter and binds as the found DN. logoff closes and drops the cached context. Because the cache
 * is static, each test logs off afterwards.
 */
package com.quateren.directoryservice;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

class DirectoryServiceTest {

    /**
     * The base DN also serves as the key of the cached context in hasContext and logoff.
     */
    static final String BASE = "dc=example,dc=com";
    static final String ADMIN = "cn=Directory Manager";
    static final String ADMIN_PWD = "admin-pw";

    static InMemoryDirectoryServer server;
    static String url;

    @BeforeAll
    static void startServer() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
        cfg.addAdditionalBindCredentials(ADMIN, ADMIN_PWD);
        // Port 0 lets the system pick a free port, which is read back with getListenPort once
        // listening starts.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(cfg);
        // The true argument clears any existing entries before the test users are loaded.
        server.importFromLDIF(true, Path.of(DirectoryServiceTest.class.getResource("/directoryservice/users.ldif").toURI()).toFile());
        server.startListening();
        url = "ldap://127.0.0.1:" + server.getListenPort();
    }

    @AfterAll
    static void stopServer() {
        server.shutDown(true);
    }

    @AfterEach
    void logoff() {
        // Logs off by base DN after every test, so a context cached by one test is not found by
        // the next.
        DirectoryService.logoff(new DirectoryConfig(BASE));
    }

    static DirectoryUser loginAdmin(String pwd) {
        DirectoryConfig config = new DirectoryConfig(BASE);
        config.setProviderURL(url);
        // {0} in the filter is filled from the user's match field values, as set in user().
        config.setMatchFilter("(uid={0})");
        DirectoryUser admin = new DirectoryUser(BASE);
        admin.setUserID(ADMIN);
        admin.setPassword(pwd);
        return DirectoryService.login(config, admin);
    }

    static DirectoryUser user(String uid, String pwd) {
        DirectoryUser user = new DirectoryUser(BASE);
        user.setUserID(uid);
        user.setPassword(pwd);
        // The uid is both the user ID and the value put into the (uid={0}) filter.
        user.setMatchFieldsValues(new String[] { uid });
        return user;
    }

    @Test
    void loginAsAdminCachesTheContextAndWrongPasswordDoesNot() {
        // A failed bind returns null and leaves nothing in the cache.
        assertNull(loginAdmin("wrong"));
        assertFalse(DirectoryService.hasContext(BASE));
        assertNotNull(loginAdmin(ADMIN_PWD));
        assertTrue(DirectoryService.hasContext(BASE));
    }

    @Test
    void authenticateBindsAsTheFoundUser() {
        loginAdmin(ADMIN_PWD);
        // Needs the admin context cached by loginAdmin. Without it authenticate returns null, as
        // logoffClosesAndForgetsTheContext shows.
        DirectoryUser jdoe = DirectoryService.authenticate(user("jdoe", "jdoe-pw"), true);
        assertNotNull(jdoe);
        assertEquals("uid=jdoe,ou=people," + BASE, jdoe.getDistinguishedName());
        assertEquals("John Doe", jdoe.getAttributeValues().get("cn"));

        assertNull(DirectoryService.authenticate(user("jdoe", "wrong"), true));
        // An empty password is refused like a wrong one, and an unknown uid also gives null.
        assertNull(DirectoryService.authenticate(user("jdoe", ""), true));
        assertNull(DirectoryService.authenticate(user("nobody", "x"), true));
    }

    @Test
    void authenticateUnderAProviderUrlWithABaseDn() {
        DirectoryConfig config = new DirectoryConfig("ou=people");
        // The provider URL carries the base DN, so the configured base "ou=people" is relative to
        // it, while the found DN is still reported in full.
        config.setProviderURL(url + "/" + BASE);
        config.setMatchFilter("(uid={0})");
        DirectoryUser admin = new DirectoryUser("ou=people");
        admin.setUserID(ADMIN);
        admin.setPassword(ADMIN_PWD);
        assertNotNull(DirectoryService.login(config, admin));
        try {
            DirectoryUser jdoe = new DirectoryUser("ou=people");
            // No user ID is set here; the user is found by match value alone.
            jdoe.setPassword("jdoe-pw");
            jdoe.setMatchFieldsValues(new String[] { "jdoe" });
            jdoe = DirectoryService.authenticate(jdoe, true);
            assertNotNull(jdoe);
            assertEquals("uid=jdoe,ou=people," + BASE, jdoe.getDistinguishedName());
        } finally {
            // Uses this test's own config, because its context is cached under "ou=people" rather
            // than BASE.
            DirectoryService.logoff(config);
        }
    }

    @Test
    void getAttributesReadsTheUsersEntry() {
        loginAdmin(ADMIN_PWD);
        DirectoryUser jdoe = user("jdoe", "jdoe-pw");
        jdoe.setDistinguishedName("uid=jdoe,ou=people," + BASE);
        jdoe.setAttributes(new ArrayList(Arrays.asList("mail", "sn")));
        // Attributes are filled into the given object, which is also returned, and only the two
        // requested names are read.
        assertSame(jdoe, DirectoryService.getAttributes(jdoe));
        HashMap vals = jdoe.getAttributeValues();
        assertEquals(2, vals.size());
        // The two values of the multi-valued mail attribute are joined with a comma.
        assertEquals("jdoe@example.com,john@example.com", vals.get("mail"));
        assertEquals("Doe", vals.get("sn"));
    }

    @Test
    void searchFindsExactlyOneEntry() throws Exception {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, DirectoryConfig.DEFAULT_CTX_FACTORY);
        // The context is built directly through JNDI, so search is tested without
        // DirectoryService's cache.
        env.put(Context.PROVIDER_URL, url + "/" + BASE);
        env.put(Context.SECURITY_PRINCIPAL, ADMIN);
        env.put(Context.SECURITY_CREDENTIALS, ADMIN_PWD);
        DirContext ctx = new InitialDirContext(env);
        try {
            HashMap found = DirectoryService.search("(uid=jroe)", SearchControls.SUBTREE_SCOPE, ctx,
                    new String[] { "cn" });
            assertEquals("Jane Roe", found.get("cn"));
            // The result map holds the entry's DN under DIRECTORYSERVICE_DN next to the requested
            // attributes.
            assertEquals("uid=jroe,ou=people," + BASE, found.get(DirectoryService.DIRECTORYSERVICE_DN));

            UserNotFoundException none = assertThrows(UserNotFoundException.class,
                    () -> DirectoryService.search("(uid=nobody)", SearchControls.SUBTREE_SCOPE, ctx, null));
            assertEquals(DirectoryService.ERR_USER_NOT_FOUND, none.errorcode);
            // The filter (sn=Roe) is expected to match more than one entry, and more than one
            // match is an error, as none is.
            AmbiguousUserIDException two = assertThrows(AmbiguousUserIDException.class,
                    () -> DirectoryService.search("(sn=Roe)", SearchControls.SUBTREE_SCOPE, ctx, null));
            assertEquals(DirectoryService.ERR_MORE_USERS_FOUND, two.errorcode);
        } finally {
            ctx.close();
        }
    }

    @Test
    void logoffClosesAndForgetsTheContext() {
        loginAdmin(ADMIN_PWD);
        DirectoryService.logoff(new DirectoryConfig(BASE));
        assertFalse(DirectoryService.hasContext(BASE));
        // With the cached context gone, authenticate has nothing to search with and returns null.
        assertNull(DirectoryService.authenticate(user("jdoe", "jdoe-pw"), true));
    }

    @Test
    void mainAuthenticatesTheUserGivenAsArguments() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            // Arguments in order: server URL, base DN, admin DN and password, user ID and
            // password, an empty argument and the match filter.
            DirectoryService.main(new String[] { url, BASE, ADMIN, ADMIN_PWD,
                    "jdoe", "jdoe-pw", "", "(uid={0})" });
        } finally {
            System.setOut(out);
        }
        String printed = buf.toString();
        assertTrue(printed.contains("user.getDN=uid=jdoe,ou=people," + BASE), printed);
        assertTrue(printed.contains("User authenticated - "), printed);
        // main prints the user's mail attribute with both values joined.
        assertTrue(printed.contains("mail=jdoe@example.com,john@example.com"), printed);
    }
}
