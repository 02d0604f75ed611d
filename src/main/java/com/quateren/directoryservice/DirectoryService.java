package com.quateren.directoryservice;

import com.quateren.logger.QuaterenLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This is a wrapper class over the Service Provider. This does not use any of
 * the Service Provider interfaces as such. But at the time of invocation is
 * similar to taking help from the underlying directory service provider. In
 * short it's implementation is un affected by the directory service. The
 * underlying directory service is supposed to manipulate an LDAP like tree.
 * 'LDAP' means, a simple directory service, which may be binded to a distributed
 * application environment.
 * 
 */
@SuppressWarnings("unchecked")
public class DirectoryService {

    /* 
     * This hashmap will maintain driectory service configuration and the LDAP's
     * context. The HashMap's key will be Context Name, value will an object
     * array of 3 elements - 1. DirectoryConfig object 2. LDAP's DirContext
     * object 3. Administrator User with which authentication to LDAP was
     * successful
     */
    private static HashMap ctxMap = null;

    /**
     * Separator used when joining multiple values of one attribute
     */
    public static final String VALUE_SEPARATOR = ",";

    /**
     * Key under which the DN of the found entry is returned by search
     */
    public static final String DIRECTORYSERVICE_DN = "DirectoryService_DN";

    public final static String ERR_MORE_USERS_FOUND = "More than one user found";

    public final static String ERR_USER_NOT_FOUND = "User not found";

    /**
     * Initialiser Function
     */
    public static void initContextMap() {
        // Runs from the static initialiser, so ctxMap exists before any lookup. Calling it again
        // replaces the map and drops every cached entry without closing its DirContext.
        ctxMap = new HashMap(20);
    }

    /**
     * Removes all cached contexts
     */
    public static void clearContextMap() {
        // Cached contexts are dropped, not closed; afterwards authenticate and getAttributes
        // return null for every context name until login is called again.
        ctxMap.clear();
    }

    private DirectoryService() {
    }

    static {
        initContextMap();
    }

    /**
     * All contects are stored in ctxMap *
     */
    private static DirContext getContext(String ctxName) {
        // A null entry means no successful login is cached under ctxName; index 1 holds the
        // DirContext stored by login.
        Object[] arr = (Object[]) ctxMap.get(ctxName);
        if (arr != null) {
            return (DirContext) arr[1];
        }
        return null;
    }

    /**
     * Returns the config object for that user's context
     */
    private static DirectoryConfig getConfig(String ctxName) {
        // Index 0 holds the DirectoryConfig stored by login.
        Object[] arr = (Object[]) ctxMap.get(ctxName);
        if (arr != null) {
            return (DirectoryConfig) arr[0];
        }
        return null;
    }

    /**
     * to retrieve cached administratove user object from ctxMap
     * 
     * @param ctxName
     *                context name the administrator logged in with
     * @return the cached administrator, or null if none is cached
     */
    private static DirectoryUser getAdmin(String ctxName) {
        // Index 2 holds the user passed to login, which authenticate reuses to log in again after
        // a failed search.
        Object[] arr = (Object[]) ctxMap.get(ctxName);
        if (arr != null) {
            return (DirectoryUser) arr[2];
        }
        return null;
    }

