/*
 * Holds named IniSection objects in insertion order and fills them from .ini files, streams or
 * readers. loadIniFiles lists the .ini files under QUATEREN_HOME/conf and passes each one through
 * the loadFile overloads. These parse a reader with IniParser, add missing keys from
 * ConfigurationManager's default configuration, and store each section under its name. getSection
 * then resolves names, preferring an application-specific variant for a fixed set of names.
 */
package com.quateren.ini.parser;

import com.quateren.exception.ConfigurationException;
import com.quateren.util.EnvUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements FilenameFilter so loadIniFiles can pass itself to listFiles.
 */
public class IniConfiguration implements FilenameFilter{
	
	/**
	 * Keyed by section name. Putting a section under an existing name replaces the whole earlier
	 * section, so it is not merged with it.
	 */
	private Map _sections = null;
	/**
	 * Set only by loadIniFiles; the loadFile(File) fallback reads it.
	 */
	private String confPath = null;
	/**
	 * Names for which getSection first tries the application-specific variant.
	 */
	private Set overRideSection = null;
	private String applicationName = null;
	static Logger logger = LogManager.getLogger(IniConfiguration.class);
	public IniConfiguration(){
		// The empty application name is what ConfigurationManager uses for its default
		// configuration.
		this("");
	}

	public IniConfiguration(String appName){
		this.applicationName = appName;
		_sections = new LinkedHashMap();
		initDefaultOverRideSection();
	}	
	
	public boolean loadIniFiles(){
		// QUATEREN_HOME is required; there is no fallback configuration directory.
		if(EnvUtils.getQuaterenHomePath()== null){
            logger.error("QUATEREN_HOME environment variable is not set ");
            throw new ConfigurationException("QUATEREN_HOME environment variable is not set ");            
		}
		confPath = EnvUtils.getQuaterenHomePath()+"/"+"conf"+"/";
		File file   = new File(confPath);
		// When two files define the same section, the one read later wins, and File.listFiles
		// returns names in no guaranteed order.
		File [] iniFiles = file.listFiles(this);
		for(int i=0;i<iniFiles.length;i++){
			try (FileInputStream stream = new FileInputStream(iniFiles[i])) {
					try {		
							loadFile(stream);
					} catch (InvalidIniFormatException ie) {
							logger.info(iniFiles[i].getAbsoluteFile()+" -File not loaded. Invalid IniFormat");							
					} catch (IOException ie) {
						logger.info(iniFiles[i].getAbsoluteFile()+" -File not loaded. Invalid IniFormat");
					}
					logger.info(" Loaded the " +iniFiles[i].getAbsoluteFile() );
			} catch (IOException e) {
					e.printStackTrace();
			}
		}		
		return false;
	}
	private void initDefaultOverRideSection(){
		overRideSection = new HashSet();
		overRideSection.add("quateren/db/dbconfig");
		overRideSection.add("quateren/db/primarydb");
		overRideSection.add("quateren/db/backupdb");
		overRideSection.add("quateren/crypto/device");
		overRideSection.add("quateren/config");
		overRideSection.add("quateren/system");
	}
	public boolean loadFile(String fileName)
	throws InvalidIniFormatException, IOException {
		File file = new File(fileName);
		return loadFile(file);
	}

	/**
	 * Tries the path as given, then the same file name inside confPath; the stream is closed in
	 * finally, even when parsing fails.
	 */
	public boolean loadFile(File file)
	throws InvalidIniFormatException, IOException {
		InputStream stream = null;
		try {
			stream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			try {
			//Check In conf directory .
				stream = new FileInputStream(confPath+file.getName());
			} catch (FileNotFoundException e1) {
			    throw e1;
			}
		}
		try {
			return loadFile(stream);
		} finally {
			stream.close();
		}
	}
	public boolean loadFile(InputStream inputStream)
	throws InvalidIniFormatException,IOException{
		// InputStreamReader here decodes with the platform default charset.
		return loadFile(new InputStreamReader(inputStream));
	}

	public boolean loadFile(Reader reader)
	throws InvalidIniFormatException, IOException {
		// The override flag is passed false, and the private loadFile does not read it.
		loadFile(reader,false);
		return true;
	} // loadFile(Reader)
	

