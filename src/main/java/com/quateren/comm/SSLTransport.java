/*
 * Wraps a TCP transport in SSL/TLS. The constructor prepares a protocol context, SunX509 key and
 * trust manager factories and an empty in-memory trust store. The PEM or PKCS12 setters then fill
 * the key store and the trust store, and connect, or the first accept call, feeds both stores into
 * the context to build the socket or server socket. The setters must therefore run before connect
 * or the first accept. An optional subject checker listens for handshake completion; if its check
 * fails it records a message and closes the connection, after which every read and write throws
 * that message.
 */
package com.quateren.comm;

import com.quateren.util.LibInformant;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
	Unit to connect over SSL/TLS on top of TCP
 */

public class SSLTransport extends TCPTransport implements Transport
{
	private String host = null;
	/**
	 * Port for the server socket built by accept; it stays 0 unless the two-argument constructor
	 * set it, and binding port 0 lets the system pick a free port.
	 */
	private int bind_port = 0;
	private javax.net.ssl.SSLSocketFactory factory = null;
	private javax.net.ssl.SSLServerSocketFactory sfactory = null;
	/**
	 * Initialised from kmf and tmf only in connect or in the first accept, so every certificate
	 * and key setter must run before those calls to take effect.
	 */
	private javax.net.ssl.SSLContext ctx = null;
	private javax.net.ssl.KeyManagerFactory kmf = null;
	private javax.net.ssl.TrustManagerFactory tmf = null;
	/**
	 * Holds the private key entry with its chain and is passed to kmf.init; it stays null until
	 * both a PEM key and a PEM certificate are read, or a PKCS12 file is loaded.
	 */
	private java.security.KeyStore ks = null;
	/**
	 * Trust store of accepted CA certificates, created empty by the constructors so
	 * setTrustedCertificatePEM can add entries without loading a file first.
	 */
	private java.security.KeyStore ts = null;
	private String version = "SSL";
	/**
	 * Last key read by setPrivateKeyPEM; setCertificatePEM writes a key entry only when this is
	 * already set.
	 */
	private java.security.PrivateKey pKey = null;
	/**
	 * Replaced by the PKCS12 password in setClientCertAndKeyPKCS12; its default equals the literal
	 * under which the PEM paths store their key entries, so kmf.init in connect and accept can
	 * unlock those entries.
	 */
	private char[] keyPassphrase_ = "123456".toCharArray();		// passphrase used to unlock keys in ks
	/**
	 * Certificates from the latest setCertificatePEM call, in file order; each call replaces the
	 * whole collection, and setPrivateKeyPEM uses it as the chain when it is non-null.
	 */
	private java.util.Collection certs = null;
	/**
	 * Last trusted CA certificate loaded; accept requires client authentication whenever this is
	 * non-null.
	 */
	private java.security.cert.X509Certificate cacert = null;
	private java.security.cert.CertificateFactory cf = null;

	/**
	 * Set by setPeerSubjectDNChecker; accept passes its SSLSubject to every transport it accepts.
	 */
	private PeerSubjectDNChecker subjMatcher_ = null;

	private java.util.Vector pendingListeners_ = null;		// listeners registered before the socket exists
	/**
	 * Volatile because the handshake listener may set it on a thread other than the one reading or
	 * writing, and those reads and writes must see it.
	 */
	private volatile String subjectProblem_ = null;		// set when the peer certificate check fails after the handshake

	/**
		Constructor that sets the protocol version.
		@param ver version
		@exception TransportException
	 */

	public SSLTransport(String ver) throws TransportException{
		// Falls back to the default protocol when ver is null or empty, then builds the context
		// and factories that connect and accept initialise later.
		try {
			if (ver != null && !ver.equals("")) {
				version = ver;
			}
			// Security.addProvider returns -1 without any change if this provider is already
			// installed, so constructing many transports does not stack providers.
			java.security.Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
			ctx = javax.net.ssl.SSLContext.getInstance(version);
			kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
			tmf = javax.net.ssl.TrustManagerFactory.getInstance("SunX509");
			cf = java.security.cert.CertificateFactory.getInstance("X.509");
			ts = java.security.KeyStore.getInstance("JKS");
			ts.load(null, null);			
		} catch (SecurityException e) {
			throw new TransportException("Unable to add sun privider dynamically.");
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new TransportException("No such algorithm. Protocol or implementation is not supported by SUN provider.");
		} catch (java.security.cert.CertificateException e) {
			throw new TransportException("Unable to get X.509 instance.");
		} catch (java.security.KeyStoreException e) {
			throw new TransportException("Keystore type is not supported or unable to set key entry.");
		} catch (java.io.IOException e) {
			throw new TransportException("if there is an I/O or format problem with the keystore data.");
		}

		return;
		
	}

