/*
 * Holds the settings for one named connection: endpoint (transport, host, port, request URI),
 * timeouts, pool sizes and SSL client files. Each group is set through one setter and read through
 * separate getters. uri() stores the host as both the configured and the resolved address and
 * clears the cached text that connDesc() builds. clone() makes a shallow copy, so the trusted CA
 * array is shared between original and copy.
 */
package com.quateren.transport;

import com.quateren.util.LibInformant;

public class ConnectConfig implements Cloneable {
	String	name_;
	String	configuredHost_;				// configured host (maybe a DNS alias)
	String	resolvedIPAddr_;				// NOTE: Currently we are same as "configuredHost_" !!!
	int			port_ = 0;							// port number
	String	transport_;
	String	desc_ = null;						// generated on access to connDesc() method
	String	requestURI_ = "/";			// Default: "/"
	int		sockTimeout_ = 0;
	int		connTimeout_ = 0;
	int		maxConns_ = 0;
	int		minConns_ = 0;

	String trustedCACertFiles_[];
	String clientCertFile_; // for client side certificate authentication.
	String clientKeyFile_;
	SSLSubject sslCertMatch_ = null;

	public ConnectConfig(String nm) {
		name_ = nm;
	}

	public Object clone() {
		Object out = null;
		try {
			// Works because the class implements Cloneable; if it fails anyway, the error is
			// logged and null is returned.
			out = super.clone();
		}
		catch (CloneNotSupportedException e) {
			LibInformant.logOptional(
				3, new Object[]{
				"ConnectConfig object clone failed: ", e
			});
		}
		return out;
	}

	public void    uri        (String transport, String host, int port, String requestURI) {
		transport_ = transport;
		configuredHost_ = host;
		// No lookup is done here; the resolved address is simply the configured host.
		resolvedIPAddr_ = host;
		port_ = port;
		requestURI_ = requestURI;
		// Clearing the cached description makes connDesc() rebuild it with the new transport,
		// address and port.
		desc_ = null;
	}

	public void    uri        (String transport, String host, int port) {
		// Uses "/" as the request URI when none is given.
		uri(transport, host, port, "/");
	}

	public void    timeouts   (int connTimeout, int sockTimeout) {
		connTimeout_ = connTimeout;
		sockTimeout_ = sockTimeout;
	}

	public void    simultaneous(int min, int max) {
		minConns_ = min;
		maxConns_ = max;
	}

	// MAYBE NULL IF NOT CONFIGURED
	public void sslClientValues(String[] trustedCACertFiles, String clientCertFile, String clientKeyFile, SSLSubject sslCertMatch) {
		trustedCACertFiles_ = trustedCACertFiles;
		clientCertFile_ = clientCertFile;
		clientKeyFile_ = clientKeyFile;
		sslCertMatch_ = sslCertMatch;
	}

	public String host (){
		return configuredHost_;
		}

	public String resolvedIPAddr (){
		return resolvedIPAddr_;
		}

	public int    port (){
		return port_;
		}
	public String transport (){
		return transport_;
		}

	public String      requestURI (){
		return requestURI_;
		}

	public boolean sslTransport (){
		// The match ignores case, so "SSL" or "Https" count; a null transport gives false.
		return (transport_ != null && (transport_.equalsIgnoreCase ("ssl") || transport_.equalsIgnoreCase ("https")));
		}

	public boolean tcpTransport (){
		return (transport_ != null && (transport_.equalsIgnoreCase ("tcp") || transport_.equalsIgnoreCase ("http")));
		}

	public boolean httpProtocol (){
		return false;
		}

	public String connDesc (){
		// Built once and cached, e.g. "main [tcp:hostA:80]"; uri() clears it so it is rebuilt.
		if (desc_ == null) {
			StringBuffer b = new StringBuffer();
			b.append (name_).append (" [").append (transport_).append (":").append (resolvedIPAddr_).append (":").append (port_).append ("]");
			desc_ = b.toString();
		}
		return desc_;
	}

	public int    sockTimeout(
	){
		return sockTimeout_;
	}
	public int    connTimeout(
	){
		return connTimeout_;
	}
	public int    maxConns   (
	){
		return maxConns_;
	}
	public int    minConns   (
	){
		return minConns_;
	}

	public String[] trustedCACertFiles(
	){
		return trustedCACertFiles_;
	}
	String trustedCACertFile(int n){
		// An index outside the array gives an empty string instead of an exception.
		if (n < 0 || n >= trustedCACertFiles_.length) return "";
		return trustedCACertFiles_[n];
	}
	public String clientCertFile(
	){
		return clientCertFile_;
	}
	public String clientKeyFile(
	){
		return clientKeyFile_;
	}
	public SSLSubject sslCertMatch(
	){
		return sslCertMatch_;
	}

	boolean sslDoClientSideAuth(
	){
		// Client-side authentication needs both a certificate and a key file name, each non-null
		// and non-empty; one alone is not enough.
		return (clientCertFile_ != null && clientKeyFile_ != null && clientCertFile_.length () != 0 && clientKeyFile_.length () != 0);
	}


}
