package com.quateren.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;

public class QuaterenConfig 
{
    // hashtable for storing sections with key -> sect index and 
    // values, those hashtables with key-value pair as key-value
    private Hashtable sections;
    
    // hash table for storing key-value pairs within a section
    private Hashtable pairs = null;

	public QuaterenConfig()
	{
		sections = new Hashtable (); // key section name, value a hashtable with key - val 
		String dir  = GetConfigDir();
        	try
        {
            File f = new File(dir);
			if (f.isDirectory())
			{
				String [] list = f.list();				
				for(int i=0;i<list.length;i++)
				{
					int suffix = list[i].indexOf(".ini");
					if(suffix!=-1 && suffix==list[i].length()-4)
					{			   
						String file = dir + GetPathSeparator() + list[i];
						BufferedReader in = new BufferedReader(new FileReader(file));
						try
						{
						String section = null;
						String line;
						while((line = in.readLine()) != null)
						{
							if(line.startsWith("#") || line.length() == 0)
								continue;                            
							if(line.startsWith("["))
							{
                                // when we encounter a section, we create a new hashtable for storing the key values
                                // store the previous section first
								if(pairs != null && section != null)
								{
									sections.put(section,pairs);				
									pairs = null;
									section=null;
								}
								pairs = new Hashtable();                                                                
								int beginidx = line.indexOf("[");
								int endidx = line.indexOf("]");                                 
								section = line.substring (beginidx+1,endidx);
							}
							int idx = line.indexOf("=");
							if(idx == -1 || pairs == null)
								continue;
                            pairs.put(line.substring(0,idx).trim(), line.substring(idx+1).trim());
						}
						if(pairs != null && section != null)    
						{
							sections.put(section,pairs);    
							pairs 	= null;
							section = null;
						}
						}
						finally
						{
							in.close();
						}
					}
				}
			}            
        }
        catch(Exception e1)
        {
			/*Dont throw the exception; values that were not loaded
            are simply missing from the hash table*/
			System.out.println("Config object failed. Message="+e1.getMessage());            
        }
	}

	public static String GetOSName()
	{
		String osName = System.getProperty("os.name");
		if( osName.startsWith("Windows") )
			return "Windows";
		
		return "Unix";
	}

	public static String GetConfigDir()
	{
		String dir = GetQuaterenHome() + "conf/";
		return dir;
	}

	public static String GetQuaterenHome()
	{
		String quaterenHome = System.getProperty("quateren.home");	
	
		if(quaterenHome != null && quaterenHome.length() != 0)
		{
			char lastChar = quaterenHome.charAt(quaterenHome.length() - 1);
			if(lastChar != '/')
				quaterenHome += "/";		
		}
   		else
   		{
        	String platform = GetOSName();
        	if(platform.equals("Windows"))
        	{
        		String userHome = System.getProperty("user.home");
        		int pos = userHome.indexOf(':');
        		if (pos > 0)
        			quaterenHome = userHome.substring(0, pos + 1) + "/Program Files/Quateren Systems/";
        		else
        			quaterenHome = "/Program Files/Quateren Systems/";
        	}
        	else
        		quaterenHome = "/opt/quateren/";
    	}

		return quaterenHome;
	}

	public static String GetPathSeparator()
	{
		String pathSeparator = System.getProperty("file.separator");
		return pathSeparator;
	}

	public String GetConfigString(String Param)
	{
        // get to the last "/", this separates the 
        // section and key
        int idx = Param.lastIndexOf("/");
        if ( idx == -1 )
            return null;
        // get the section hashtable
        String s = Param.substring(0,idx);
        Hashtable t = (Hashtable) sections.get(s);	
        if ( t == null )
            return null;
        // get the key value pair and return value
        return (String)t.get(Param.substring(idx+1));
	}

	public int GetConfigInt(String Param)
	{
    	Hashtable t;
    	// get to the last "/", this separates the 
    	// section and key
    	int idx = Param.lastIndexOf("/");
    	if ( idx == -1 )
        	return -1;

    	// get the section hashtable
    	t = (Hashtable) sections.get(Param.substring(0,idx));
    	if ( t == null )
        	return -1;

    	String val = (String)t.get(Param.substring(idx+1));
    	if ( val == null )
        	return -1;

    	try
    	{
        	return Integer.parseInt(val);
    	}
    	catch ( Exception e )
    	{
        	return -1;
    	}
	}

	public boolean ConfigParamExists(String Param)
	{
    	Hashtable t;
    	// get to the last "/", this separates the 
    	// section and key
    	int idx = Param.lastIndexOf("/");
    
    	if ( idx == -1 )
        	return false;

    	// get the section hashtable
    	t = (Hashtable) sections.get(Param.substring(0,idx));
    	if ( t == null )
        	return false;

    	String val = (String)t.get(Param.substring(idx+1));
    	if ( val != null )
        	return true;
    	else
        	return false;
    }
}
