package com.quateren.comm;

import com.quateren.util.LibInform;
import com.quateren.util.LibInformant;

import java.util.Date;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.security.cert.X509Certificate;

/**
 * Tests the SSL/TLS transport
 */
class test_ssl {

    /** A "hello" string sent by the Connector once connected */
    public final static String HELLO = "hello, world\r\n";

    /** A byte array of hello for sending */
    public final static byte[] bHELLO = HELLO.getBytes();
  
    /**
     * A thread which accept()s the server-side of a connection over
     *  a port that is already bound.
     * The Acceptor begins accepting once started.
     * The created transport is available via the member variable result.
     */
    static class Acceptor extends Thread {

	/** The transport which has already bound */
	public Transport source = null;

	/** The created transport returned by accept() */
	public Transport result = null;

	/** run() sets this if there is an exception */
	public boolean transportError = false;

	/** A thing for the Acceptor to synchronize on to tell the 
	  * main thread the accept has or has not completed */
	String mutex = "";

	/** Allows JSSE handshake events to be seen by multiple objects */
	public HandshakeCompletedEvent[] peerInfo = new HandshakeCompletedEvent[1];
    
	/**
	 * Prepares to accept()
	 *
	 * @param sslTpt a transport which already bound
	 */
	Acceptor(Transport sslTpt) {
	    source = sslTpt;
	    
            // clear previous run details
	    peerInfo[0] = null;
        }

	/**
	 * Accepts a connection and tests the information received
	 */
	public void run() {
	    try {
		System.out.println(Thread.currentThread().getName() + 
				   ": Acceptor.run start");
		byte[] buf = null;
		Transport tpt = null;
		try {
		    tpt = source.accept();

		    if (tpt == null) {
			throw new TransportException("test_ssl FAILED: unable to accept");
		    }

                    // register for handshake events if this is an SSL transport
                    try {
                        // In the eighth test the source is a TCPTransport, so the cast fails and
                        // no listener is registered.
                        SSLTransport ssltpt = (SSLTransport)tpt;
		        // Registered only after accept returns, so the event lands here when the handshake
		        // completes on this side; the fourth test reads it to see the client certificate.
		        handshakeInfo connectorInfo = new handshakeInfo(peerInfo);
		        ssltpt.addHandshakeCompletedListener(connectorInfo);
                    }
                    catch(ClassCastException ex) {
                        // must not be an SSLTransport
                    }
		
		    // read the data that was sent
		    int len = bHELLO.length;
		    buf = new byte[len];
		    int i = tpt.read(buf);
		    if (i != len) {
			throw new TransportException("test_ssl FAILED: length mismatch on read (" +
						     i + " != " + len + ")");
		    }
		}
		catch (TransportException te) {
		    // The catch falls through, so the notify below still runs and make_connection can see
		    // the flag.
		    transportError = true;
		    System.err.println("test_ssl FAILED: caught exception in accept: " +
				       te);
		    te.printStackTrace(System.err);
		}
            
		// Notify the main thread that the accept is done
		synchronized(mutex) {
		    // Published under the same lock that make_connection waits on.
		    result = tpt;
		    mutex.notify();
		}
	    }
	    finally {
		System.out.println(Thread.currentThread().getName() + 
				   ": Acceptor.run exit");
	    }
	}    
    }

    /**
     * A thread which connects and sends the hello message.
     * A Connector begins attempting the connection once started.
     * The connecting transport is available via the member variable source.
     * Completion is signalled through the member variable mutex.
     */
    static class Connector extends Thread {
    
	/** Transport from which to connect */
	private SSLTransport source = null;

	/** Host to connect to */
	private String host = "";

	/** Port to connect to */
	public int port = 0;

	/** Set in case of an exception connecting */
	public boolean transportError = false;

        /** Allows JSSE handshake events to be seen by multiple objects */
	public HandshakeCompletedEvent[] peerInfo = new HandshakeCompletedEvent[1];
    
	// mutex so that the Connector can note that it is done
	public String mutex = "";