	/**
		Constructor that sets SSLSocket instance.
		@param s SSLSocket instance
	 */
	public SSLTransport(javax.net.ssl.SSLSocket s) {
		// Wraps a socket already accepted by accept; only the socket is set, so this instance's
		// context, factories and stores stay null.
		this.sock_ = s;
		return;
	}

	/**
		Constructor receives sslv3 or tls protocol version and the port to bind in server mode.
		@param ver version
		@param port port to bind
		@exception TransportException
	 */
	public SSLTransport(String ver, int port) throws TransportException {
		// Same setup as the one-argument constructor, plus the port that accept binds to.
		try {
			if (ver != null && !ver.equals("")) {
				version = ver;
			}
			java.security.Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
			ctx = javax.net.ssl.SSLContext.getInstance(version);
			kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
			tmf = javax.net.ssl.TrustManagerFactory.getInstance("SunX509");
			cf = java.security.cert.CertificateFactory.getInstance("X.509");
			ts = java.security.KeyStore.getInstance("JKS");
			ts.load(null, null);		
			bind_port = port;
		} catch (SecurityException e) {
			throw new TransportException("Unable to read file. Denied read permission.");
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new TransportException("No such algorithm. Protocol or implementation is not supported by SUN provider.");
		} catch (java.security.cert.CertificateException e) {
			throw new TransportException("Unable to get X.509 instance.");
		} catch (java.security.KeyStoreException e) {
			throw new TransportException("Keystore type is not supported or unable to set key entry.");
		} catch (java.io.IOException e) {
			throw new TransportException("if there is an I/O or format problem with the keystore data.");
		}

		return;
		
	}
	
	/**
		Sets client certificate.
		@param filename certificate file name		
		@return true
		@exception TransportException
	 */

	public boolean setClientCertificatePEM(String filename) throws TransportException {
		// Uses the alias clientkey, the same alias as setClientPrivateKeyPEM, so the certificate
		// and key calls together form one key entry whichever runs first.
		return setCertificatePEM(filename, "clientkey");
	}

	/**
		Sets server certificate, used only in server mode.
		@param filename certificate file name	
		@return true
		@exception TransportException
	 */

	public boolean setServerCertificatePEM(String filename) throws TransportException {
		return setCertificatePEM(filename, "serverkey");
	}
	

	/**
		Read certs in the filename and, if a private key is already set, create keystore entry with given tag
		@param filename used to read certificate.
		@param tag tag name
		@return true
		@exception TransportException
	 */