    /**
     * Copies the attributes of the search result into the user
     */
    private static void getResult(SearchResult result, DirectoryUser user)
            throws NamingException {
        // A null result leaves the user's attribute values unchanged.
        if (result == null) {
            QuaterenLogger.logInfo("DirectoryService:getResult: "
                    + "SearchResult is null, no attributes can be found");
            return;
        }

        HashMap retVals = null;
        Attributes atts = result.getAttributes();
        Attribute att = null;

        int attSize = atts.size();
        int valSize = -1;
        retVals = new HashMap(attSize);

        NamingEnumeration ids = atts.getIDs();
        String id = null;
        StringBuffer value = null;

        QuaterenLogger.logInfo("DirectoryService:getResult:"
                + "Getting User Attributes from LDAP search");
        while (ids.hasMore()) {
            // Get next attribute id's
            id = (String) ids.next();
            // get the attribute
            att = atts.get(id);
            if (att == null) { // no such attribute
                continue;
            }

            valSize = att.size();
            if (valSize <= 0) {
                QuaterenLogger.logInfo("DirectoryService:getResult: "
                        + "No value for attribute=" + id);
                // An attribute without values is still recorded, with a null value, so its key
                // shows it was returned.
                retVals.put(id, null);
                continue;
            }

            if (valSize == 1) {
                QuaterenLogger.logInfo("DirectoryService:getResult: "
                        + "Single value for attribute='" + id + "', "
                        + "value='" + att.get(0) + "'");
                // A single value is stored as the object the provider returned, which need not be
                // a String; only multiple values are turned into one String.
                retVals.put(id, att.get(0));
                continue;
            }
            // Multiple values are joined with VALUE_SEPARATOR, e.g. values a, b and c give
            // "a,b,c". A value that itself contains a comma cannot be told apart after joining.
            for (int i = 0; i < valSize; i++) {
                if (i == 0) {
                    value = new StringBuffer();
                }
                value.append(att.get(i));
                value.append(VALUE_SEPARATOR);
            }
            QuaterenLogger.logInfo("DirectoryService:getResult: "
                    + "Multiple values for attribute='" + id + "', "
                    + "value separator='" + VALUE_SEPARATOR + "', "
                    + "value='" + value.substring(0, value.length() - 1) + "'");
            // Drops the trailing separator; subtracting 1 holds only while VALUE_SEPARATOR is one
            // character long.
            retVals.put(id, value.substring(0, value.length() - 1));
        }
        QuaterenLogger.logInfo("DirectoryService:getResult:No more attributes");
        // Replaces any attribute values the user held before.
        user.setAttributeValues(retVals);
    }

    /**
     * Returns whether context exists with context name or not
     */
    public static boolean hasContext(String ctxName) {
        // True only between a successful login and logoff or clearing for this name.
        DirContext ctx = getContext(ctxName);
        if (ctx == null) {
            return false;
        }
        return true;
    }

    /**
     * Perform the login of the administrator
     * 
     * @param config
     *                Directory Configuration object with details of LDAP
     *                Configuration like Controls, URl and CommonContextName
     * @param user
     *                DirectoryUser object with details of the administrator of
     *                LDAP
     * 
     * @return null, if login is unsuccessful or user object, if it is
     *         successful
     */
    public static DirectoryUser login(DirectoryConfig config, DirectoryUser user) {

        // Returns null without touching ctxMap.
        if ((config == null) || (user == null)) {
            QuaterenLogger.logInfo("DirectoryService:login: "
                    + "Null input recieved: config:" + config + ", user:"
                    + user);
            return null;
        }

        Hashtable env = new Hashtable(11);
        env.put(Context.INITIAL_CONTEXT_FACTORY, config.getCtxFactory());
        QuaterenLogger.logInfo("DirectoryService:login: "
                + "LDAP Context Factory Used:" + config.getCtxFactory());

        env.put(Context.PROVIDER_URL, config.getProviderURL());
        QuaterenLogger.logInfo("DirectoryService:login: "
                + "LDAP Provider URL:" + config.getProviderURL());

        // Hashtable rejects null values, so the user must have an ID and a password set. The
        // DirectoryUser setters turn null into an empty string, but a field that was never set is
        // still null.
        env.put(Context.SECURITY_PRINCIPAL, user.getUserID());
        QuaterenLogger.logInfo("DirectoryService:login: "
                + "LDAP User Id:" + user.getUserID());

        env.put(Context.SECURITY_CREDENTIALS, user.getPassword());
        QuaterenLogger.logInfo("DirectoryService:login: "
                + "LDAP User Pwd:"
                + Pattern.compile(".").matcher(user.getPassword())
                        .replaceAll("x"));

        // When false the property is left out and the provider's default applies.
        if (user.getAuthoritative()) {
            QuaterenLogger.logInfo("DirectoryService:login: "
                    + "Authoritative is true");
            env.put(Context.AUTHORITATIVE, "true");
        }

        try {
            // The bind with the principal and credentials happens here; a rejected bind or an
            // unreachable server throws NamingException and nothing is cached.
            DirContext ctx = new InitialDirContext(env);
            if (ctx == null) {
                QuaterenLogger.logInfo("DirectoryService:login: "
                        + "Could not create new object of initial "
                        + "dir context, returning null");
                return null;
            }
            QuaterenLogger.logInfo("DirectoryService:login: "
                    + "Created object of InitialDirContext, storing in "
                    + "Context Map with CtxName=" + config.getCtxName());
            // Entry layout is fixed: 0 config, 1 context, 2 user; getConfig, getContext and
            // getAdmin read these indexes. A later login under the same context name replaces the
            // entry.
            ctxMap
                    .put(config.getCtxName(), new Object[] {
                            config, ctx, user });
        } catch (NamingException ne) {
            QuaterenLogger.logError("DirectoryService:login: "
                    + "Error while Connecting to " + "Directory Service --- ",
                    ne);
            return null;
        }
        QuaterenLogger.logInfo("DirectoryService:login: Success");
        return user;
    }

