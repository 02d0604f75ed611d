/*
 * Builds one transport from a ConnectConfig when constructed: either TLS, loaded with trusted CA
 * PEM files, an optional subject checker and an optional client certificate and key, or plain TCP.
 * getConnectedTransport then connects that same instance to the configured resolved address and
 * port and applies any read timeout. Before each risky step, excpMsg and excpDtl are updated, so a
 * TransportException is logged at level 3 with the step that failed and then rethrown.
 */
package com.quateren.transport;

import com.quateren.util.LibInformant;

public class StreamFactory {

    /** configuration data passed in to constructor */
    private ConnectConfig serverInfo_ = null;
    
    /**
     * Set only by the constructor, which throws if it would stay null.
     */
    private Transport realTransport_ = null;

    /**
     * Creates factory instance and prepares for connection.
     */
    public StreamFactory(ConnectConfig serverInfo) throws TransportException {
        serverInfo_ = serverInfo;
        String excpMsg="Create Transport of type";
        String excpDtl="";
        try {
            // create specified transport instance
			excpDtl="TLS";
            // SSL is tested first, so when both flags are true TLS is used.
            if (serverInfo_.sslTransport()) {
                SSLTransport tpt = new SSLTransport("TLS");
				excpMsg="Unable to set trusted server CA certificate from";
            
				// Check for list of trusted server certificates from which one
				// may match the server being connected to.
				String trustedFiles = "";
				// A null array counts as zero files, and null entries are skipped below, so
				// neither adds to trustedFiles.
				int numTrustedFiles = serverInfo_.trustedCACertFiles() == null ? 0 : serverInfo_.trustedCACertFiles().length;
				for (int i=0; i < numTrustedFiles; i++) {
					String pemFilePath = serverInfo_.trustedCACertFiles()[i];
					if (pemFilePath != null) {
					    excpDtl=pemFilePath;
						tpt.setTrustedCertificatePEM(pemFilePath);
						// Joins paths for the log line, so two files print inside its quotes as
						// a.pem', 'b.pem.
						if (trustedFiles.length() > 0)
							trustedFiles += "', '";
						trustedFiles += pemFilePath;
					}						
				}
				// The subject checker is installed only when at least one trusted file was set;
				// with none, sslCertMatch is ignored.
				if (trustedFiles.length() != 0 && serverInfo_.sslCertMatch() != null) {
					excpMsg="Unable to set PeerCommonNameChecker for match ";
					excpDtl=serverInfo_.sslCertMatch().getSubjString();
					tpt.setPeerSubjectDNChecker(serverInfo_.sslCertMatch());
				}
				LibInformant.logOptional(1,new Object[] {
					"SSL Connection params: " + "doClientSideAuth=" + serverInfo_.sslDoClientSideAuth(), ", clientCert='",
						serverInfo_.clientCertFile() != null ? serverInfo_.clientCertFile() : "null", "', clientKey='",
							serverInfo_.clientKeyFile() != null ? serverInfo_.clientKeyFile() : "null",
							"', trustedCACount=" + numTrustedFiles, ", trustedCAs='", trustedFiles, "'", });

				// The client certificate is set before the private key, and both are loaded only
				// when client-side auth is requested.
				if (serverInfo_.sslDoClientSideAuth()) {
					excpMsg="Unable to set client certificate from";
					excpDtl=serverInfo_.clientCertFile();
					tpt.setClientCertificatePEM(serverInfo_.clientCertFile());

					excpMsg="Unable to set client private key from";
					excpDtl=serverInfo_.clientKeyFile();
					tpt.setClientPrivateKeyPEM(serverInfo_.clientKeyFile());

				}
				realTransport_ = tpt;
            }
            else if (serverInfo_.tcpTransport()) {
                TCPTransport tpt = new TCPTransport();
                realTransport_ = tpt;
            }
            
            // Null here means neither the SSL flag nor the TCP flag was set.
            if (realTransport_ == null) {
                String msg = "Unrecognized transport '";
                msg += serverInfo_.transport();
                msg += "' requested";
                throw new TransportException(msg);
            }
        } 
		catch (TransportException te) {
			LibInformant.logOptional(3,
				new Object[] { excpMsg," '",excpDtl,"': ", te });
			throw te;
		}
    }
            
    /**
     * After factory is constructed, this gets connected Transport instance.
     *
     */
    public Transport getConnectedTransport() throws TransportException {
        String excpMsg="connect using transport type";
        String excpDtl=serverInfo_.transport();
		try {
		    // A connTimeout of zero or less selects the connect overload without a timeout.
		    boolean useTransportTimeout = (serverInfo_.connTimeout() > 0);
			if (useTransportTimeout) {
			    excpMsg="connect with timeout using transport type";
				realTransport_.connect(serverInfo_.resolvedIPAddr(), serverInfo_.port(),
				    serverInfo_.connTimeout());
			}
			else {
				realTransport_.connect(serverInfo_.resolvedIPAddr(), serverInfo_.port());
			}
            if (serverInfo_.sockTimeout() > 0) {
                excpMsg="After connection, unable to set read timeout";
                excpDtl=""+serverInfo_.sockTimeout();
                // The configured value is multiplied by 1000, so 30 is passed as 30000.
                realTransport_.setTimeout(serverInfo_.sockTimeout() * 1000);
            }
		}
		catch (TransportException ex) {
			LibInformant.logOptional(3,
				new Object[] { excpMsg," '",excpDtl,"': ", ex });
			throw ex;
		}
        // Each call connects the same instance again; the constructor made no new one.
        return realTransport_;
    }

    /**
     * Returns an interface that can be used to query the values in the serverInfo
     * parameter passed to the constructur.
     */
    public ConnectConfig serverInfo() { return serverInfo_; }

    /**
     * Gets transport instance without actually performing the connect operation.
     */
    Transport getUnconnectedTransport() { return realTransport_; }
}