	public boolean setCertificatePEM(String filename, String tag) throws TransportException {
		// A null or empty filename means nothing to load; the method returns true and leaves certs
		// unchanged.
		if (filename == null || filename.equals("")) {
			return true;
		} else {
			try {


				// certs is replaced before the file is read, so certificates from an earlier call
				// are dropped.
				certs = new java.util.Vector();
				java.io.FileReader fr = new java.io.FileReader(filename);
				java.io.BufferedReader bfr = new java.io.BufferedReader(fr);
				String line;
				StringBuffer certLines = new StringBuffer();
				boolean certInProgress = false;
				try {
				// Line-by-line state machine. A BEGIN line starts a block, each following line is
				// appended with a newline, and the END line hands the block to the X.509 factory;
				// lines outside blocks are skipped. For example, a file with two blocks leaves
				// certs with two certificates in file order.
				for (line = bfr.readLine(); line != null; line = bfr.readLine()) {
					if (certInProgress) {
						// already in a certificate, this better belong!
						certLines.append(line).append("\n");
						// check for end
						if (line.equals("-----END CERTIFICATE-----")) {
							// end of this certificate, create it
							certInProgress = false;
							java.io.ByteArrayInputStream bais = 
									new java.io.ByteArrayInputStream(certLines.toString().getBytes());
							certs.add(cf.generateCertificate(bais));
						}
					} else if (line.equals("-----BEGIN CERTIFICATE-----")) {
						// start of new certificate
						certInProgress = true;
						certLines.setLength(0);
						certLines.append(line).append("\n");
					}
				}
				} finally {
					fr.close();
				}
				// Reaching end of file inside a block, or finding no complete block at all, is
				// reported as an error.
				if (certInProgress) {
					throw new TransportException("Certificate missing end tag '" + 
							"-----END CERTIFICATE-----" + "' in " + filename);
				}
				else if (certs.size() == 0) {
					// didn't find any complete certificates
					throw new TransportException("Certificate input missing starting tag '" + 
							"-----BEGIN CERTIFICATE-----" + "' in " + filename);
				}

				// The key entry is written only if a key was read earlier; otherwise
				// setPrivateKeyPEM writes it later from these certs.
				if (pKey != null) {
					if (ks == null) {
						ks = java.security.KeyStore.getInstance("JKS");
						ks.load(null, null);
					}

					// This literal matches the default of keyPassphrase_, which connect and accept
					// pass to kmf.init to unlock the entry.
					char[] passphrase = "123456".toCharArray();
					int numCerts = certs.size();
					// The first certificate in the file becomes index 0 of the chain, the position
					// a key entry treats as the certificate of the key itself.
					java.security.cert.X509Certificate[] certchain = new 
										java.security.cert.X509Certificate[numCerts];
					int i = 0;
					for (java.util.Iterator it = certs.iterator(); it.hasNext(); ) {
						certchain[i++] = (java.security.cert.X509Certificate)it.next();
					}

					// Writing under a tag that already exists replaces that entry.
					ks.setKeyEntry(tag, pKey, passphrase, certchain);
				}
			} catch (java.io.FileNotFoundException e) {
				throw new TransportException("File not found for " + filename + ": " + e);
			} catch (SecurityException e) {
				throw new TransportException("Unable to read file. Denied read permission for " + 
						filename + ": " + e);
			} catch (java.security.cert.CertificateException e) {
				throw new TransportException("Unable to parse certificate from " + filename + 
						": " + e);
			} catch (java.security.KeyStoreException e) {
				throw new TransportException("Keystore type is not supported or unable to " + 
						"set key entry for " + filename + ": " + e);
			} catch (java.io.IOException e) {
				throw new TransportException("if there is an I/O or format problem with the " + 
						"keystore data for " + filename + ": " + e);
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new TransportException("if the algorithm used to check the integrity of " + 
						"the keystore cannot be found for " + filename + ": " + e);
			}
			return true;
		}
	}
	

	/**
		Reads client private key specified in the filename. The key is in PEM format.
		@param filename Private key file
		@return true
		@exception TransportException
	 */

		public boolean setClientPrivateKeyPEM(String filename) throws TransportException {
			return setPrivateKeyPEM(filename, "clientkey");
		}

	/**
		Reads server private key specified in the filename. The key is in PEM format.
		@param filename Private key file.
		@return true
		@exception TransportException
	 */
	public boolean setServerPrivateKeyPEM(String filename) throws TransportException {
		return setPrivateKeyPEM(filename, "serverkey");
	}
		
	/**
		Read private key in the filename and, if certs are already set, create keystore entry with given tag
		@param filename used to read the private key.
		@param tag tag name
		@return true
		@exception TransportException
	 */