    /**
     * Perform the logout. Closes the LDAP connection.
     * 
     * @param config
     *                Configuration to LDAP, from where that connection was made
     */
    public static void logoff(DirectoryConfig config) {
        // A null config is ignored.
        if (config == null) {
            return;
        }
        DirContext ctx = getContext(config.getCtxName());
        if (ctx != null) {
            try {
                // The entry is removed only after close succeeds; if close throws, the context
                // stays cached and hasContext still reports true.
                ctx.close();
                ctxMap.remove(config.getCtxName());
            } catch (NamingException ne) {
            }
        }
    }

    /**
     * Search the user in directory <BR>
     * The method returns a set of values of attributes <BR>
     * 
     * @param query -
     *                filter used in the search
     * 
     * @param searchScope -
     *                takes one of the three values SearchControls.OBJECT_SCOPE |
     *                SearchControls.ONELEVEL_SCOPE | SearchControls.SUBTREE_SCOPE
     * 
     * @param dirContext -
     *                DirContext to be used in the search
     * 
     * @param attributes -
     *                list of attributes to return
     * 
     * @return HashMap of name-value pairs of the found entry, including its DN
     *         under DIRECTORYSERVICE_DN
     * 
     * @throws AmbiguousUserIDException -
     *                 if the query matches more than one entry
     * 
     * @throws UserNotFoundException -
     *                 if the query matches no entry
     * 
     * @throws NamingException -
     *                 naming exception on directory service side
     */
    public static HashMap search(String query,
            int searchScope, DirContext dirContext, String[] attributes)
            throws AmbiguousUserIDException, UserNotFoundException,
            NamingException {

        SearchControls ctls = new SearchControls();
        ctls.setSearchScope(searchScope);
        ctls.setReturningAttributes(attributes);

        SearchResult result = null;

        DirContext directoryContext = null;
        try {
            // Looking up the empty name yields a new instance of the same context, so the finally
            // block can close it without closing the caller's dirContext.
            directoryContext = (DirContext) dirContext.lookup("");

            NamingEnumeration enu = directoryContext.search("", query, ctls);

            // Exactly one match is accepted: none throws UserNotFoundException, more than one
            // throws AmbiguousUserIDException. Both leave through the finally block, so the
            // looked-up context is closed.
            if (!enu.hasMore()) {
                QuaterenLogger.logInfo("User Not Found in directory");
                throw new UserNotFoundException(ERR_USER_NOT_FOUND,"User Not Found in the directory " );
            }

            result = (SearchResult) enu.next();
            if (enu.hasMore()) {
                QuaterenLogger.logInfo(" NamingEnumeration from LDAP search "
                        + "returns more than one record, so cannot proceed");
                throw new AmbiguousUserIDException(ERR_MORE_USERS_FOUND,
                        ERR_MORE_USERS_FOUND);
            }

            // This user object only carries the attributes out of getResult; its empty context
            // name is never used.
            DirectoryUser user = new DirectoryUser("");
            getResult(result, user);

            // result is non-null here, so getResult always set a map and the put below has a map
            // to write to.
            HashMap retMap = user.getAttributeValues();
            // The full DN of the matched entry is taken from the result, e.g. "uid=jdoe,dc=example".
            retMap.put(DIRECTORYSERVICE_DN, result.getNameInNamespace());

            return retMap;

        } catch (NamingException ne) {
            // Logged and rethrown unchanged; the finally block closes the looked-up context on
            // every path.
            QuaterenLogger.logInfo("Naming exception while searching user" + ne);
            throw ne;
        } finally {
            if (directoryContext != null) {
                try {
                    directoryContext.close();
                } catch (NamingException ne) {
                    QuaterenLogger.logInfo("Error on releasing the DirContext "
                            + ne);
                }
            }
        }
    }