        /**
	 * Prepares a connection
	 *
	 * @param sslTpt the transport to connect with
	 * @param h the host to connect to
	 * @param p the port to connect to
	 */
	Connector(SSLTransport sslTpt, String h, int p) {
	    source = sslTpt;
	    host = h;
	    port = p;
            
            // register for handshake events
	    peerInfo[0] = null;
	    // Registered before connect so that the event raised during connect's handshake is
	    // captured.
	    handshakeInfo connectorInfo = new handshakeInfo(peerInfo);
	    sslTpt.addHandshakeCompletedListener(connectorInfo);
	}

	/**
	 * Connect and send string
	 */
	public void run() {
	    System.out.println(Thread.currentThread().getName() + 
			    ": Connector.run start");
            try {
	        try {
		    String excpContext = "client attempting to connect";
		    source.connect(host, port);
		    System.out.println("test_ssl: connected to port " + port);
		    excpContext = "client sending msg";
		    source.write(bHELLO, bHELLO.length);
		
		    // Block till the handshake event occurs
		    synchronized(this) {
			// The listener stores the event but never calls notify, so this timed wait rechecks
			// the slot every 500 ms instead of relying on a wakeup.
			while (peerInfo[0] == null) {
			    wait(500);
			}
		    }
		}
		catch (InterruptedException ex) {
		    transportError = true;
		    System.err.println("wait on handshake event interupted:");
		    ex.printStackTrace(System.err);
		}
		catch (TransportException ex) {
		    transportError = true;
		    System.err.println("test_ssl FAILED: caught exception in connect: " +
				    ex);
		    ex.printStackTrace(System.err);
		}
	    
		// Let the main thread know that the Connector is done,
		// whether or not it succeeded
		synchronized(mutex) {
		    mutex.notify();
		    System.out.println("test_ssl: Connector mutex notified");
		}
	    }
	    finally {
		System.out.println(Thread.currentThread().getName() + 
				   ": Connector.run exit");
	    }
	}
    }

    /**
     * Allows JSSE handshake events to be seen by multiple objects
     * by storing the event in a shared array.
     */
    static class handshakeInfo implements HandshakeCompletedListener {

	/** where to put information */
	HandshakeCompletedEvent[] resultDropoff_;

	/** 
	 * @param resultDropoff the location to store the handshake information
	 */
	handshakeInfo(HandshakeCompletedEvent[] resultDropoff)
	{
	    // Kept by reference, so writes land in the owner's peerInfo array.
	    resultDropoff_ = resultDropoff;
	}

	/**
	 * Stores the handshake event
	 */
	public void handshakeCompleted(HandshakeCompletedEvent hsEvent) 
	{
	    // Each completed handshake overwrites the single slot; there is no notify, so readers must
	    // poll.
	    resultDropoff_[0] = hsEvent;
	}

	/**
	 * Describes the stored event, if any
	 */
	public String toString()
	{
	    if (resultDropoff_[0] == null) {
		return "null HandshakeCompletedEvent";
	    }

	    return resultDropoff_[0].toString();
	}   
    }

    /**
     * Initiates a connection and waits indefinitely for the connection
     * @param a the Acceptor object doing the accept
     * @param c the Connector object doing the connection
     */
    static void make_connection(Acceptor a, Connector c) {
	// The Acceptor is started first so it is waiting in accept before the Connector tries to
	// connect.
	a.start();
	c.start();

	try {
	    synchronized(c.mutex) {

		// wait for the handshake or a Connector error
		while (c.peerInfo[0] == null && 
		    !c.transportError) {
		    c.mutex.wait();
		}
	    }
	    // If the Connector failed, the Acceptor wait is skipped and main then finds peerInfo[0]
	    // null and throws "no cipher".
	    if (!c.transportError) {
		synchronized(a.mutex) {
		    while (a.result == null && !a.transportError) {
			a.mutex.wait();
		    }
		}
	    }
	}
	catch (InterruptedException ex) {
	    System.err.println("test_ssl ERROR: wait on threads interupted:");
	    ex.printStackTrace(System.err);
	}
    }