		public boolean setPrivateKeyPEM(String filename, String tag) throws TransportException {
			// A null or empty filename means nothing to load; the method returns true and leaves
			// pKey unchanged.
			if (filename == null || filename.equals("")) {
				return true;
			} else {
				try {
					java.io.BufferedReader br = new java.io.BufferedReader(
													new java.io.FileReader(filename)
												);
					com.quateren.crypto.PEMHandler ph = new com.quateren.crypto.PEMHandler();
					try {
						// The key is kept in pKey even when no certificates are set yet, so a
						// later setCertificatePEM call can complete the entry.
						pKey = ph.readPrivateKey(br);
					} finally {
						br.close();
					}

					// Mirrors the check in setCertificatePEM, so whichever of the two setters runs
					// second writes the key entry under the tag.
					if (certs != null) {
						if (ks == null) {
							ks = java.security.KeyStore.getInstance("JKS");
							ks.load(null, null);
						}

						char[] passphrase = "123456".toCharArray();
						int numCerts = certs.size();
						java.security.cert.X509Certificate[] certchain = new 
											java.security.cert.X509Certificate[numCerts];
						int i = 0;
						for (java.util.Iterator it = certs.iterator(); it.hasNext(); ) {
							certchain[i++] = (java.security.cert.X509Certificate)it.next();
						}

						ks.setKeyEntry(tag, pKey, passphrase, certchain);
					}
				} catch (java.io.FileNotFoundException e) {
					throw new TransportException("File not found for " + filename + ": " + e);
				} catch (SecurityException e) {
					throw new TransportException("Unable to read file. Denied read permission for " + 
							filename + ": " + e);
				} catch (java.security.cert.CertificateException e) {
					throw new TransportException("Unable to parse certificate for " + 
							filename + ": " + e);
				} catch (java.security.KeyStoreException e) {
					throw new TransportException("Keystore type is not supported or unable to " + 
							"set key entry for " + filename + ": " + e);
				} catch (java.io.IOException e) {
					throw new TransportException("if there is an I/O or format problem with the " + 
							"keystore data for " + filename + ": " + e);
				} catch (java.security.NoSuchAlgorithmException e) {
					throw new TransportException("if the algorithm used to check the integrity of " + 
							"the keystore cannot be found for " + filename + ": " + e);
				} catch (java.security.NoSuchProviderException e) {
					throw new TransportException("No such provider exception");
				}
				return true;
			}
		}

	/**
		Read PKCS12 certificate from file
		@param filename used to read PKCS12 certificate
		@param password password to unlock keystore
		@return true
		@exception TransportException
	 */

	public boolean setClientCertAndKeyPKCS12(String filename, String password) throws TransportException {
		if (filename == null || filename.equals("")) {
			return true;
		} else {
			try {
				java.io.InputStream inStream = new java.io.FileInputStream(filename);
				try {
				// A PKCS12 store is created only if no store exists yet; otherwise the file is
				// loaded into the existing store object, and load replaces its contents.
				if (ks==null) {
					ks = java.security.KeyStore.getInstance("PKCS12");
				}
				ks.load(inStream, password.toCharArray());
				} finally {
					inStream.close();
				}
				// The store password also becomes the key passphrase, so keys in the file must be
				// protected by the same password for kmf.init to recover them.
				keyPassphrase_ = password.toCharArray();
			} catch (java.io.FileNotFoundException e) {
				throw new TransportException("File not found for " + filename + ": " + e);
			} catch (SecurityException e) {
				throw new TransportException("Unable to read file. Denied read permission for " + filename + ": " + e);
			} catch (java.security.cert.CertificateException e) {
				throw new TransportException("Unable to parse certificate for " + filename + ": " + e);
			} catch (java.security.KeyStoreException e) {
				throw new TransportException("Keystore type is not supported or unable to " + "set key entry for " + filename + ": " + e);
			} catch (java.io.IOException e) {
				throw new TransportException("if there is an I/O or format problem with the " + "keystore data for " + filename + ": " + e);
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new TransportException("if the algorithm used to check the integrity of " + "the keystore cannot be found for " + filename + ": " + e);
			}
			return true;
		}
	}



	/**
		Sets Trust Certificate.
		@param filename certificate file name		
		@return true
		@exception TransportException
	 */
	
