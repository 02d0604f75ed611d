package com.quateren.ini.parser;

import com.quateren.util.AbstractParameters;
import com.quateren.util.PropertiesConverterUtil;
import com.quateren.util.PropertiesParameters;

import java.lang.reflect.Method;
import java.util.Properties;

/**
 * ConfigurationManager class holds the configuration information loaded
 * from the ini files or built from properties, together with the default
 * configuration sections.
 */
public class ConfigurationManager {

    /**
     * Process-wide statics shared by every caller; each one is replaced whenever one of the
     * rebuilding getters below runs.
     */
    private static IniConfiguration  iniConfiguration = null;
    private static IniConfiguration  defaultIniConfiguration = null;
    private static IniConfiguration  reportConfiguration  = null;
    
    /**
     * Loads only on the first call; after that the cached configuration is returned and
     * applicatioName is ignored.
     */
    public static IniConfiguration getIniConfiguration(String applicatioName){
        if (iniConfiguration == null){
            iniConfiguration = new IniConfiguration(applicatioName);
            iniConfiguration.loadIniFiles();
        }        
        return iniConfiguration;
    }
    
    /**
     * Returns null until a loading getter or the setter has run.
     */
    public static IniConfiguration getIniConfiguration(){
        return iniConfiguration;
    }
    /**
     * @param iniConfiguration The iniConfiguration to set.
     */
    public static void setIniConfiguration(IniConfiguration iniConfiguration)
    {
        ConfigurationManager.iniConfiguration = iniConfiguration;
    }

    /**
     * Get the reportConfiguration 
     * Report Configuration section is being construted using the report sections of the loaded configuration.
     * @return Returns the reportConfiguration.
     */
    public static IniConfiguration getReportConfiguration()
    {
        // Built once from iniConfiguration, which must already be set. When the report primary
        // section or every DB section is absent, null is returned and nothing is cached, so the
        // next call tries again.
        if (reportConfiguration == null) {
            IniSection pirmarySection =iniConfiguration.getSection("quateren/report/db/primarydb");
            if(pirmarySection ==null){
                return null;
            }
            IniSection dbSection = iniConfiguration.getSection("quateren/report/db/dbconfig");
            if(dbSection ==null){
                // Falls back to the general DB section and renames it in place; that object is the
                // one still stored in iniConfiguration under its original key.
                dbSection = iniConfiguration.getSection("quateren/db/dbconfig");
                if(dbSection ==null){
                    return null;
                }
                dbSection.setSectionName("quateren/report/db/dbconfig");
            }
            reportConfiguration = new IniConfiguration("report");
            reportConfiguration.addSection(pirmarySection);
            reportConfiguration.addSection(dbSection);
            
            IniSection backupSection =iniConfiguration.getSection("quateren/report/db/backupdb");
            if(backupSection !=null){
                reportConfiguration.addSection(backupSection);
            }
            
        }        
        return reportConfiguration;
    }

    public static IniConfiguration getDefaultIniConfiguration(){
        if(defaultIniConfiguration == null)
            initDefaultIniConfiguration();
        return defaultIniConfiguration;
    }

    /**
     * Every public method whose name starts with getDefault, inherited ones included, is invoked
     * and its result added as a section. getMethods gives no fixed order, and a method that throws
     * is printed and skipped.
     */
    private static void initDefaultIniConfiguration(){
            defaultIniConfiguration = new IniConfiguration();
            DefaultIniSection iniSections = new DefaultIniSection();
            Method [] meth = DefaultIniSection.class.getMethods();
            for(int i=0;i<meth.length;i++){
                    try {
                            if(meth[i].getName().startsWith("getDefault")){
                                Object obj = meth[i].invoke(iniSections );
                                defaultIniConfiguration.addSection((IniSection)obj);
                            }
                    } catch (Exception e) {
                            e.printStackTrace();
                    }
            }
    }
    
    /**
     * This method add a new section to deafultIniConfiguration.
     * This section can be used its application default properties.
     * If in ini file any property is missing it is filled with this section 

     * @param section the section to add.
     * @return  true if added to default else retun false
     */
    public static boolean addDefaultSection(IniSection section){
        // Always returns true; a section whose name already exists replaces the earlier default.
        if(defaultIniConfiguration == null)
            initDefaultIniConfiguration();
            
            defaultIniConfiguration.addSection(section );
            return true;
    }
    

    
    /**
     * Unlike the no-argument version, this rebuilds and replaces the cached report configuration
     * on every call.
     */
    public static IniConfiguration getReportConfiguration(Properties properties)
    {
        reportConfiguration = new IniConfiguration("report");
        AbstractParameters params = new PropertiesParameters(properties);
        PropertiesConverterUtil propertiesUtil = new PropertiesConverterUtil("report", params);
        reportConfiguration.addSection(propertiesUtil.getDbConfig());
        reportConfiguration.addSection(propertiesUtil.getPrimaryDbConnConfig());
        reportConfiguration.addSection(propertiesUtil.getBackupDbConnConfig());
        return reportConfiguration;
    }
    
    /**
     * Rebuilds and replaces the shared configuration on every call without reading ini files.
     * Sections go through addSection, so no default values are merged in.
     */
    public static IniConfiguration getIniConfiguration(String applicationName, Properties properties){
        iniConfiguration = new IniConfiguration(applicationName);
        AbstractParameters params = new PropertiesParameters(properties);
        PropertiesConverterUtil propertiesUtil = new PropertiesConverterUtil(applicationName, params);
        iniConfiguration.addSection(propertiesUtil.getDbConfig());
        iniConfiguration.addSection(propertiesUtil.getEncryptionConfig());
        iniConfiguration.addSection(propertiesUtil.getConfig());
        iniConfiguration.addSection(propertiesUtil.getSystem());
        iniConfiguration.addSection(propertiesUtil.getPrimaryDbConnConfig());
        iniConfiguration.addSection(propertiesUtil.getBackupDbConnConfig());
        return iniConfiguration;
    }
}