    /**
     * Each test binds its own port, 8866 through 8873, except both parts of the third test, which
     * share 8868.
     */
    public static void main(String[] args) {

        // just going to talk to the local box
	String hostname = "localhost";
	    
	// For now, assume this port is not bound
	int bport = 8866;
	
	// just to start off
	String teststring1 = "the quick brown fox jumped over the lazy dog";

	String teststring2 = "now is the time for all good men";
    
	try {
	    // Server
	    SSLTransport serv;
	    serv = new SSLTransport("SSLv3", bport);
	    System.out.println("test_ssl: bound to port " + bport);
	
	    Acceptor a = new Acceptor(serv);	
	
	    // Client
	    SSLTransport cli = new SSLTransport("SSLv3");
	    Connector c = new Connector(cli, hostname, bport);
	
	    make_connection(a, c);
        
	    // Test the connection information
	    if (c.peerInfo[0] == null || 
		c.peerInfo[0].getCipherSuite() == null) {
		throw new TransportException(
		    "test_ssl FAILED: no cipher");
	    }
	    System.out.println("test_ssl: connection established: cipher = " + 
			       c.peerInfo[0].getCipherSuite());
                    
	    // Exchange data in both directions
	    test_io("test_ssl", teststring1, c.source, a.result);
	    test_io("test_ssl", teststring2, a.result, c.source);
	    
            // check that a read times out when no data arrives
	    test_timeout("test_ssl", c.source);
	    
	    // Closes the accepted connection, the listening server and the client, in that order.
	    a.result.close();
	    a.source.close();
	    c.source.close();

	    Acceptor ser = a;

	    System.out.println("\n---- Begin Second test ----");

            // Server
	    SSLTransport serv_sa;
	    serv_sa = new SSLTransport("SSLv3", bport + 1);
	    serv_sa.setServerCertificatePEM("TestCerts/test-cert.pem");
	    serv_sa.setServerPrivateKeyPEM("TestCerts/test-key.pem");

	    System.out.println("test_ssl: bound to port " + (bport + 1));
	
	    a = new Acceptor(serv_sa);	

	    // install a logger for library messages
	    stdoutLogger libLogger = new stdoutLogger();
            // Installed before the remaining StreamFactory instances are built, so their library
            // messages reach stdout.
            LibInformant.setLoggingCallback(libLogger);

	    ConnectConfig cfg_sa;
	    cfg_sa = new ConnectConfig("SvrAuth");

	    cfg_sa.uri("SSL", hostname, bport + 1);
	    cfg_sa.sslClientValues(new String[] { "TestCerts/test-cacert.pem" }, "", "", null);

	    StreamFactory sfac_sa;
	    sfac_sa = new StreamFactory(cfg_sa);

	    // fetch the SSL Transport
	    SSLTransport cli_sa;
	    cli_sa = (SSLTransport) sfac_sa.getUnconnectedTransport();
    
	    // Client
	    c = new Connector(cli_sa, hostname, bport + 1);
	    make_connection(a, c);
        
	    // Test the connection information
	    if (c.peerInfo[0] == null || 
		c.peerInfo[0].getCipherSuite() == null) {
		throw new TransportException(
		    "test_ssl FAILED: no cipher");
	    }
            
	    System.out.println("test_ssl: connection established: cipher = " + 
			       c.peerInfo[0].getCipherSuite());
            
	    System.out.println("test_ssl: Connector SSL handshake: " + 
			       c.peerInfo[0].toString());

	    // inspect the X509 certificate received to check that
	    // it is really the server
	    X509Certificate[] peerChain = c.peerInfo[0].getPeerCertificateChain();
	    
	    if (peerChain == null || peerChain.length < 1) {
		System.err.println("test_ssl FAILED: no peer certs");
		return;
	    }
	    
	    // print the subject
	    System.out.println("test_ssl: certificate received: subject DN=" + 
			       peerChain[0].getSubjectDN());

	    test_io("test_ssl", teststring1, c.source, a.result);
	    test_io("test_ssl", teststring2, a.result, c.source);

	    a.result.close();
	    a.source.close();
	    c.source.close();

	    System.out.println("\n---- Begin Third test, part 1 ----");
            // Server
	    SSLTransport serv_sa2;
	    serv_sa2 = new SSLTransport("SSLv3", bport + 2);
	    // Certificate and key are read from the same PEM file.
	    serv_sa2.setServerCertificatePEM("TestCerts/test-certkey2.pem");
	    serv_sa2.setServerPrivateKeyPEM("TestCerts/test-certkey2.pem");

	    System.out.println("test_ssl: bound to port " + (bport + 2));
	
	    a = new Acceptor(serv_sa2);	

	    ConnectConfig cfg_sa2;
	    cfg_sa2 = new ConnectConfig("SvrAuth2");

	    cfg_sa2.uri("SSL", hostname, bport + 2);
	    // The client trusts two CA files, so it accepts either server certificate used in the two
	    // parts of this test.
	    cfg_sa2.sslClientValues(new String[] { "TestCerts/test-cacert.pem", "TestCerts/test-cacert2.pem"}, "", "", null);
	    StreamFactory sfac_sa2;
	    sfac_sa2 = new StreamFactory(cfg_sa2);
    
	    // Client
	    c = new Connector((SSLTransport) sfac_sa2.getUnconnectedTransport(), 
			      hostname, bport + 2);
	    make_connection(a, c);
        
	    // Test the connection information
	    if (c.peerInfo[0] == null || 
		c.peerInfo[0].getCipherSuite() == null) {
		throw new TransportException(
		    "test_ssl FAILED: no cipher");
	    }
            
	    System.out.println("test_ssl: first connection established: cipher = " + 
			       c.peerInfo[0].getCipherSuite());
            
	    System.out.println("test_ssl: Connector SSL handshake: " + 
			       c.peerInfo[0].toString());

	    // inspect the X509 certificate received to check that
	    // it is really the server
	    peerChain = c.peerInfo[0].getPeerCertificateChain();
	    
	    if (peerChain == null || peerChain.length < 1) {
		System.err.println("test_ssl FAILED: no peer certs");
		return;
	    }
	    
	    // print the subject
	    System.out.println("test_ssl: certificate received: subject DN=" + 
			       peerChain[0].getSubjectDN());

	    test_io("test_ssl", teststring1, c.source, a.result);
	    test_io("test_ssl", teststring2, a.result, c.source);

	    a.result.close();
	    a.source.close();
	    c.source.close();

	    System.out.println("\n---- Begin Third test, part 2 ----");
            // Server
	    serv_sa2 = new SSLTransport("SSLv3", bport + 2);
	    serv_sa2.setServerCertificatePEM("TestCerts/test-certkey.pem");
	    serv_sa2.setServerPrivateKeyPEM("TestCerts/test-certkey.pem");

	    System.out.println("test_ssl: bound to port " + (bport + 2));
	    a = new Acceptor(serv_sa2);	

	    // Reuses the client transport from part 1, already closed, with its two CA files, against
	    // a server on the same port that now presents test-certkey.pem. The new Connector adds a
	    // second listener; the first one still writes to the old Connector's array.
	    c = new Connector(c.source, hostname, bport + 2);
	    make_connection(a, c);
        
	    // Test the connection information
	    if (c.peerInfo[0] == null || 
		c.peerInfo[0].getCipherSuite() == null) {
		throw new TransportException(
		    "test_ssl FAILED: no cipher");
	    }
            
	    System.out.println("test_ssl: second connection established: cipher = " + 
			       c.peerInfo[0].getCipherSuite());
            
	    System.out.println("test_ssl: Connector SSL handshake: " + 
			       c.peerInfo[0].toString());

	    // inspect the X509 certificate received to check that
	    // it is really the server
	    peerChain = c.peerInfo[0].getPeerCertificateChain();
	    
	    if (peerChain == null || peerChain.length < 1) {
		System.err.println("test_ssl FAILED: no peer certs");
		return;
	    }
	    
	    // print the subject
	    System.out.println("test_ssl: certificate received: subject DN=" + 
			       peerChain[0].getSubjectDN());

	    test_io("test_ssl", teststring1, c.source, a.result);
	    test_io("test_ssl", teststring2, a.result, c.source);

	    a.result.close();
	    a.source.close();
	    c.source.close();

	    System.out.println("\n---- Begin Fourth test ----");

            // Server
	    SSLTransport serv_sa3;
	    serv_sa3 = new SSLTransport("TLSv1", bport + 3);
	    serv_sa3.setServerCertificatePEM("TestCerts/test-certkey.pem");
	    serv_sa3.setServerPrivateKeyPEM("TestCerts/test-certkey.pem");
	    // The server checks the client certificate against this CA, and the client supplies
	    // test-cert2.pem with its key, so this test inspects the server-side event in a.peerInfo.
	    serv_sa3.setTrustedCertificatePEM("TestCerts/test-cacert2.pem");

	    System.out.println("test_ssl: bound to port " + (bport + 3));
	
	    a = new Acceptor(serv_sa3);	

	    ConnectConfig cfg_sa3;
	    cfg_sa3 = new ConnectConfig("SvrAuth3");

	    cfg_sa3.uri("SSL", hostname, bport + 3);
	    cfg_sa3.sslClientValues(new String[] { "TestCerts/test-cacert.pem" }, "TestCerts/test-cert2.pem", "TestCerts/test-certkey2.pem", null);

	    StreamFactory sfac_sa3;
	    sfac_sa3 = new StreamFactory(cfg_sa3);
    
	    // Client
	    c = new Connector((SSLTransport) sfac_sa3.getUnconnectedTransport(), 
			      hostname, bport + 3);
	    make_connection(a, c);
        
	    // Test the connection information
	    if (a.peerInfo[0] == null || 
		a.peerInfo[0].getCipherSuite() == null) {
		throw new TransportException(
		    "test_ssl FAILED: no cipher");
	    }
            
	    System.out.println("test_ssl: server cipher = " + 
			       a.peerInfo[0].getCipherSuite());
            
	    // inspect the X509 certificate received to check that
	    // it is really the client
	    peerChain = a.peerInfo[0].getPeerCertificateChain();
	    
	    if (peerChain == null || peerChain.length < 1) {
		System.err.println("test_ssl FAILED: server has no peer certs");
		return;
	    }
	    
	    // check for subject and issuer data
	    System.out.println("test_ssl: server received certificate subject DN=" + 
			       peerChain[0].getSubjectDN() +
			       ", issuer DN = " + peerChain[0].getIssuerDN());

	    test_io("test_ssl", teststring1, c.source, a.result);
	    test_io("test_ssl", teststring2, a.result, c.source);

	    a.result.close();
	    a.source.close();
	    c.source.close();

	    System.out.println("\n---- Begin Fifth test ----");

            // Server
	    SSLTransport serv_sa4;
	    serv_sa4 = new SSLTransport("TLSv1", bport + 4);
	    serv_sa4.setServerCertificatePEM("TestCerts/test-chain.pem");
	    serv_sa4.setServerPrivateKeyPEM("TestCerts/test-chainkey.pem");

	    System.out.println("test_ssl: bound to port " + (bport + 4));
	
	    a = new Acceptor(serv_sa4);	

	    ConnectConfig cfg_sa4;
	    cfg_sa4 = new ConnectConfig("SvrAuth4");

	    cfg_sa4.uri("SSL", hostname, bport + 4);
	    // The client trusts only the chain CA file, while the server presents test-chain.pem.
	    cfg_sa4.sslClientValues(new String[] { "TestCerts/test-chaincacert.pem" }, "TestCerts/test-cert2.pem", "TestCerts/test-certkey2.pem", null);

	    StreamFactory sfac_sa4;
	    sfac_sa4 = new StreamFactory(cfg_sa4);
    
	    // Client
	    c = new Connector((SSLTransport) sfac_sa4.getUnconnectedTransport(), 
			      hostname, bport + 4);
	    make_connection(a, c);
        
	    // Test the connection information
	    if (c.peerInfo[0] == null || 
		c.peerInfo[0].getCipherSuite() == null) {
		throw new TransportException(
		    "test_ssl FAILED: no cipher");
	    }
            
	    System.out.println("test_ssl: first connection established: cipher = " + 
			       c.peerInfo[0].getCipherSuite());
            
	    System.out.println("test_ssl: Connector SSL handshake: " + 
			       c.peerInfo[0].toString());

	    // inspect the X509 certificate received to check that
	    // it is really the server
	    peerChain = c.peerInfo[0].getPeerCertificateChain();
	    
	    if (peerChain == null || peerChain.length < 1) {
		System.err.println("test_ssl FAILED: no peer certs");
		return;
	    }
	    
	    // print the subject
	    System.out.println("test_ssl: certificate received: subject DN=" + 
			       peerChain[0].getSubjectDN());

	    test_io("test_ssl", teststring1, c.source, a.result);
	    test_io("test_ssl", teststring2, a.result, c.source);

	    a.result.close();
	    a.source.close();
	    c.source.close();

	    System.out.println("\n---- Begin Sixth test ----");

            // Server
	    SSLTransport serv_sa5;
	    serv_sa5 = new SSLTransport("TLSv1", bport + 5);
	    serv_sa5.setServerCertificatePEM("TestCerts/test-cert.pem");
	    serv_sa5.setServerPrivateKeyPEM("TestCerts/test-key.pem");

	    System.out.println("test_ssl: bound to port " + (bport + 5));
	
	    a = new Acceptor(serv_sa5);	

	    ConnectConfig cfg_sa5;
	    cfg_sa5 = new ConnectConfig("SvrAuth5");

	    cfg_sa5.uri("SSL", hostname, bport + 5);

	    StringBuffer subjParseErrors = new StringBuffer();
	    String subjMatch = "CN=\"CommS Test Certificate 2003\",OU=\"Engineering\"";
	    SSLSubject subj = new SSLSubject(subjMatch, subjParseErrors);
	    // SSLSubject reports parse problems by appending to the buffer; a non-empty buffer means
	    // the match string was rejected.
	    if (subjParseErrors.length() > 0) {
		throw new TransportException(
		    "Invalid cert subject matching '" + subjMatch + "': " + subjParseErrors);
	    }

	    cfg_sa5.sslClientValues(new String[] { "TestCerts/test-cacert.pem" }, "", "", subj);

	    StreamFactory sfac_sa5;
	    sfac_sa5 = new StreamFactory(cfg_sa5);

	    // fetch the SSL Transport
	    SSLTransport cli_sa5;
	    cli_sa5 = (SSLTransport) sfac_sa5.getUnconnectedTransport();
    
	    // Client
	    c = new Connector(cli_sa5, hostname, bport + 5);
	    make_connection(a, c);
        
	    // Test the connection information
	    if (c.peerInfo[0] == null || 
		c.peerInfo[0].getCipherSuite() == null) {
		throw new TransportException(
		    "test_ssl FAILED: no cipher");
	    }
            
	    System.out.println("test_ssl: connection established: cipher = " + 
			       c.peerInfo[0].getCipherSuite());
                    
	    test_io("test_ssl", teststring1, cli_sa5, a.result);
	    test_io("test_ssl", teststring2, a.result, cli_sa5);
	    
	    a.result.close();
	    a.source.close();
	    c.source.close();

	    System.out.println("\n---- Begin Seventh test ----");

            // Server
	    SSLTransport serv_sa6;
	    serv_sa6 = new SSLTransport("TLSv1", bport + 6);
	    serv_sa6.setServerCertificatePEM("TestCerts/test-cert.pem");
	    serv_sa6.setServerPrivateKeyPEM("TestCerts/test-key.pem");

	    System.out.println("test_ssl: bound to port " + (bport + 6));
	
	    a = new Acceptor(serv_sa6);	

	    ConnectConfig cfg_sa6;
	    cfg_sa6 = new ConnectConfig("SvrAuth6");

	    cfg_sa6.uri("SSL", hostname, bport + 6);

	    StringBuffer subjParseErrors6 = new StringBuffer();
	    // Year and OU differ from the subject that matched test-cert.pem in the sixth test, so a
	    // mismatch is intended. The handshake still completes, so the cipher check below passes.
	    String subjMatch6 = "CN=\"CommS Test Certificate 2004\",OU=\"enginering\"";
	    SSLSubject subj6 = new SSLSubject(subjMatch6, subjParseErrors6);
	    if (subjParseErrors6.length() > 0) {
		throw new TransportException(
		    "Invalid cert subject matching '" + subjMatch6 + "': " + subjParseErrors6);
	    }

	    cfg_sa6.sslClientValues(new String[] { "TestCerts/test-cacert.pem" }, "", "", subj6);

	    StreamFactory sfac_sa6;
	    sfac_sa6 = new StreamFactory(cfg_sa6);

	    // fetch the SSL Transport
	    SSLTransport cli_sa6;
	    cli_sa6 = (SSLTransport) sfac_sa6.getUnconnectedTransport();
    
	    // Client
	    c = new Connector(cli_sa6, hostname, bport + 6);
	    make_connection(a, c);
        
	    // Test the connection information
	    if (c.peerInfo[0] == null || 
		c.peerInfo[0].getCipherSuite() == null) {
		throw new TransportException(
		    "test_ssl FAILED: no cipher");
	    }
            
	    System.out.println("test_ssl: connection established: cipher = " + 
			       c.peerInfo[0].getCipherSuite());

	    // The subject mismatch is expected to surface on I/O; only that message is accepted, and
	    // any other TransportException is rethrown.
	    try {
		// the subject does not match, so I/O is expected to fail
		test_io("test_ssl", teststring1, cli_sa6, a.result);
		test_io("test_ssl", teststring2, a.result, cli_sa6);
	    }
	    catch (TransportException ex) {
		if (ex.toString().indexOf("Peer certificate Subject does not match") == -1) {
		    throw ex;
		}
		System.out.println("test_ssl: connection terminated as expected because cert does not match");
	    }

	    a.result.close();
	    a.source.close();
	    c.source.close();

	    System.out.println("\n---- Begin eigth test ----");

            // Server, plain TCP
	    TCPTransport serv_sa7;
	    serv_sa7 = new TCPTransport(bport + 7);

	    System.out.println("test_ssl: TCP bound to port " + (bport + 7));
	
	    a = new Acceptor(serv_sa7);	

	    ConnectConfig cfg_sa7;
	    cfg_sa7 = new ConnectConfig("SvrAuth");

	    cfg_sa7.uri("SSL", hostname, bport + 7);
	    cfg_sa7.sslClientValues(new String[] { "TestCerts/test-cacert.pem" }, "", "", null);

	    StreamFactory sfac_sa7;
	    sfac_sa7 = new StreamFactory(cfg_sa7);

	    // fetch the SSL Transport
	    SSLTransport cli_sa7;
	    cli_sa7 = (SSLTransport) sfac_sa7.getUnconnectedTransport();
    
	    delay20 t = new delay20();

	    try {
		a.start();
		t.start();
		System.out.println("test_ssl: starting connect with 5 sec timeout " + new Date().toString());
	    
		// The third argument matches the "5 sec" in the message. The delay20 timer, at 20 s, is
		// longer, so it only reports if connect hangs well past this timeout.
		cli_sa7.connect(hostname, bport + 7, 5);
		// A plain Exception, not a TransportException, so it escapes the catch below and reaches
		// the outer handler as a failure.
		throw new Exception("test_ssl FAILED: connect should timeout but returned");
	    }
	    catch (TransportException ex) {
		// The expected text names host and port: hostname "localhost" and bport + 7 = 8866 + 7 =
		// 8873, so changing either one means changing this string.
		if (ex.toString().indexOf("connection to localhost:8873 timed out") == -1) {
		    throw ex;
		}
		System.out.println("test_ssl: connection timed out as expected because SSL client tries to connect to TCP server port" + new Date().toString());
	    }
	    finally {
		System.out.println("interrupting delay20 thread");
		t.interrupt();
		System.out.println("interrupting server acceptor thread");
		// The Acceptor is never waited for here, so it is interrupted in case it is still running.
		a.interrupt();
	    }

	}
	catch (Throwable ex) {
	    System.err.println("test_ssl FAILED: caught exception ");
	    ex.printStackTrace(System.err);
	    return;
	}
	System.out.println("test_ssl SUCCEEDED");
    }
    
