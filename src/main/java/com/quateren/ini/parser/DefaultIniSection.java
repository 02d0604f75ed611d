/*
 * Supplies the built-in default sections. ConfigurationManager calls, by reflection, each public
 * method whose name starts with getDefault and adds the returned IniSection to its default
 * configuration. A new method with that prefix is therefore registered automatically, but it must
 * take no arguments and return an IniSection. Section names carry no application segment, so
 * IniConfiguration can reach them after it strips that segment.
 */
package com.quateren.ini.parser;

public class DefaultIniSection implements SectionConstants, PropertyConstants { 	
    
    /**
     * All values are stored as strings. A loaded section with this name gets only the keys it
     * lacks; for example, MaxConnections=64 in a file stays 64.
     */
    public IniSection getDefaultDBConfig(){
        IniSection section = new IniSection("quateren/db/dbconfig");
        section.setValue("DbType","oracle");
        section.setValue("MaxConnections","32");
        section.setValue("MinConnections","16");
        section.setValue("IncConnections","4");
        section.setValue("MaxIdle","4");
        section.setValue("MinIdle","4");
        section.setValue("MaxWait","30000");
        section.setValue("AutoRevert","1");
        section.setValue("MaxTries","3");
        section.setValue("ConnRetrySleepTime","1000");
        section.setValue("MonitorSleepTime","50");
        section.setValue("Profiling","0");
        section.setValue("EnableBrandLicensing","0");
        section.setValue("maxTriesForNewConnection", "3");
        section.setValue("connRetrySleepTimeForNewConnection", "1000");
        section.setValue("MaxTransactionRetries", "3");
        section.setValue("TransactionRetrySleepTime", "10");
        return section;
    }

    public IniSection getDefaultEncryption(){
        IniSection section = new IniSection("quateren/crypto/device");
        section.setValue("MasterHSMDevicePinLocation","FILE");    
        section.setValue("HSMDevicePinLocation","FILE");
        return section;
    }

    public IniSection getDefaultConfig(){
        IniSection section = new IniSection("quateren/config");
        section.setValue("Name","Quateren Admin Application");
        section.setValue("Res","ApplicationResources");    
        return section;
    }

    /**
     * This name does not start with the quateren prefix, so application-specific lookup and
     * stripping do not affect it.
     */
    public IniSection getDefaultSslConfig(){
        IniSection section = new IniSection("ssl/config");
        section.setValue("sslContextAlgorithm","TLS");
        return section;
    }

}