	public boolean setTrustedCertificatePEM(String filename)  throws TransportException {
		if (filename == null || filename.equals("")) {
			return true;
		} else {
			try {

				// Blocks are parsed the same way as in setCertificatePEM, but into a local
				// collection, so certs and the key entry are left unaffected.
				java.util.Collection cacerts = null;
				cacerts = new java.util.Vector();
				java.io.FileReader fr = new java.io.FileReader(filename);
				java.io.BufferedReader bfr = new java.io.BufferedReader(fr);
				String line;
				StringBuffer certLines = new StringBuffer();
				boolean certInProgress = false;
				try {
				for (line = bfr.readLine(); line != null; line = bfr.readLine()) {
					if (certInProgress) {
						// already in a certificate, this better belong!
						certLines.append(line).append("\n");
						// check for end
						if (line.equals("-----END CERTIFICATE-----")) {
							// end of this certificate, create it
							certInProgress = false;
							java.io.ByteArrayInputStream bais = 
									new java.io.ByteArrayInputStream(certLines.toString().getBytes());
							cacerts.add(cf.generateCertificate(bais));
						}
					} else if (line.equals("-----BEGIN CERTIFICATE-----")) {
						// start of new certificate
						certInProgress = true;
						certLines.setLength(0);
						certLines.append(line).append("\n");
					}
				}
				} finally {
					fr.close();
				}
				if (certInProgress) {
					throw new TransportException("Certificate missing end tag '" + 
							"-----END CERTIFICATE-----" + "' in " + filename);
				}
				else if (cacerts.size() == 0) {
					// didn't find any complete certificates
					throw new TransportException("Certificate input missing starting tag '" + 
							"-----BEGIN CERTIFICATE-----" + "' in " + filename);
				}

				// Each certificate is stored under its serial number followed by its issuer name,
				// so a certificate matching a stored one in both replaces it. The trust store is
				// never reset, so repeated calls accumulate entries, and cacert ends as the last
				// certificate added.
				java.util.Iterator it = cacerts.iterator();
				while (it.hasNext()) {
					cacert = (java.security.cert.X509Certificate)it.next();
					String alias = cacert.getSerialNumber().toString();
					alias += cacert.getIssuerDN().getName();
					ts.setCertificateEntry(alias, cacert);
				}
			} catch (java.io.FileNotFoundException e) {
				throw new TransportException("File not found for " + filename + ": " + e);
			} catch (SecurityException e) {
				throw new TransportException("Unable to read file. Denied read permission for " + 
						filename + ": " + e);
			} catch (java.security.cert.CertificateException e) {
				throw new TransportException("Unable to parse certificate for " + 
						filename + ": " + e);
			} catch (java.security.KeyStoreException e) {
				throw new TransportException("Keystore type is not supported or unable to " + 
						"set key entry for " + filename + ": " + e);
			} catch (java.io.IOException e) {
				throw new TransportException("if there is an I/O or format problem with the " + 
						"keystore data for " + filename + ": " + e);
			} 
			return true;
		}
	}


	/**
		Connects with credentials, ssl connection using the specified host and port.
		@param host host name
		@param port port
		@exception TransportException
	 */
	public void connect(String host, int port) throws TransportException {
		try {
			// Both managers are rebuilt from the current stores on each call, so trust and key
			// material must be set before connecting.
			tmf.init(ts);
			char[] passphrase = keyPassphrase_;
			kmf.init(ks, passphrase);
	
			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			this.factory = ctx.getSocketFactory();
			SSLSocket sslsock = (SSLSocket)factory.createSocket(host, port);
			// The socket is stored before the queue is processed, so addHandshakeCompletedListener
			// attaches each queued listener to the socket instead of queueing it again.
			this.sock_ = sslsock;
			processPendingListeners();				// before startHandshake so queued listeners see the handshake
			// Starting the handshake here makes certificate or protocol failures surface from
			// connect as an IOException.
			sslsock.startHandshake();
		} catch (SecurityException e) {
			throw new TransportException("Denied read permission for port " + port + ": " + e);
		} catch (java.net.UnknownHostException e) {
			throw new TransportException("Unknown host exception for port " + port + ": " + e);
		} catch (java.io.IOException e) {
			throw new TransportException("Unable to connect to the server or IO error occurs for port " + 
					port + ": " + e);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new TransportException("No such algorithm. Protocol or implementation is " + 
					"not supported by SUN provider for port " + port + ": " + e);
		} catch (java.security.KeyManagementException e) {
			throw new TransportException("Unable to initialize SSL context for port " + port + ": " + e);
		} catch (java.security.KeyStoreException e) {
			throw new TransportException("Keystore type is not supported or unable to " + 
					"set key entry for port " + port + ": " + e);
		} catch (java.security.UnrecoverableKeyException e) {
			throw new TransportException("Unrecoverable key exception. Unable to initialize key manager factory");
		}
	}

