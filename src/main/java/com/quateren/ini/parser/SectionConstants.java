package com.quateren.ini.parser;

/**
 * <CODE>SectionConstants</CODE> holds a list of section names defined in
 * the INI file.
 */
public interface SectionConstants {

    /**
     * INI section name for getting database related configuration.
     */
	public static final String SECTION_DB_CONFIG = "quateren/db/dbconfig";
    
    /**
     * INI section name for getting primarydb connection configuration.
     */
	public static final String SECTION_DB_PRIMARYDB = "quateren/db/primarydb";
    
    /**
     * Contains backup database information.
     */
	public static final String SECTION_DB_BACKUPDB  ="quateren/db/backupdb";
	
    /**
     * INI section name for getting report primarydb connection configuration.
     */
	public static final String SECTION_REPORT_DB_PRIMARYDB = "quateren/report/db/primarydb";
    
    /**
     * Contains report backup database information.
     */
	public static final String SECTION_REPORT_DB_BACKUPDB  ="quateren/report/db/backupdb";

    /**
     * Contains encryption configuration information.
     */
	public static final String SECTION_ENCRYPTION = "quateren/crypto/device";

    /**
     * Contains general configuration information.
     */
	public static final String SECTION_CONFIG =  "quateren/config";

    /**
     * Contains system properties.
     */
	public static final String SECTION_SYSTEM =  "quateren/system";
	
	/**
     * Contains ssl configuration stuff.
     */
	public static final String SECTION_SSL_CONFIG =  "ssl/config";
	
	/**
	 * Contains report configuration.
	 */
	public static final String SECTION_REPORT_CONFIG =  "quateren/report/config";
	
}