    /**
     * Test I/O
     * @param name the test name used in error messages
     * @param text some data which will be written and read
     * @param wstream the transport to write to
     * @param rstream the transport to read from
     */
    static void test_io(String name, String text, 
			Transport wstream, Transport rstream) 
	throws Exception
    {
	// Buffer for received data
	byte[] inbuf = new byte[1024];
    
	// Received data
	String in = "";
    
	// Amount of data read
	int i = 0;
    
	// Convert the string to bytes for writing
	byte[] outBuf = text.getBytes();
    
	wstream.write(outBuf, outBuf.length);
    
	// Data may arrive in several chunks; for example, a 44-byte teststring1 read as 30 then 14
	// ends the loop at i = 44.
	while (i < outBuf.length) {
	    int rcv = rstream.read(inbuf);
	    if (rcv < 0) {
		throw new Exception(name + 
				    " FAILED: read error");
	    }
	    i += rcv;
    
	    in += new String(inbuf, 0, rcv);
	}
	// The loop exits once i reaches or passes the length, so a mismatch here means more bytes
	// arrived than were written.
	if (i != outBuf.length) {
	    throw new Exception(name + 
				" FAILED: buffer length mismatch (" + i +
				" != " + outBuf.length);
	}
    
	if (!in.equals(text)) {
	    throw new Exception(name + 
				" FAILED: string miscompare; got '" +
				in + "', expected '" + text + "'");
	}
    }

