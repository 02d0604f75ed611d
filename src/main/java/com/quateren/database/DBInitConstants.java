/*
 * Holds only string constants: property key names, default values and database type names for the
 * database pools, encryption and reporting. Nothing here reads properties, so each value matters
 * only where other code looks it up by this exact string. Per-pool settings such as driver, url
 * and maxconn are bare names with no prefix, while DB_PREFIX and DB_COUNT are separate entries.
 */
package com.quateren.database;

/**
 * Acts as interface between application properties and database 
 * constants.
 * 
 * 
 *
 */
public interface DBInitConstants {
	public static final String APPLICATION_NAME             = "application.Name";
	
	public static final String DB_PREFIX                    = "db";
	/**
	 * db.count is a complete dotted key, unlike the bare per-pool names that follow it.
	 */
	public static final String DB_COUNT                     = "db.count";
	public static final String DB_DRIVER                    = "driver";
	public static final String DB_URL					    = "url";
	public static final String DB_UID                       = "uid";    
	public static final String DB_CLEAR_PASSWORD            = "password";
	public static final String DB_MAXCONNECTION             = "maxconn";
	public static final String DB_MINCONNECTION             = "minconn";
	public static final String DB_INCCONNECTION             = "incconn";
	public static final String DB_MAXIDLE                   = "maxidle";
	public static final String DB_MINIDLE                   = "minidle";
	public static final String DB_MAXWAIT                   = "maxwait";
	public static final String DB_TIMEZONE                  = "timezone";
	/**
	 * These keys mix dotted forms such as db.type with plain camelCase names such as autoRevert,
	 * so a lookup must use the exact string shown.
	 */
	public static final String DB_TYPE						= "db.type";
	public static final String DB_CONNISOLATIONLEVEL        = "db.connIsolationLevel";	
	public static final String DB_MAXTRIESFORGETTINGCONNECTION    = "maxTriesForGettingConnection";
	public static final String DB_CONNRETRYSLEEPTIMEFORGETTINGCONNECTION    = "connRetrySleepTimeForGettingConnection";
	public static final String DB_MAXTRIESFORNEWCONNECTION    = "maxTriesForNewConnection";
	public static final String DB_CONNRETRYSLEEPTIMEFORNEWCONNECTION    = "connRetrySleepTimeForNewConnection";
	public static final String DB_AUTOREVERT				= "autoRevert";
	
	/**
	 * The encryption settings here share the encryption. prefix, while PIN and encPassword below
	 * have no prefix.
	 */
	public static final String ENC_PINLOCATION              = "encryption.PINLOCATION";
	public static final String ENC_METHOD                   = "encryption.method";
	public static final String ENC_KEY                      = "encryption.key";
	public static final String ENC_DEVICE					= "encryption.device";
	public static final String ENC_NOOFSESSION              = "encryption.numOfSession";
	
	public static final String ENC_PIN                      = "PIN";
	public static final String ENC_PASSWORD                 = "encPassword";
	
	public static final String ENC_DEFAULT_DEVICE			= "NCipher";
	public static final String ENC_DEFAULT_ENCCODEDKEY      = "TWFzdGVyS2V5";
	/**
	 * The software method has two spellings, software and S/W, so any comparison against it must
	 * allow for both strings.
	 */
	public static final String ENC_DEFAULT_ENCMETHOD		= "software";
	public static final String ENC_DEFAULT_ENCMETHOD_SW		= "S/W";
	
	/**
	 * These are database type names, with two separate entries for SQL Server: mssqlserver and
	 * sqlserver.
	 */
	public static final String DB_ORACLE     = "oracle";
    public static final String DB_DB2        = "db2";
    public static final String DB_SQLSERVER  = "mssqlserver";
    public static final String DB_SQLSERVER1  = "sqlserver";
    public static final String DB_MYSQL	     = "mysql";
    public static final String DB_POSTGRESQL = "postgresql";
    public static final String DB_SYBASE     = "sysqlserver";

    public static final String ENC_PARAMS    = "EncParams";
    public static final String DB_PARAMS     = "DBParams";
    public static final String APPLICATION_PROPERTIES = "AppliationProperties";

    /**
     * Each default is named after the key it goes with: DEFAULT_APPLICATIONNAME with
     * APPLICATION_NAME, and REPORT_DEFAULT_FILENAME with REPORT_FILENAME.
     */
    public static final String DEFAULT_APPLICATIONNAME = "Quateren Regfort Application";
	public static final String REPORT_FILENAME = "Report.fileName";
	public static final String REPORT_DEFAULT_FILENAME = "Report.xml";
	
	public static final String DEBUG					    = "DEBUG";
	
	public static final String DB_SERVERINFO = "serverInfo";
	public static final String DSNAME = "dsname";
	public static final String APPSERVER_CONNECTION_POOLNAME = "AppServerConnectionPoolName";

	
}