    /**
     * Looks up one user under the context cached for the user's context name and, when matchPwd is
     * true, checks the password by binding as the found DN. Returns the same user with DN and
     * attribute values filled in, or null on any failure. A failure after the lookup can still
     * leave the DN and attributes set on the user.
     */
    public static DirectoryUser authenticate(DirectoryUser user, boolean matchPwd) {

        if (user == null) {
            QuaterenLogger.logInfo("DirectoryService:authenticate: "
                    + "Null input recieved");
            return null;
        }

        String ctxName = user.getCtxName();
        QuaterenLogger.logInfo("DirectoryService:authenticate: "
                + "User Context name:" + ctxName);

        DirectoryConfig config = getConfig(ctxName);

        DirContext ctx = getContext(ctxName);
        // Without a prior login for this context name there is nothing to search with.
        if ((config == null) || (ctx == null)) {
            QuaterenLogger.logInfo("DirectoryService:authenticate: "
                    + "Either Config or Context not found, config:"
                    + config + ", context:" + ctx);
            return null;
        }

        SearchControls ctls = new SearchControls();
        // -100 means no search scope was set on the user
        if (user.getMatchOption() != -100) {
            ctls.setSearchScope(user.getMatchOption());
        } else {
            // An unset scope searches the whole subtree below ctxName.
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        }
        QuaterenLogger.logInfo("DirectoryService:authenticate: "
                + "Search Scope:" + ctls.getSearchScope());

        // A null list asks for all attributes; an empty list gives an empty array, which asks for
        // none.
        ArrayList list = user.getAttributes();
        if (list == null) {
            QuaterenLogger.logInfo("DirectoryService:authenticate: "
                    + "Returning attributes is set to Null to obtain "
                    + "all the attributes");
            ctls.setReturningAttributes(null);
        } else {
            int size = list.size();
            String[] retAtts = new String[size];
            for (int i = 0; i < size; i++) {
                retAtts[i] = (String) list.get(i);
            }
            ctls.setReturningAttributes(retAtts);
        }

        NamingEnumeration namingEnum = null;
        try {
            QuaterenLogger.logInfo("DirectoryService:authenticate: "
                    + "Searching for user: " + "Context Name=" + ctxName);
            QuaterenLogger.logInfo("DirectoryService:authenticate: "
                    + "Searching for user: "
                    + "Match Filter=" + config.getMatchFilter());
            QuaterenLogger.logInfo("DirectoryService:authenticate: "
                    + "Searching for user: "
                    + "Match Field Values="
                    + getArrayInString(user.getMatchFieldsValues()));
            QuaterenLogger.logInfo("DirectoryService:authenticate: "
                    + "Searching for user: "
                    + "Returning Attributes asked="
                    + getArrayInString(ctls.getReturningAttributes()));

            namingEnum = ctx.search(ctxName, config.getMatchFilter(), user
                    .getMatchFieldsValues(), ctls);
        } catch (NamingException ne) {
            QuaterenLogger.logError("DirectoryService:authenticate: "
                                    + "1st search attempt : Naming exception",
                            ne);
            QuaterenLogger.logError("DirectoryService:authenticate: Error "
                                    + "while searching the user, retrying to "
                                    + "create context");

            /*
             * There can be two the reason for this exception One - user does
             * not exist Two - session has been time out Handle the second
             * reason by getting a new ticket.
             */
            DirectoryUser admin = login(config, getAdmin(ctxName));
            if (admin == null) {
                QuaterenLogger.logInfo("DirectoryService:authenticate: "
                        + "retry also failed, returning null");
                return null;
            }
            // login stored a new DirContext, so the old one is closed and the local reference
            // must be read again.
            try {
                ctx.close();
            } catch (NamingException closeEx) {
                QuaterenLogger.logInfo("DirectoryService:authenticate: "
                        + "Error on releasing the old DirContext " + closeEx);
            }
            ctx = getContext(ctxName);

            // retry search again
            try {
                // Only one retry; if it fails too, namingEnum stays null and the method returns
                // null below.
                namingEnum = ctx.search(ctxName, config.getMatchFilter(),
                        user.getMatchFieldsValues(), ctls);
            } catch (NamingException e) {
                QuaterenLogger.logError("DirectoryService:authenticate: "
                                        + "2nd search attempt : Naming exception",
                                e);
            }
        }

        if (namingEnum == null) {
            QuaterenLogger.logInfo("DirectoryService:authenticate: "
                    + "NamingEnumeration from LDAP search is null, "
                    + "so cannot proceed");
            return null;
        }

        SearchResult result = null;
        try {
            // Exactly one match is required; none or several give null rather than an exception.
            if (!namingEnum.hasMore()) {
                QuaterenLogger.logInfo("DirectoryService:authenticate: "
                        + "NamingEnumeration from LDAP search is empty, "
                        + "so returning null");
                return null;
            }
            result = (SearchResult) namingEnum.next();
            if (namingEnum.hasMore()) {
                QuaterenLogger.logInfo("DirectoryService:authenticate: "
                        + "NamingEnumeration from LDAP search "
                        + "returns more than one record, so cannot proceed");

                return null;
            }

            // The full DN of the matched entry is taken from the result, e.g.
            // "uid=jdoe,dc=example". It is set before the bind below, which uses it as principal.
            user.setDistinguishedName(result.getNameInNamespace());

            QuaterenLogger.logInfo("DirectoryService:authenticate: "
                    + "Creating DN for user, this will be used to "
                    + "authenticate user: DN=" + user.getDistinguishedName());

            getResult(result, user);

            if (matchPwd) {
                String pwd = user.getPassword();
                // An LDAP simple bind with a DN and an empty password is treated as an
                // unauthenticated bind and can succeed, so an empty password must never reach the
                // bind below.
                if ((pwd == null) || (pwd.length() == 0)) {
                    QuaterenLogger.logInfo("DirectoryService:authenticate: "
                            + "Empty password supplied, cannot bind as "
                            + "user, returning null");
                    return null;
                }
                // A separate environment, so the bind runs as the found user and the cached admin
                // context is left as it was.
                Hashtable userEnv = new Hashtable(11);
                userEnv.put(Context.INITIAL_CONTEXT_FACTORY, config
                        .getCtxFactory());
                QuaterenLogger.logInfo("DirectoryService:authenticate: "
                        + "LDAP Context Factory Used:"
                        + config.getCtxFactory());

                userEnv.put(Context.PROVIDER_URL, config.getProviderURL());
                QuaterenLogger.logInfo("DirectoryService:authenticate: "
                        + "LDAP Provider URL:" + config.getProviderURL());

                if (user.getAuthoritative()) {
                    userEnv.put(Context.AUTHORITATIVE, "true");
                }
                userEnv.put(Context.SECURITY_CREDENTIALS, user.getPassword());
                QuaterenLogger.logInfo("DirectoryService:authenticate: "
                        + "LDAP User Pwd:"
                        + Pattern.compile(".").matcher(user.getPassword())
                                .replaceAll("x"));
                userEnv.put(Context.SECURITY_PRINCIPAL, user
                        .getDistinguishedName());
                QuaterenLogger.logInfo("DirectoryService:authenticate: "
                        + "LDAP User DN:" + user.getDistinguishedName());

                // Construction performs the bind; a wrong password throws NamingException, which
                // the catch below turns into null.
                DirContext userCtx = new InitialDirContext(userEnv);
                if (userCtx == null) {
                    QuaterenLogger.logInfo("DirectoryService:authenticate: "
                            + "Could not create new object of initial dir "
                            + "context, returning null");
                    return null;
                }
                QuaterenLogger.logInfo("DirectoryService:authenticate: "
                        + "created new object of initial dir context, now "
                        + "closing the context");
                // This context only proves the password and is closed at once.
                userCtx.close();
            }
        } catch (NamingException ne) {
            // Covers failures while reading the results and a rejected user bind.
            QuaterenLogger.logError("DirectoryService:authenticate: "
                    + "Error obtaining information for NamingEnumeration", ne);

            return null;
        }

        QuaterenLogger.logInfo("DirectoryService:authenticate: Success");
        return user;

    }

