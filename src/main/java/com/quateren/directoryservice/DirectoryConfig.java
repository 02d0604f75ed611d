/*
 * Holds LDAP connection settings: provider URL, match filter with a {0} placeholder, JNDI context
 * factory class, context name and search scope. They start from localhost defaults with subtree
 * scope. Setters ignore null and trim strings. When the constructor gets a null context name, the
 * context name instead follows the provider URL on each setProviderURL call.
 */
package com.quateren.directoryservice;

public class DirectoryConfig {

	public static final String DEFAULT_PROVIDER_URL = "ldap://localhost:389";
    public static final String DEFAULT_MATCH_FILTER = "(cn={0})";
    public static final String DEFAULT_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

    public static final int	OBJECT_SCOPE = 0;
	public static final int	ONELEVEL_SCOPE = 1;
	public static final int SUBTREE_SCOPE = 2;
	/**
	 * Marker value lying outside the three scope values.
	 */
	public static final int NOT_SPECIFIED = -100;
    
	private String providerURL = null;
	private String matchFilter = null;
	private String ctxFactory = null;
	private String ctxName = null;
	private int matchOption = 0;
	/**
	 * Once the constructor sets this false, nothing resets it, so a later setProviderURL
	 * overwrites any name given to setCtxName.
	 */
	private boolean ctxNameValid = true;

	public DirectoryConfig(String ctxName){
		providerURL  = DEFAULT_PROVIDER_URL;
		matchFilter = DEFAULT_MATCH_FILTER;
		ctxFactory = DEFAULT_CTX_FACTORY;
		matchOption = SUBTREE_SCOPE;
		if(ctxName != null){
			this.ctxName = ctxName;
		}else{
			// ctxName stays null until setProviderURL runs.
			ctxNameValid = false;
		}
	}

	public void setProviderURL(String url){
		if(url != null){
			providerURL = url.trim();
		}
		// Runs even when url is null, copying the current URL into ctxName.
		if(!ctxNameValid){
			ctxName = providerURL;
		}
	}
	public String getProviderURL(){
		return providerURL;
	}
	
	public void setMatchFilter(String filter){
		if(filter != null){
			matchFilter = filter.trim();
		}
	}
	public String getMatchFilter(){
		return matchFilter;
	}
	
	public void setCtxFactory(String ctxF){
		if(ctxF != null){
			ctxFactory = ctxF.trim();
		}
	}
	public String getCtxFactory(){
		return ctxFactory;
	}
	
	public void setCtxName(String name){
		if(name != null){
			ctxName = name.trim();
		}
	}
	public String getCtxName(){
		return ctxName;
	}

	/**
	 * No range check is made; any int, including NOT_SPECIFIED, is stored.
	 */
	public void setMatchOption(int option){
		matchOption = option;
	}

	public int getMatchOption(){
		return matchOption;
	}

	/**
	 * matchOption is not included in this text.
	 */
	@Override
	public String toString(){
		StringBuffer me = new StringBuffer("Context Name: ");
		me.append(ctxName);
		me.append(", ProviderURL: ");
		me.append(providerURL);
		me.append(", Context Factory: ");
		me.append(ctxFactory);
		me.append(", Match Filter: ");
		me.append(matchFilter);
		return me.toString();
	}


}
