/*
 * Holds the parameters for one named server connection: the endpoint (transport, host, port,
 * request path), timeouts, connection pool bounds and SSL client files. Each group is set through
 * one setter method and read back through accessors. Transport strings are classified as SSL or
 * TCP by name, and connDesc builds a readable label from the endpoint that stays cached until uri
 * changes the endpoint.
 */
package com.quateren.comm;

import com.quateren.util.LibInformant;

/**
 * Connection parameter based on which a connection object to
 * Quateren Server is created.
 */
public class ConnectConfig implements Cloneable
{
    /**
     * desc_ caches the text built by connDesc and is reset by uri; requestURI_ defaults to "/".
     */
    String  name_ = null,
	    configuredHost_,
	    resolvedIPAddr_,
	    transport_,
	    desc_ = null,
	    requestURI_ = "/";
    int     port_ = 0,
	    sockTimeout_ = 0,
	    connTimeout_ = 0,
	    maxConns_ = 0,
	    minConns_ = 0;
    String  trustedCACertFiles_[], clientCertFile_, clientKeyFile_;
    SSLSubject sslCertMatch_ = null;

    public ConnectConfig (String nm)
    {
	name_ = nm;
    }

    /**
     * Makes a shallow copy through Object.clone, so the certificate array and the SSLSubject are
     * shared with the copy; if cloning fails the error is logged at level 3 and null is returned.
     */
    public Object clone()
    {
	Object out = null;
	try {
	    out = super.clone ();
	}
	catch (CloneNotSupportedException e) {
	    LibInformant.logOptional (3, new Object [] {
		"ConnectConfig object clone failed: ",
		e,
	    });
	}
	return out;
    }

    public void uri (String transport, String host, int port, String requestURI)
    {
	transport_ = transport;
	configuredHost_ = host;
	// No name resolution happens here; the resolved address starts out as the configured host
	// text.
	resolvedIPAddr_ = host;
	port_ = port;
	requestURI_ = requestURI;
	// Clears the cached description so that connDesc reflects the new endpoint.
	desc_ = null;
    }

    public void uri (String transport, String host, int port)
    {
	this.uri (transport, host, port, "/");
    }

    public void timeouts (int connTimeout, int sockTimeout)
    {
	connTimeout_ = connTimeout;
	sockTimeout_ = sockTimeout;
    }

    public void simultaneous (int min, int max)
    {
	minConns_ = min;
	maxConns_ = max;
    }

    public void sslClientValues (String trustedCACertFiles[],
				 String clientCertFile,
				 String clientKeyFile,
				 SSLSubject sslCertMatch)
    {
	trustedCACertFiles_ = trustedCACertFiles;
	clientCertFile_ = clientCertFile;
	clientKeyFile_ = clientKeyFile;
	sslCertMatch_ = sslCertMatch;
    }

    public String host ()
    {
	return configuredHost_;
    }

    public String resolvedIPAddr ()
    {
	return resolvedIPAddr_;
    }

    public int port ()
    {
	return port_;
    }

    public String transport ()
    {
	return transport_;
    }

    public String requestURI ()
    {
	return requestURI_;
    }

    /**
     * The match is case-insensitive; a null or any other transport makes both sslTransport and
     * tcpTransport false.
     */
    public boolean sslTransport ()
    {
	return transport_ != null &&
	       (transport_.equalsIgnoreCase ("ssl") ||
	        transport_.equalsIgnoreCase ("https"));
    }

    public boolean tcpTransport ()
    {
	return transport_ != null &&
	       (transport_.equalsIgnoreCase ("tcp") ||
	        transport_.equalsIgnoreCase ("http"));
    }

    public boolean httpProtocol ()
    {
	return false;
    }

    /**
     * Built once on demand, e.g. name primary, transport tcp, host srv and port 9000 give "primary
     * [tcp:srv:9000]"; later calls return the cached text until uri is called again.
     */
    public String connDesc ()
    {
    	if (desc_ == null) {
	    StringBuffer b = new StringBuffer ();
	    b.append (name_).
	      append (" [").
	      append (transport_).
	      append (":").
	      append (resolvedIPAddr_).
	      append (":").
	      append (port_).
	      append ("]");
	    desc_ = b.toString ();
	}
	return desc_;
    }

    public int sockTimeout ()
    {
        return sockTimeout_;
    }
    
    public int connTimeout ()
    {
        return connTimeout_;
    }
    
    public int maxConns ()
    {
        return maxConns_;
    }
    
    public int minConns ()
    {
        return minConns_;
    }
    
    public String [] trustedCACertFiles ()
    {
        return trustedCACertFiles_;
    }

    /**
     * An index out of range returns an empty string instead of throwing.
     */
    String trustedCACertFile (int n)
    {
    	if (n < 0 || n >= trustedCACertFiles_.length)
    	    return "";
    	return trustedCACertFiles_ [n];
    }

    public String clientCertFile ()
    {
        return clientCertFile_;
    }

    public String clientKeyFile ()
    {
        return clientKeyFile_;
    }

    public SSLSubject sslCertMatch ()
    {
        return sslCertMatch_;
    }

    /**
     * Client-side authentication requires both the certificate and key file names to be non-null
     * and non-empty.
     */
    boolean sslDoClientSideAuth ()
    {
	return (clientCertFile_ != null && clientKeyFile_ != null &&
	    clientCertFile_.length () != 0 && clientKeyFile_.length () != 0);
    }
}
