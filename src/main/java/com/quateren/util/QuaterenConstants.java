/*
 * Holds shared integer ids for database vendors, vendor SQL error codes for missing sequences and
 * tables, line-ending strings and two string keys; there is no behavior here, only values other
 * code reads.
 */
package com.quateren.util;

public class QuaterenConstants {
    public static final int ORACLE = 1;
    public static final int DB2 = 2;
    public static final int SQLSERVER = 3;
    public static final int SYBASE = 4;
    public static final int MYSQL = 5;
    public static final int POSTGRESQL = 6;

    //SQL Error Codes

    public static final int ORA_SEQ_NOT_FOUND = 2289;
    /**
     * Same value as DB2_TAB_NOT_FOUND, so a DB2 code of -204 alone cannot tell a missing sequence
     * from a missing table.
     */
    public static final int DB2_SEQ_NOT_FOUND = -204;

    public static final int ORA_TAB_NOT_FOUND = 942;
    public static final int DB2_TAB_NOT_FOUND = -204;

    public static final int SQLSERVER_TAB_NOT_FOUND = 3701;
    public static final int MYSQL_TAB_NOT_FOUND = 1051;

    public static final String NEWLINE = System.getProperty("line.separator");
    public static final String CRLF = "\r\n";

    public static final String SERVER_INSTANCE_ID = "serverInstanceId";
    public static final String SERVER_INFO_NOT_DEFINED = "SERVER_INFO_NOT_DEFINED";
}