  	private boolean loadFile(Reader reader, boolean override)
  	throws InvalidIniFormatException, IOException {
  		IniParser parser = new IniParser();
		// Maps each section name to its IniSection; a null result means the input is not an ini
		// file.
		Map map = parser.parse(reader);
		if (map == null){
			// Throw an exception as it can't be an ini file
			throw new InvalidIniFormatException(
			"No valid ini configuration found in ini file");
		}
		Set set = map.entrySet();
		Iterator iterator = set.iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			IniSection section = (IniSection)entry.getValue();
			// Defaults are merged before the section is stored, so every section read from a file
			// already carries its default keys.
			section = updateWithDefaultValues(section);
			_sections.put((String)entry.getKey(), section);
		}
		return true;
	} // loadFile(Reader, boolean)

	/**
	 * Only keys missing from the section are filled, so values already in it win. For example, a
	 * loaded dbconfig that sets only MaxConnections=64 keeps 64 and gains MinConnections=16 and
	 * the rest.
	 */
	private IniSection updateWithDefaultValues(IniSection section){
		//Get the default Section .
		String sectionName = section.getSectionName();
		IniSection defaultSection =  ConfigurationManager.getDefaultIniConfiguration().getSection(sectionName);
		if(defaultSection == null){// Check if this section is having some value in different application
			// Strips the application segment to reach the generic default, treating the name as a
			// regular expression. Example: with application "admin", "quateren/admin/db/dbconfig"
			// becomes "quateren/db/dbconfig".
			String overRideSectionName =  sectionName.replaceAll(applicationName+"/","");
			defaultSection =  ConfigurationManager.getDefaultIniConfiguration().getSection(overRideSectionName);
		}
		if(defaultSection == null)
			return section;
		Map map  = defaultSection.getValues();
		Set set = map.entrySet();
		Iterator iterator  = set.iterator();
		while(iterator.hasNext()){
			Map.Entry entry = (Map.Entry)iterator.next();
			String key = (String)entry.getKey();
			String value = section.getStringValue(key);			
			// A key that is present with any non-null value, even an empty one, is left as it is.
			if(value == null)
				section.setValue(key,entry.getValue());
		}
		
		return section;
	}	

	public void addSection(IniSection section)
	{
		// Unlike loadFile, no defaults are merged, and an existing section of the same name is
		// replaced.
		_sections.put(section.getSectionName(),section);
	}

	public IniSection getSection(String sectionName){
		IniSection section = null;
		// For override-capable names the application-specific section wins. Example: with
		// application "admin", "quateren/db/dbconfig" is looked up first as
		// "quateren/admin/db/dbconfig", then as given.
		if(overRideSection.contains(sectionName)){
			String key = sectionName.replaceAll("quateren/","quateren/"+applicationName+"/");
			section = (IniSection)_sections.get(key);
		}
		if(section == null )
			section =  (IniSection)_sections.get(sectionName);
		return section;
	}
	
	public Map getMap(String sectionName){
		// Looks up the exact name with no application-specific lookup, and throws
		// NullPointerException when no such section exists.
		return ((IniSection)_sections.get(sectionName)).getValues();
	
	}
	public String toString()
	{
		StringBuffer buffer= new StringBuffer();
		Iterator sections = _sections.keySet().iterator();
		while (sections.hasNext())
		{
			String sectionName = (String)sections.next();
			buffer.append("---------------------------------------------------------------------------------------\n");
			buffer.append("Listing in section:");
			buffer.append('[');
			buffer.append(sectionName);
			buffer.append(']');
			buffer.append("\n");
			buffer.append("---------------------------------------------------------------------------------------\n");
			IniSection section = (IniSection) _sections.get(sectionName);
			Iterator iterator = section.getValues().entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry entry = (Map.Entry) iterator.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				buffer.append(key);
				// Pads each key with dots to 25 characters; "DbType" gets 19 dots, and keys of 25
				// or more characters get none.
				for (int i = key.length(); i < 25; i++)
				{
					buffer.append('.');
				}
				buffer.append('[');
				buffer.append(value);
				buffer.append(']');
				buffer.append('\n');
			}
		}
		return buffer.toString();
	} // toString()

	/**
	 * The match is case-sensitive, so a file ending in ".INI" is skipped.
	 */
	public boolean accept(File dir, String name) {
		// Extension of the configuration files							
		if(name.endsWith(".ini"))
			return true;		
		return false;
	}	





} // class IniConfiguration
