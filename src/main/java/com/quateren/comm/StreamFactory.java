/*
 * Builds one transport from a ConnectConfig and connects it on request. The constructor picks SSL
 * with TLSv1 or plain TCP, and for SSL it loads the trusted CA files, an optional peer subject
 * check and, with client-side authentication, the client certificate and key;
 * getConnectedTransport then connects to the resolved address and port. Two strings track the
 * current step and its file or value, so any failure is logged naming that step before the
 * exception is rethrown.
 */
package com.quateren.comm;

import com.quateren.util.LibInformant;

/**
	Creates the transport described by a ConnectConfig and connects it on request.
 */

public class StreamFactory
{
	private ConnectConfig serverInfo_ = null;
	private Transport realTransport_ = null;
	
	public StreamFactory(ConnectConfig serverInfo) throws TransportException
	{
		this.serverInfo_ = serverInfo;
		String excpMsg = "Create Transport of type";
		String excpDtl = "";
		try {

			excpDtl = "TLSv1";

			// SSL is checked before TCP, so a config that reports both gets SSL.
			if (this.serverInfo_.sslTransport()) {
				SSLTransport tpt = new SSLTransport("TLSv1");
				excpMsg = "Unable to set trusted server CA certificate from";
				String trustedFiles = "";
				// Null entries are skipped. trustedFiles joins the loaded paths with a quote-comma
				// separator, so inside the log's quotes two files a and b read 'a', 'b'.
				int numTrustedFiles = this.serverInfo_.trustedCACertFiles() == null? 0 : this.serverInfo_.trustedCACertFiles().length;
				for (int i = 0; i < numTrustedFiles; i++) {
					String pemFilePath = this.serverInfo_.trustedCACertFiles()[i];
					if (pemFilePath != null) {
						excpDtl = pemFilePath;
						tpt.setTrustedCertificatePEM(pemFilePath);
						if (trustedFiles.length()>0) {
							trustedFiles += ("', '");
						}
						trustedFiles += pemFilePath;
					}
				}

				// if there is a trusted cert and a "match" is specified, add the Subject checker
				if (trustedFiles.length() != 0 && this.serverInfo_.sslCertMatch() != null) {
					excpMsg = "Unable to set PeerCommonNameChecker for match ";
					excpDtl = this.serverInfo_.sslCertMatch().getSubjString();
					tpt.setPeerSubjectDNChecker(this.serverInfo_.sslCertMatch());
				}
	

				LibInformant.logOptional(1, new Object[]{
						"SSL Connection params: doClientSideAuth=" + this.serverInfo_.sslDoClientSideAuth(),
						", clientCert='",
						this.serverInfo_.clientCertFile() != null? this.serverInfo_.clientCertFile() : "null",
						"', clientKey='",
						this.serverInfo_.clientKeyFile() != null? this.serverInfo_.clientKeyFile() : "null",
						"', trustedCACount=" + numTrustedFiles,
						", trustedCAs='" , trustedFiles, "'"});

				// The certificate is set before the key, and the key entry is written by whichever
				// of the two calls runs second.
				if (this.serverInfo_.sslDoClientSideAuth()) {
					excpMsg = "Unable to set client certificate from";
				excpDtl = this.serverInfo_.clientCertFile();
				tpt.setClientCertificatePEM(this.serverInfo_.clientCertFile());
				excpMsg = "Unable to set client private key from";
				excpDtl = this.serverInfo_.clientKeyFile();
				tpt.setClientPrivateKeyPEM(this.serverInfo_.clientKeyFile());
			}
			this.realTransport_ = tpt;
		} else if (this.serverInfo_.tcpTransport()) {
			TCPTransport tpt = new TCPTransport();
			this.realTransport_ = tpt;
		}
		// If neither SSL nor TCP is configured, realTransport_ stays null and the configured
		// transport name is reported.
		if (this.realTransport_ == null) {
			String msg = "Unrecognized transport '";
			msg += this.serverInfo_.transport();
			msg += "' requested";
			throw new TransportException(msg);
		}
		} catch (TransportException ex) {
			LibInformant.logOptional(3, new Object[]{excpMsg, " '", excpDtl, "': ", ex});
			throw ex;
		}

	}


	/**
		Returns Transport object after connecting.
		@return return connected Transport instance.
		@exception TransportException
	 */
		
	public Transport getConnectedTransport() throws TransportException
	{
		String excpMsg = "connect using transport type";
		String excpDtl = this.serverInfo_.transport();
		try {
			// A positive connTimeout selects the timed connect; zero or a negative value uses the
			// plain connect.
			if (this.serverInfo_.connTimeout() > 0) {
				excpMsg = "connect with timeout using transport type";
				this.realTransport_.connect(this.serverInfo_.resolvedIPAddr(), this.serverInfo_.port(), this.serverInfo_.connTimeout());
			} else {
				this.realTransport_.connect(this.serverInfo_.resolvedIPAddr(), this.serverInfo_.port());
			}
			if (this.serverInfo_.sockTimeout() > 0) {
				excpMsg = "After connection, unable to set read timeout";
				excpDtl = "" + this.serverInfo_.sockTimeout();
				// sockTimeout is multiplied by 1000, so a value of 30 is passed to setTimeout as
				// 30000.
				this.realTransport_.setTimeout(this.serverInfo_.sockTimeout() * 1000);
			}
			return this.realTransport_;
		} catch (TransportException ex) {
			LibInformant.logOptional(3, new Object[]{excpMsg, " '", excpDtl, "': ", ex});
			throw ex;
		}
	}

	public ConnectConfig serverInfo()
	{
		return this.serverInfo_;
	}


	/**
	 * Package-private access to the transport before any connect call.
	 */
	Transport getUnconnectedTransport()
	{
		return this.realTransport_;
	}
};