 /**
   * A timer thread which reports a failure if not interrupted within 20 seconds
   */
    static class delay20 extends Thread {

	/**
	 * Waits the given time unless interrupted
	 */
	private synchronized void mySleep(int millesec) 
	    throws InterruptedException
	{	    
	    // wait() needs the monitor, hence synchronized; an interrupt ends it early with
	    // InterruptedException.
	    wait(millesec);
	}
	
	/**
	 * Waits 20 seconds
	 */
	public void run() {
		
	    System.out.println(Thread.currentThread().getName() + 
			    ": delay20.run start");
	    try {
		// 20 s bound; a read or connect that never returns lets this print a failure, but the test
		// itself is not stopped.
		mySleep(20000);
		System.err.println("test-ssl FAILED: timer expired");
	    }
	    catch (InterruptedException ex) {
	    }
	    System.out.println(Thread.currentThread().getName() + 
			    ": delay20.run exit");
	}
    }
    
    /** 
     * Test for the timeout
     */
    static void test_timeout(String name, Transport rstream)
	throws TransportException
    {
	// A 20 second timer reports a failure if the read below never returns
	delay20 t = new delay20();

	// Set a 2 sec timeout; no data is expected to arrive
	rstream.setTimeout(2000);
    
	// Runs after both test_io calls have drained the connection, so no data is pending and the
	// read can only time out.
	byte[] b = new byte[1];
    
	/* Start the timer*/
	t.start();
        
	// Timer is running, read and expect a negative return
	try {
	    int r = rstream.read(b);
	    // A timed-out read must return a negative value; 0 or more, including 0, fails the test.
	    if (r >= 0) {
		throw new TransportException(name + " FAILED: read returned " +
					     r + " (should be -1)");
	    }

	    System.out.println(name + ": timeout condition signalled successfully");
	}
	finally {
	    // stop the timer
	    t.interrupt();
	}
    }

    /**
     * Logging callback that prints each library message with its level.
     */
    static class stdoutLogger implements LibInform {

	/**
	 * Prints a library message
	 * @param lvl the log level of the message
	 * @param msg the message being logged
	 */
	public void logOptional(int lvl, String msg)
	{
		System.out.println("libmsg[" + lvl + "]: '" + msg); 
	}
    }
}