	/**
		accept connection from client
		@return SSLTransport instance
		@exception TransportException
	 */
	public Transport accept() throws TransportException {
		try {
			//create server socket for the first time.
			if (this.ssock_ == null) {
				// The context and server socket are built only on the first call; later calls
				// reuse them, so stores changed after that call do not affect this listener.
				tmf.init(ts);
				char[] passphrase = keyPassphrase_;
				kmf.init(ks, passphrase);
				ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
				sfactory = ctx.getServerSocketFactory();
				this.ssock_ = (SSLServerSocket)sfactory.createServerSocket(bind_port);
				// Client certificates are demanded only when at least one trusted CA was loaded.
				if (cacert!=null) {
					((SSLServerSocket)this.ssock_).setNeedClientAuth(true);
				}
			}
			
			java.net.Socket s = this.ssock_.accept();
			// Each accepted connection gets its own transport and, when a checker is configured,
			// its own checker sharing the same SSLSubject; because that transport's socket already
			// exists, the listener is attached directly.
			SSLTransport t = new SSLTransport((SSLSocket)s);
			if (subjMatcher_ != null) {
				t.setPeerSubjectDNChecker(subjMatcher_.match_);
			}
			return t;
		} catch (SecurityException e) {
			throw new TransportException("Unable to read file. Denied read permission for port " + 
					bind_port + ": " + e);
		} catch (java.net.UnknownHostException e) {
			throw new TransportException("Unknown host exception for " + host + ": " + e);
		} catch (java.io.IOException e) {
			throw new TransportException("Unable to accept connection or IO error occurs." + e.getMessage());
		} catch (java.security.KeyManagementException e) {
			throw new TransportException("Unable to initialize SSL context for " + host + 
					", port " + bind_port + ": " + e);
		} catch (java.security.KeyStoreException e) {
			throw new TransportException("Keystore type is not supported or unable to " + 
					"set key entry: " + e);
		} catch (java.security.UnrecoverableKeyException e) {
			throw new TransportException("Unrecoverable key exception. Unable to initialize " + 
					"key manager factory: " + e);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new TransportException("No such algorithm. Protocol or implementation is not supported " + 
					"by SUN provider: " + e);
		}
	}


	/**
		Read unencrypted byte stream upto input buffer length.
		@param buffer input buffer
		@return no of bytes read.
		@exception TransportException
	 */
	public int read(byte[] buffer) throws TransportException
	{
		// Once a subject check has failed, each read and write on this transport throws the
		// recorded message before the socket is used.
		if (subjectProblem_ != null) {
			throw new TransportException(subjectProblem_);
		}
		return super.read(buffer);
	}

	public QuaterenPacket read() throws TransportException
	{
		if (subjectProblem_ != null) {
			throw new TransportException(subjectProblem_);
		}
		return super.read();
	}

	/**
		Writes bytes into stream.
		@param buffer bytes to write
		@param length number of bytes to write
		@exception TransportException
	 */
	public void write(byte[] buffer, int length) throws TransportException {
		if (subjectProblem_ != null) {
			throw new TransportException(subjectProblem_);
		}
		super.write(buffer, length);
	}

	public void write(QuaterenPacket obj) throws TransportException {
		if (subjectProblem_ != null) {
			throw new TransportException(subjectProblem_);
		}
		super.write(obj);
	}

	
	/**
		adds pending HandshakeCompletedListeners to the socket once it exists
	 */

	private synchronized void processPendingListeners()
	{
		// Called from connect after sock_ is set, so each queued listener reaches the socket; the
		// queue is then dropped.
		if (this.pendingListeners_ != null) {
			for (int i = 0; i < this.pendingListeners_.size(); i++) {
				addHandshakeCompletedListener((HandshakeCompletedListener)this.pendingListeners_.elementAt(i));
			}	
			this.pendingListeners_ = null;
		}
	}
	