    /**
     * Reads the attributes of the user's DN through the cached admin context for the user's
     * context name; the DN must already be set, e.g. by authenticate. Returns null if no login is
     * cached or the read fails, leaving attributeValues unchanged.
     */
    public static DirectoryUser getAttributes(DirectoryUser user) {

        if (user == null) {
            QuaterenLogger.logInfo("DirectoryService:getAttributes: "
                    + "user is null, no attributes can be obtained");
            return null;
        }

        QuaterenLogger.logInfo("DirectoryService:getAttributes: "
                + "User Context name:" + user.getCtxName());

        DirectoryConfig config = getConfig(user.getCtxName());

        DirContext ctx = getContext(user.getCtxName());

        if ((config == null) || (ctx == null)) {
            QuaterenLogger.logInfo("DirectoryService:getAttributes: "
                    + "Either Config or Context not found, config:"
                    + config + ", context:" + ctx);
            return null;
        }

        QuaterenLogger.logInfo("DirectoryService:getAttributes:"
                + "Searching for user in LDAP");

        ArrayList attList = user.getAttributes();
        String[] retAtts = null;
        // A null list stays a null array, so all attributes are read; an empty list reads none.
        if (attList != null) {
            int size = attList.size();
            retAtts = new String[size];
            for (int i = 0; i < size; i++) {
                retAtts[i] = (String) attList.get(i);
            }
        }

        /*
         * Get the requested attributes of this user by its DN and return
         * them.
         */
        HashMap retVals = null;
        try {
            retVals = retrieveUserAttributes(user.getDistinguishedName(),
                    retAtts, ctx);
        } catch (NamingException ne) {
            QuaterenLogger.logError("Error while retrieving attributes from "
                    + "Directory Service ", ne);
            return null;
        }

        user.setAttributeValues(retVals);
        return user;
    }

