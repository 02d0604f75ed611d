package com.quateren.directoryservice;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A class to contain user information in a directory service user. We have
 * considered a view point, in which, its believed that the directory service
 * will contain only two kinds of users -
 * <ol>
 * <li> *- One who does not have been given the specific privilege to view or
 * change his/her attributes.
 * <li> One, who can perform operations or views his/her attributes.
 * </ol>
 */
public class DirectoryUser {

    /**
     * Login name of the user
     */
    private String userID = null;

    /**
     * Password is not required, if the user is of the 1st type. For a
     * super-user, password is compulsory.
     */
    private String password = null;

    /**
     * Distinguished name of the user This will be filled by the directory
     * service implementation. So user will be unaffected by it.
     */
    private String distinguishedName = null;

    /**
     * Search scope used when looking the user up; -100 means not set.
     */
    private int matchOption = 0;

    /**
     * These are the values for the fields, one requires to match with the
     * LDAP fields and get a unique instance and login into the system, with
     * the userID and password of the user.
     * e.g. If one wants to match with email, then field will contains
     * values {"email"} value will contain values like {"user@mail.example"}.
     */
    private String[] matchFieldsValues = null;

    /**
     * When the login is started, the Directory configuration ctxName passed
     * is also supposed to be stored in that directory user object.
     */
    private String ctxName = null;

    /**
     * Whether the directory service is asked to give authoritative answers.
     */
    private boolean authoritative = false;

    /**
     * Attributes of the user, which will has to be returned from Directory
     * service
     */
    private ArrayList attributes = null;

    /**
     * Attributes returned from Directory Service, name-value pair of attributes
     * of user.
     */
    private HashMap attributeValues = null;

    /**
     * Every user starts with matchOption -100, which authenticate reads as unset and replaces with
     * SUBTREE_SCOPE. ctxName is stored untrimmed and must equal the name used at login.
     */
    public DirectoryUser(String ctxName) {
        super();
        this.ctxName = ctxName;
        matchOption = -100;
    }

    /**
     * Null becomes an empty string, so once this is called login never puts a null principal into
     * its environment.
     */
    public void setUserID(String ID) {
        if (ID != null) {
            userID = ID.trim();
        } else {
            userID = "";
        }
    }

    public String getUserID() {
        return userID;
    }

    /**
     * The password is not trimmed, so surrounding spaces stay part of the credential. Null becomes
     * an empty string, which authenticate refuses before binding.
     */
    public void setPassword(String password) {
        if (password != null) {
            this.password = password;
        } else {
            this.password = "";
        }
    }

    public String getPassword() {
        return password;
    }

    public void setDistinguishedName(String dn) {
        if (dn != null) {
            this.distinguishedName = dn.trim();
        } else {
            this.distinguishedName = "";
        }
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    /**
     * Null is ignored and the current name kept.
     */
    public void setCtxName(String name) {
        if (name != null) {
            this.ctxName = name.trim();
        }
    }

    public String getCtxName() {
        return ctxName;
    }

    /**
     * The array is kept by reference, so later changes by the caller reach the search filter
     * arguments.
     */
    public void setMatchFieldsValues(String[] value) {
        matchFieldsValues = value;
    }

    public String[] getMatchFieldsValues() {
        return matchFieldsValues;
    }

    public void setMatchOption(int option) {
        this.matchOption = option;
    }

    public int getMatchOption() {
        return this.matchOption;
    }

    public void setAuthoritative(boolean is) {
        this.authoritative = is;
    }

    public boolean getAuthoritative() {
        return authoritative;
    }

    /**
     * Null means all attributes are returned; an empty list means none.
     */
    public void setAttributes(ArrayList atts) {
        attributes = atts;
    }

    public ArrayList getAttributes() {
        return attributes;
    }

    public void setAttributeValues(HashMap vals) {
        attributeValues = vals;
    }

    public HashMap getAttributeValues() {
        return attributeValues;
    }

    @Override
    public String toString() {
        StringBuffer me = new StringBuffer("Context Name: ");
        me.append(ctxName);
        me.append(", User ID: ");
        me.append(userID);
        me.append(", Distinguished Name: ");
        me.append(distinguishedName);
        me.append(", Match Field Values: {");
        if (matchFieldsValues == null) {
            me.append("");
        } else {
            for (int i = 0; i < matchFieldsValues.length; i++) {
                me.append(matchFieldsValues[i]);
                if (i != (matchFieldsValues.length - 1)) {
                    me.append(", ");
                }
            }
        }

        me.append("}");

        // The password is never included in this string.
        if ((attributeValues == null) || attributeValues.isEmpty()) {
            me.append(", Attributes: None");
        } else {
            me.append(", Attributes (name=value): ");
            me.append(attributeValues.toString());
        }
        return me.toString();
    }
}