	/**
	 * Adding allows duplicates. Removing drops the first matching entry and discards the queue
	 * once it is empty, so null always means no pending listeners.
	 */
	private synchronized void managePendingListener(HandshakeCompletedListener listener, boolean add)
	{
		if (add) {
			if (this.pendingListeners_ == null) {
				this.pendingListeners_ = new java.util.Vector();
			}
			this.pendingListeners_.add(listener);
		} else {		// remove
			if (this.pendingListeners_ != null) {
				this.pendingListeners_.removeElement(listener);
				if (this.pendingListeners_.size() == 0) {
					this.pendingListeners_ = null;
				}
			}
		}
	}


	/**
		adds the listener to the socket, or queues it until the socket is connected
	 */

	public void addHandshakeCompletedListener(HandshakeCompletedListener listener)
	{
		// The socket exists after connect or for an accepted transport; before that, the listener
		// waits in the queue until connect attaches it.
		if (this.sock_ != null) {
			((SSLSocket)this.sock_).addHandshakeCompletedListener(listener);
		} else {
			managePendingListener(listener, true);
		}
		return;
	}



	/**
		removes the listener from the socket, or from the queue if not yet connected
	 */

	public void removeHandshakeCompletedListener(HandshakeCompletedListener listener)
	{
		if (this.sock_ != null) {
			((SSLSocket)this.sock_).removeHandshakeCompletedListener(listener);
		} else {
			managePendingListener(listener, false);
		}
		return;
	}
	

	/**
		Checks the peer cert's subject against the SSLSubject after each handshake.
	 */
	public void setPeerSubjectDNChecker(SSLSubject match) throws TransportException
	{
		// Called before connect, the checker is queued; called on a connected or accepted
		// transport, it is attached at once. Each call adds one more listener, and the latest
		// checker is the one accept passes on.
		subjMatcher_ = new PeerSubjectDNChecker(match, this);
		addHandshakeCompletedListener(subjMatcher_);
	}


	/**
	 * The problem is recorded before closing, so reads and writes fail with this message even if
	 * close throws; a close failure is only logged.
	 */
	private void notifyBadSubject(String problem)
	{
		this.subjectProblem_ = problem;
		LibInformant.logOptional(3, new Object[]{problem, " - closing SSL connection"});
		try {
			this.close();
		} catch (TransportException e) {
			LibInformant.logOptional(3, new Object[]{"socket close exception: ", e});
		}
	}



	/**
	 * Runs after each completed handshake and accepts the peer only if the subject of its own
	 * certificate satisfies the SSLSubject; every other outcome goes through notifyBadSubject.
	 */
	private class PeerSubjectDNChecker implements HandshakeCompletedListener {
		SSLSubject match_;
		SSLTransport tpt_;

		public PeerSubjectDNChecker(SSLSubject match, SSLTransport t) {
			match_ = match;
			tpt_ = t;
		}



		public void handshakeCompleted(HandshakeCompletedEvent hsEvent) {
			try {
				javax.security.cert.X509Certificate[] peerCertChain = hsEvent.getPeerCertificateChain();
				javax.security.cert.X509Certificate peerCert = null;
				if (peerCertChain==null || peerCertChain.length==0) {
					tpt_.notifyBadSubject("PeerSubjectDNChecker unable to get peer certificate chain");
					return;
				}
				// Index 0 of the chain is the peer's own certificate, not an issuer.
				peerCert = peerCertChain[0];
				if (peerCert==null) {
					tpt_.notifyBadSubject("PeerSubjectDNChecker unable to get peer certificate");
					return;
				}
				String subject = peerCert.getSubjectDN().toString();
				if (subject==null || subject.length()<1) {
					tpt_.notifyBadSubject("PeerSubjectDNChecker unable to get subject string from peer certificate");
					return;
				}
				StringBuffer mismatchErrors = new StringBuffer();
				// checkMatch fills mismatchErrors, and its contents become part of the failure
				// message.
				if (match_.checkMatch(subject, mismatchErrors)) {
					return;
				}
				tpt_.notifyBadSubject("Peer certificate Subject does not match specified values. Peer certificate values are '" + mismatchErrors + "', specified values are '" + match_.getSubjString() + "'");
			} catch (Throwable ex) {
				// Any exception counts as a failed check, including the one
				// getPeerCertificateChain throws when the peer is unverified, so the connection is
				// closed rather than left open.
				tpt_.notifyBadSubject("PeerSubjectDNChecker unable to check cert: " + ex);
			}
		}

	};		// end class


};