    /**
     * Returns All attributes by this name, if retAtts is null
     * 
     * @param externalid
     *                name of the entry whose attributes are read
     * @param retAtts
     *                Attributes which need to be returned, send null if all
     *                attribues need to be returned
     * @return All attributes found with their values, Values will be comma
     *         seperated values
     */
    public static Map getAttributes(String externalid, String[] retAtts,
            DirContext adminContext) throws NamingException {

        HashMap retVals = null;

        try {
            // Unlike the DirectoryUser overload, failures are rethrown rather than turned into
            // null; the caller owns adminContext.
            retVals = retrieveUserAttributes(externalid, retAtts, adminContext);
        } catch (NamingException ne) {
            QuaterenLogger
                    .logDebug("DirectoryService:getAttributes:Error while "
                            + "getting Directory User's attributes  " + ne);
            throw ne;
        }

        return retVals;

    }

    /**
     * Reads the named entry directly, without a search. Values are shaped as in getResult: none
     * gives a null value, one gives the provider's object, several give one string joined by
     * VALUE_SEPARATOR.
     */
    private static HashMap retrieveUserAttributes(String externalid,
            String[] retAtts, DirContext adminContext) throws NamingException {
        HashMap retVals = null;

        Attributes atts = null;

        QuaterenLogger
                .logInfo("DirectoryService:getAttributes: Attributes to be "
                        + "retrieved:" + getArrayInString(retAtts));

        // A null retAtts returns all attributes; an empty array returns none.
        atts = adminContext.getAttributes(externalid, retAtts);

        Attribute att = null;

        int attSize = atts.size();
        int valSize = -1;
        retVals = new HashMap(attSize);

        NamingEnumeration ids = atts.getIDs();
        String id = null;
        StringBuffer value = null;

        QuaterenLogger.logInfo("DirectoryService:getAttributes:"
                + "Getting User Attributes from LDAP search");
        while (ids.hasMore()) {
            // Get next attribute id's
            id = (String) ids.next();
            // get the attribute
            att = atts.get(id);

            if (att == null) { // no such attribute
                continue;
            }

            valSize = att.size();
            if (valSize <= 0) {
                QuaterenLogger.logInfo("DirectoryService:getAttributes: "
                        + "No value for attribute=" + id);
                retVals.put(id, null);
                continue;
            }

            if (valSize == 1) {
                QuaterenLogger.logInfo("DirectoryService:getAttributes: "
                        + "Single value for attribute='" + id + "', "
                        + "value='" + att.get(0) + "'");
                retVals.put(id, att.get(0));
                continue;
            }
            for (int i = 0; i < valSize; i++) {
                if (i == 0) {
                    value = new StringBuffer();
                }
                value.append(att.get(i));
                value.append(VALUE_SEPARATOR);
            }
            QuaterenLogger
                    .logInfo("DirectoryService:getAttributes: Multiple values "
                            + "for attribute='"
                            + id
                            + "', "
                            + "value separator='"
                            + VALUE_SEPARATOR
                            + "', "
                            + "value='"
                            + value.substring(0, value.length()
                                    - VALUE_SEPARATOR.length()) + "'");

            // Removes the trailing separator by its length, e.g. "a,b," becomes "a,b".
            retVals.put(id, value.substring(0, value.length()
                    - VALUE_SEPARATOR.length()));
        }
        QuaterenLogger.logInfo("DirectoryService:getAttributes: Success");
        return retVals;
    }

    /**
     * 
     * @param args --
     *                0 - Provider URL 1 - Context name 2 - Admin DN 3 - Admin Pwd
     *                4 - User Id 5 - User Pwd 6 - User DN 7 - Match filter
     * 
     * @throws Exception --
     *                 if the test search fails
     */
    public static void main(String[] args) throws Exception {
        String url = args[0];
        String ctxName = args[1];
        String adminPwd = args[3];

        // the optional argument
        String userId = null, userPwd = null;
        String matchFilter = null;
        String dnAttr = null;
        if (args.length >= 7) {
            userId = args[4];
            userPwd = args[5];
            dnAttr = args[6];
        }

        if (args.length >= 8) {
            matchFilter = args[7];
        }
        // change the username, password and do the login
        DirectoryConfig config = new DirectoryConfig(ctxName);
        config.setProviderURL(url);
        DirectoryUser admin = new DirectoryUser(config.getCtxName());
        admin.setUserID(args[2]);
        admin.setDistinguishedName(args[2]);
        admin.setPassword(adminPwd);

        admin = DirectoryService.login(config, admin);

        DirectoryUser user1 = new DirectoryUser("uid=*," + ctxName);
        user1.setUserID("uid=*," + ctxName);
        user1.setDistinguishedName("uid=*," + ctxName);
        user1.setAttributes(null);

        SearchControls ctls = new SearchControls();
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        ctls.setReturningAttributes(null);

        NamingEnumeration namingEnum = null;
        DirContext ctx = getContext(ctxName);
        try {
            namingEnum = ctx.search(ctxName,
                    "uid=*," + ctxName, ctls);
        } catch (NamingException ne) {
            throw new Exception("");
        }
        if (namingEnum.hasMore()) {
            SearchResult result = (SearchResult) namingEnum.next();
            getResult(result, user1);
        }

        if ((userId != null) && (userPwd != null)) {
            DirectoryUser user = new DirectoryUser(ctxName);
            user.setUserID(userId);
            user.setPassword(userPwd);
            if (matchFilter != null) {
                config.setMatchFilter(matchFilter);
            }
            user.setMatchFieldsValues(new String[] { userId });
            user.setDistinguishedName(userId);
            ArrayList attributes = new ArrayList();
            attributes.add("mail");
            attributes.add("objectClass");
            attributes.add("sn");
            attributes.add("cn");
            attributes.add("entrydn");
            user.setAttributes(attributes);

            if (DirectoryService.authenticate(user, true) == null) {
                System.out.println("**************User not authenticated - " + user);
            } else {
                System.out.println("user.getDN=" + user.getDistinguishedName());
                System.out.println("**************User authenticated - " + user);
            }
        }
        System.out.println("**************END******************");
    }

    /**
     * Converts the array of passed values to strings and prints the user queried
     * attributes
     * 
     * @param in
     *                the String array to be converted and printed
     * 
     * @return the converted string
     * 
     */
    private static String getArrayInString(String[] in) {
        // Null or empty input gives an empty string; {"a", "b"} gives "a, b".
        StringBuffer out = new StringBuffer();
        boolean first = true;
        if ((in != null) && (in.length > 0)) {
            for (int i = 0; i < in.length; i++) {
                if (first) {
                    first = false;
                    out.append(in[i]);
                } else {
                    out.append(", " + in[i]);
                }
            }
        }

        return out.toString();
    }
}
