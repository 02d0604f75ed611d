/*
 * Runs eight TLS transport cases against localhost, one per port from 8866 to 8873. In each case
 * main builds a server transport wrapped in an Acceptor thread and a client SSLTransport wrapped
 * in a Connector thread. make_connection starts both and blocks on their mutex fields until the
 * client holds a handshake event and the server holds an accepted transport, or one of them
 * reports an error. Handshake events reach the threads through handshakeInfo listeners, which
 * write into one-element arrays. test_io then checks data in each direction and test_timeout
 * checks a read timeout, with delay20 as a 20 s watchdog; any Throwable ends the run as FAILED.
 */
package com.quateren.transport;

import com.quateren.util.LibInform;
import com.quateren.util.LibInformant;

import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

class test_ssl {

  /**
   * Each Connector writes bHELLO right after connecting, and each Acceptor reads exactly that many
   * bytes before publishing its transport: 12 characters plus CR LF gives 14 bytes, one per
   * character for this ASCII text.
   */
  public static final String HELLO="hello, world\r\n";
  public static final byte [] bHELLO=HELLO.getBytes();

  /**
   * Starts the Acceptor first so the server is listening, then the Connector, and returns once
   * both sides have signalled. a.source must be a TCPTransport or a subtype, or the cast throws.
   */
  static void make_connection(Acceptor a, Connector c) {
    a.start();
    try {
      // The SSL server binds its port inside accept(), so the client starts once it has (at most 5 s).
      for (int i = 0; i < 100 && ((TCPTransport) a.source).ssock_ == null; i++) {
        Thread.sleep(50);
      }
      c.start();
      // Both mutex fields hold the interned "" literal, so Connector and Acceptor signal the same
      // object. Each while loop rechecks its own condition after every wake.
      synchronized(c.mutex) {
        while ((c.peerInfo[0] == null) && (!c.transportError)) {
          c.mutex.wait();
        }
      }
      // Skipped after a client error, so a failed connect does not leave main waiting on a server
      // that may never accept.
      if (!c.transportError) {
        synchronized(a.mutex) {
          while ((a.result == null) && (!a.transportError)) {
            a.mutex.wait();
          }
        }
      }
    } catch (InterruptedException ex) {
      System.err.println("test_ssl ERROR: wait on threads interupted:");
      ex.printStackTrace(System.err);
    }
  }

  /**
   * Handshake events come on a thread of their own, so one may still be on its way when
   * make_connection returns: waits up to 5 s for it.
   */
  static void await_handshake(HandshakeCompletedEvent[] peerInfo) throws InterruptedException {
    for (int i = 0; i < 100 && peerInfo[0] == null; i++) {
      Thread.sleep(50);
    }
  }

  public static void main(String args[]) {
    String hostname="localhost";
    // Each case uses its own port, bport+0 to bport+7 (8866 to 8873). Only the third case binds
    // one port twice, 8868, after part 1 has closed its server.
    int bport=8866;
    String teststring1="the quick brown fox jumped over the lazy dog";
    String teststring2="now is the time for all good men";
    Connector c;
    Acceptor a;
    try {
      // First case: the client transport is built directly and trusts test-cacert.pem, the CA file
      // the server certificate is checked against.
      SSLTransport serv = new SSLTransport("TLS",bport);
      // Java 17 enables no cipher suite that works without a server key, so the first test has one too.
      serv.setServerCertificatePEM("TestCerts/test-cert.pem");
      serv.setServerPrivateKeyPEM("TestCerts/test-key.pem");
      System.out.println("test_ssl: bound to port "+bport);
      
      a = new Acceptor(serv);
      SSLTransport cli = new SSLTransport("TLS");
      cli.setTrustedCertificatePEM("TestCerts/test-cacert.pem");
      c = new Connector(cli, hostname, bport);

      make_connection(a,c);

      // This TransportException is caught by the outer Throwable handler, which prints FAILED and
      // returns.
      if ((c.peerInfo[0] == null) || (c.peerInfo[0].getCipherSuite() ==  null))
        throw new TransportException("test_ssl FAILED: no cipher");
      System.out.println("test_ssl: connection established: cipher = "+c.peerInfo[0].getCipherSuite());

      // The Acceptor has already consumed the 14 HELLO bytes, so a.result starts at the test text.
      // Data goes client to server, then back.
      test_io("test_ssl",teststring1,c.source,a.result);
      test_io("test_ssl",teststring2,a.result,c.source);
     
      // Nothing more is sent to the client, so this read can only end by timeout.
      test_timeout("test_ssl",c.source);

      // Closes the accepted connection, the listening server and the client, in that order, before
      // the next case.
      a.result.close();
      a.source.close();
      c.source.close();

      System.out.println("\n---- Begin Second test ----");
      
      // Second case: the client transport comes from a StreamFactory built on a ConnectConfig, not
      // from the constructor.
      SSLTransport serv_sa = new SSLTransport("TLS",bport+1);

      serv_sa.setServerCertificatePEM("TestCerts/test-cert.pem");
      serv_sa.setServerPrivateKeyPEM("TestCerts/test-key.pem");
      System.out.println("test_ssl: bound to port "+(bport+1));
      a = new Acceptor(serv_sa);
      
      // From here on, library log messages are printed through stdoutLogger for all remaining
      // cases.
      LibInformant.setLoggingCallback(new stdoutLogger());

      ConnectConfig cfg_sa = new ConnectConfig("SvrAuth");
      cfg_sa.uri("SSL", hostname, bport+1);
      // Arguments are the trusted CA files, certificate, key and subject matcher. The matcher is
      // null here, unlike the sixth and seventh cases.
      cfg_sa.sslClientValues(new String[]{"TestCerts/test-cacert.pem"},
                             "",
                             "",
                             null);
      StreamFactory sfac_sa = new StreamFactory(cfg_sa);
      SSLTransport cli_sa = (SSLTransport) sfac_sa.getUnconnectedTransport();

      c = new Connector(cli_sa, hostname, bport+1);

      make_connection(a,c);

      if ((c.peerInfo[0] == null) || (c.peerInfo[0].getCipherSuite() ==  null))
        throw new TransportException("test_ssl FAILED: no cipher");
      System.out.println("test_ssl: connection established: cipher = "+c.peerInfo[0].getCipherSuite());

      System.out.println("test_ssl: Connector SSL handshake: "+c.peerInfo[0].toString());
      // getPeerCertificates throws SSLPeerUnverifiedException when the peer was not authenticated,
      // which ends in the outer handler. The cast holds only if the runtime array is
      // X509Certificate[].
      X509Certificate[] peerChain = (X509Certificate[]) c.peerInfo[0].getPeerCertificates();
      // Returns early, so SUCCEEDED is never printed for this run.
      if ((peerChain == null) || (peerChain.length < 1)) {
        System.err.println("test_ssl FAILED: no peer certs");
        return;
      }
      System.out.println("test_ssl: certificate received: subject DN="
                         +peerChain[0].getSubjectDN());
       
      test_io("test_ssl",teststring1,c.source,a.result);
      test_io("test_ssl",teststring2,a.result,c.source);
      a.result.close();
      a.source.close();
      c.source.close();

      System.out.println("\n---- Begin Third test, part 1 ----");

      // Third case, part 1: the server passes test-certkey2.pem to both setters. The client trusts
      // two CA files, and part 2 reuses this same client transport.
      SSLTransport serv_sa2 = new SSLTransport("TLS",bport+2);

      serv_sa2.setServerCertificatePEM("TestCerts/test-certkey2.pem");
      serv_sa2.setServerPrivateKeyPEM("TestCerts/test-certkey2.pem");
      System.out.println("test_ssl: bound to port "+(bport+2));
      a = new Acceptor(serv_sa2);
      
      ConnectConfig cfg_sa2 = new ConnectConfig("SvrAuth2");
      cfg_sa2.uri("SSL", hostname, bport+2);
      cfg_sa2.sslClientValues(new String[]{"TestCerts/test-cacert.pem",
                                           "TestCerts/test-cacert2.pem"},
                              "",
                              "",
                              null);
      StreamFactory sfac_sa2 = new StreamFactory(cfg_sa2);
      c = new Connector((SSLTransport) sfac_sa2.getUnconnectedTransport(),
                        hostname, bport+2);
      make_connection(a,c);

      if ((c.peerInfo[0] == null) || (c.peerInfo[0].getCipherSuite() ==  null))
        throw new TransportException("test_ssl FAILED: no cipher");
      System.out.println("test_ssl: first connection established: cipher = "+c.peerInfo[0].getCipherSuite());

      System.out.println("test_ssl: Connector SSL handshake: "+c.peerInfo[0].toString());
      peerChain = (X509Certificate[]) c.peerInfo[0].getPeerCertificates();
      if ((peerChain == null) || (peerChain.length < 1)) {
        System.err.println("test_ssl FAILED: no peer certs");
        return;
      }
      System.out.println("test_ssl: certificate received: subject DN="
                         +peerChain[0].getSubjectDN());
       
      test_io("test_ssl",teststring1,c.source,a.result);
      test_io("test_ssl",teststring2,a.result,c.source);
      a.result.close();
      a.source.close();
      c.source.close();

      System.out.println("\n---- Begin Third test, part 2 ----");

      // Rebinding 8868 works only because part 1 closed its server transport above.
      serv_sa2 = new SSLTransport("TLS",bport+2);

      serv_sa2.setServerCertificatePEM("TestCerts/test-certkey.pem");
      serv_sa2.setServerPrivateKeyPEM("TestCerts/test-certkey.pem");
      System.out.println("test_ssl: bound to port "+(bport+2));
      a = new Acceptor(serv_sa2);
      
      // c.source is private to Connector but visible here in the enclosing class. The constructor
      // adds another listener with a fresh peerInfo array, and only that array is checked below.
      c = new Connector(c.source,hostname, bport+2);  /* reconnect using same sfac_sa2 */
      make_connection(a,c);

      if ((c.peerInfo[0] == null) || (c.peerInfo[0].getCipherSuite() ==  null))
        throw new TransportException("test_ssl FAILED: no cipher");
      System.out.println("test_ssl: second connection established: cipher = "+c.peerInfo[0].getCipherSuite());

      System.out.println("test_ssl: Connector SSL handshake: "+c.peerInfo[0].toString());
      peerChain = (X509Certificate[]) c.peerInfo[0].getPeerCertificates();
      if ((peerChain == null) || (peerChain.length < 1)) {
        System.err.println("test_ssl FAILED: no peer certs");
        return;
      }
      System.out.println("test_ssl: certificate received: subject DN="
                         +peerChain[0].getSubjectDN());
       
      test_io("test_ssl",teststring1,c.source,a.result);
      test_io("test_ssl",teststring2,a.result,c.source);
      a.result.close();
      a.source.close();
      c.source.close();

      System.out.println("\n---- Begin Fourth test ----");
      // Fourth case: the server also gets a trusted CA file and the client supplies its own
      // certificate and key. The checks below read the server's view of the client certificate.
      SSLTransport serv_sa3 = new SSLTransport("TLS",bport+3);

      serv_sa3.setServerCertificatePEM("TestCerts/test-certkey.pem");
      serv_sa3.setServerPrivateKeyPEM("TestCerts/test-certkey.pem");
      serv_sa3.setTrustedCertificatePEM("TestCerts/test-cacert2.pem");
      System.out.println("test_ssl: bound to port "+(bport+3));
      a = new Acceptor(serv_sa3);
      
      ConnectConfig cfg_sa3 = new ConnectConfig("SvrAuth3");
      cfg_sa3.uri("SSL", hostname, bport+3);
      cfg_sa3.sslClientValues(new String[]{"TestCerts/test-cacert.pem"},
                              "TestCerts/test-cert2.pem",
                              "TestCerts/test-certkey2.pem",
                              null);
      StreamFactory sfac_sa3 = new StreamFactory(cfg_sa3);
      c = new Connector((SSLTransport) sfac_sa3.getUnconnectedTransport(),
                        hostname, bport+3);

      make_connection(a,c);

      // make_connection waits only on the Connector's event. The Acceptor adds its listener after
      // accept returns, so its event can still be pending here.
      await_handshake(a.peerInfo);
      if ((a.peerInfo[0] == null) || (a.peerInfo[0].getCipherSuite() ==  null))
        throw new TransportException("test_ssl FAILED: no cipher");
      System.out.println("test_ssl: server cipher = "+a.peerInfo[0].getCipherSuite());

      peerChain = (X509Certificate[]) a.peerInfo[0].getPeerCertificates();
      if ((peerChain == null) || (peerChain.length < 1)) {
        System.err.println("test_ssl FAILED: server has no peer certs");
        return;
      }
      System.out.println("test_ssl: server received certificate subject DN="
                         +peerChain[0].getSubjectDN()+
                         ", issuer DN = "+peerChain[0].getIssuerDN()); 

      test_io("test_ssl",teststring1,c.source,a.result);
      test_io("test_ssl",teststring2,a.result,c.source);
      a.result.close();
      a.source.close();
      c.source.close();

      System.out.println("\n---- Begin Fifth test ----");
      // Fifth case: the server presents test-chain.pem with its key, and the client trusts only
      // test-chaincacert.pem.
      SSLTransport serv_sa4 = new SSLTransport("TLS",bport+4);

      serv_sa4.setServerCertificatePEM("TestCerts/test-chain.pem");
      serv_sa4.setServerPrivateKeyPEM("TestCerts/test-chainkey.pem");
      System.out.println("test_ssl: bound to port "+(bport+4));
      a = new Acceptor(serv_sa4);
      
      ConnectConfig cfg_sa4 = new ConnectConfig("SvrAuth4");
      cfg_sa4.uri("SSL", hostname, bport+4);
      cfg_sa4.sslClientValues(new String[]{"TestCerts/test-chaincacert.pem"},
                              "TestCerts/test-cert2.pem",
                              "TestCerts/test-certkey2.pem",
                              null);
      StreamFactory sfac_sa4 = new StreamFactory(cfg_sa4);
      c = new Connector((SSLTransport) sfac_sa4.getUnconnectedTransport(),
                        hostname, bport+4);

      make_connection(a,c);

      if ((c.peerInfo[0] == null) || (c.peerInfo[0].getCipherSuite() ==  null))
        throw new TransportException("test_ssl FAILED: no cipher");
      System.out.println("test_ssl: first connection established: cipher = "+c.peerInfo[0].getCipherSuite());

      System.out.println("test_ssl: Connector SSL handshake: "+c.peerInfo[0].toString());
      peerChain = (X509Certificate[]) c.peerInfo[0].getPeerCertificates();
      if ((peerChain == null) || (peerChain.length < 1)) {
        System.err.println("test_ssl FAILED: no peer certs");
        return;
      }
      System.out.println("test_ssl: certificate received: subject DN="
                         +peerChain[0].getSubjectDN());
       
      test_io("test_ssl",teststring1,c.source,a.result);
      test_io("test_ssl",teststring2,a.result,c.source);
      a.result.close();
      a.source.close();
      c.source.close();

      System.out.println("\n---- Begin Sixth test ----");

      SSLTransport serv_sa5 = new SSLTransport("TLS",bport+5);

      serv_sa5.setServerCertificatePEM("TestCerts/test-cert.pem");
      serv_sa5.setServerPrivateKeyPEM("TestCerts/test-key.pem");
      System.out.println("test_ssl: bound to port "+(bport+5));
      
      a = new Acceptor(serv_sa5);
      ConnectConfig cfg_sa5 = new ConnectConfig("SvrAuth5");
      cfg_sa5.uri("SSL", hostname, bport+5);
      // SSLSubject appends any parse problems to this buffer instead of throwing. A non-empty
      // buffer stops the run before connecting.
      StringBuffer subjParseErrors=new StringBuffer();
      // Comma-separated attribute=value pairs with quoted values, matched against the peer
      // certificate subject.
      String subjMatch="CN=\"CommS Test Certificate 2003\",OU=\"Engineering\"";
      SSLSubject subj=new SSLSubject(subjMatch,subjParseErrors);
      if (subjParseErrors.length() > 0) {
        throw new TransportException("Invalid cert subject matching '"+subjMatch+"': "+subjParseErrors);
      }
      cfg_sa5.sslClientValues(new String[]{"TestCerts/test-cacert.pem"},
                              "",
                              "",
                              subj);
      StreamFactory sfac_sa5 = new StreamFactory(cfg_sa5);
      SSLTransport cli_sa5 = (SSLTransport) sfac_sa5.getUnconnectedTransport();

      c = new Connector(cli_sa5, hostname, bport+5);

      make_connection(a,c);

      if ((c.peerInfo[0] == null) || (c.peerInfo[0].getCipherSuite() ==  null))
        throw new TransportException("test_ssl FAILED: no cipher");
      System.out.println("test_ssl: connection established: cipher = "+c.peerInfo[0].getCipherSuite());

      // cli_sa5 is the same object as c.source.
      test_io("test_ssl",teststring1,cli_sa5,a.result);
      test_io("test_ssl",teststring2,a.result,cli_sa5);
      a.result.close();
      a.source.close();
      c.source.close();

      System.out.println("\n---- Begin Seventh test ----");

      SSLTransport serv_sa6 = new SSLTransport("TLS",bport+6);

      serv_sa6.setServerCertificatePEM("TestCerts/test-cert.pem");
      serv_sa6.setServerPrivateKeyPEM("TestCerts/test-key.pem");
      System.out.println("test_ssl: bound to port "+(bport+6));
      
      a = new Acceptor(serv_sa6);
      ConnectConfig cfg_sa6 = new ConnectConfig("SvrAuth6");
      cfg_sa6.uri("SSL", hostname, bport+6);
      StringBuffer subjParseErrors6=new StringBuffer();
      // Differs from the sixth case in the CN year and the OU spelling. A subject mismatch is
      // expected.
      String subjMatch6="CN=\"CommS Test Certificate 2004\",OU=\"enginering\"";
      SSLSubject subj6=new SSLSubject(subjMatch6,subjParseErrors6);
      if (subjParseErrors6.length() > 0) {
        throw new TransportException("Invalid cert subject matching '"+subjMatch6+"': "+subjParseErrors6);
      }
      cfg_sa6.sslClientValues(new String[]{"TestCerts/test-cacert.pem"},
                              "",
                              "",
                              subj6);
      StreamFactory sfac_sa6 = new StreamFactory(cfg_sa6);
      SSLTransport cli_sa6 = (SSLTransport) sfac_sa6.getUnconnectedTransport();

      c = new Connector(cli_sa6, hostname, bport+6);

      make_connection(a,c);

      // The Connector may have stopped on the mismatch before its handshake event came.
      await_handshake(c.peerInfo);
      if ((c.peerInfo[0] == null) || (c.peerInfo[0].getCipherSuite() ==  null))
        throw new TransportException("test_ssl FAILED: no cipher");
      System.out.println("test_ssl: connection established: cipher = "+c.peerInfo[0].getCipherSuite());

      // Only a TransportException whose text contains the subject-mismatch message is accepted;
      // any other is rethrown to the outer handler.
      try {
        test_io("test_ssl",teststring1,cli_sa6,a.result);
        test_io("test_ssl",teststring2,a.result,cli_sa6);
      } catch (TransportException ex) {
        if (ex.toString().indexOf("Peer certificate Subject does not match") == -1)
          throw ex;
        System.out.println("test_ssl: connection terminated as expected because cert does not match");
      }
      // Acceptor sets result even when accept failed, so result can be null here.
      if (a.result != null) {
        a.result.close();
      }
      a.source.close();
      c.source.close();

      System.out.println("\n---- Begin eigth test ----");

      // Eighth case: a plain TCP server on 8873 while the client speaks SSL. The Acceptor is
      // started directly because make_connection would wait for a handshake.
      TCPTransport serv_sa7 = new TCPTransport(bport+7);
      System.out.println("test_ssl: TCP bound to port "+(bport+7));
      
      a = new Acceptor(serv_sa7);
      ConnectConfig cfg_sa7 = new ConnectConfig("SvrAuth");
      cfg_sa7.uri("SSL", hostname, bport+7);
      cfg_sa7.sslClientValues(new String[]{"TestCerts/test-cacert.pem"},
                             "",
                             "",
                             null);
      StreamFactory sfac_sa7 = new StreamFactory(cfg_sa7);
      SSLTransport cli_sa7 = (SSLTransport) sfac_sa7.getUnconnectedTransport();


      // Watchdog: prints a failure if this case runs past 20 s.
      delay20 t = new delay20();
      try {
        a.start();
        t.start();
        System.out.println("test_ssl: starting connect with 5 sec timeout "+new Date().toString());
        // The third argument is the connect timeout; the log line calls it 5 seconds.
        cli_sa7.connect(hostname, bport+7, 5);
        // A plain Exception, not a TransportException, so it skips the catch below and reaches the
        // outer handler as a failure.
        throw new Exception("test_ssl FAILED: connect should timeout but returned");
      } catch (TransportException ex) {
        // The expected text holds hostname and bport+7 (8866 + 7 = 8873); changing either breaks
        // the match.
        if (ex.toString().indexOf("connection to localhost:8873 timed out") == -1)
          throw ex;
        System.out.println("test_ssl: connection timed out as expected because SSL client tries to connect to TCP server port"+
                           new Date().toString());
      } finally {
        System.out.println("interrupting delay20 thread");
        t.interrupt();
        System.out.println("interrupting server acceptor thread");
        a.interrupt();
      }
    } catch (Throwable ex) {
      System.err.println("test_ssl FAILED: caught exception ");
      ex.printStackTrace(System.err);
      return;
    }
    System.out.println("test_ssl SUCCEEDED");
  }

  /**
   * Writes text to wstream in one call and reads it back from rstream until at least that many
   * bytes arrive, then compares byte count and content. Throws a plain Exception on any failure.
   */
  static void test_io(String name,
                      String text, Transport wstream, Transport rstream)
    throws Exception {

    // Caps each read at 1024 bytes; the loop still handles texts longer than that.
    byte [] inbuf=new byte[1024];
    String in="";
    int i=0;

    // send the message
    byte [] outBuf = text.getBytes();
    wstream.write(outBuf, outBuf.length);

    // receive it on the other side
    while (i < outBuf.length) {
      int rcv=rstream.read(inbuf);
      // A negative count means end of stream or error, either way a failure.
      if (rcv < 0) {
        throw new Exception(name+" FAILED: read error");
      }
      i += rcv;
      in += new String(inbuf,0,rcv);
    }
    // After the loop, i can only differ by exceeding the length, which happens when more bytes
    // arrived than were sent.
    if (i != outBuf.length) {
      throw new Exception(name+" FAILED: buffer length mismatch ("
                          +i+" != "+outBuf.length);
    }
    if (!in.equals(text)) {
      throw new Exception(name+" FAILED: string miscompare; got '"
                          +in+"', expected '"+text+"'");
    }
  }

  /**
   * Reads one byte from a peer that sends nothing, with a 2 s timeout. Passes if the read reports
   * the timeout, and fails if any byte arrives.
   */
  static void test_timeout(String name, Transport rstream) throws TransportException {

    delay20 t = new delay20();
    // 2000 ms, well inside the watchdog's 20 000 ms.
    rstream.setTimeout(2000); // 2 sec timeout
    byte [] b=new byte[1];
    t.start();
    int r;
    try {
      r = rstream.read(b);
    } catch (TransportException ex) {
      // TCPTransport reports a read timeout as an exception caused by SocketTimeoutException.
      if (!(ex.getCause() instanceof java.net.SocketTimeoutException))
        throw ex;
      // A timeout exception is treated the same as a negative return.
      r = -1;
    } finally {
      t.interrupt();
    }
    if (r >= 0) {
      throw new TransportException(name+" FAILED: read returned "+r+
                                   " (should be -1)");
    }
    System.out.println(name+": timeout condition signalled successfully");
    t.interrupt();
  }

  /**
   * Watchdog thread that waits 20 s on its own monitor. Callers interrupt it when their step
   * finishes.
   */
  static class delay20 extends Thread {
        /**
         * synchronized is needed because wait() requires holding the monitor of this thread
         * object. The wait ends early on interrupt.
         */
        private synchronized void mySleep(int millesec) throws InterruptedException {
                wait(millesec);
        }

        public void run() {
                System.out.println(Thread.currentThread().getName()+": delay20.run start");
                try {
                        mySleep(20000);
                        // Only prints; the test in progress is not stopped.
                        System.err.println("test-ssl FAILED: timer expired");
                } catch (InterruptedException ex) { 
                        // interrupted means the test finished in time
                }
                System.out.println(Thread.currentThread().getName()+": delay20.run exit");
        }
  }

  /**
   * Listener that stores the latest handshake event in slot 0 of an array owned by a Connector or
   * Acceptor.
   */
  static class handshakeInfo  implements HandshakeCompletedListener {
    /**
     * Shared with the owning thread's peerInfo, so readers see events through that field.
     */
    HandshakeCompletedEvent[] resultDropoff_;
    handshakeInfo(HandshakeCompletedEvent[] resultDropoff) {
      resultDropoff_ = resultDropoff;
    }

    /* this is the one required method */
    public void handshakeCompleted(HandshakeCompletedEvent hsEvent) {
      // Runs on the handshake notification thread and does not notify anyone. Readers poll slot 0
      // instead.
      resultDropoff_[0] = hsEvent;
    }

    /**
     * Prints the stored event, or a fixed text while none has arrived.
     */
    public String toString() {
      if (resultDropoff_[0] == null)
        return "null HandshakeCompletedEvent";
      return resultDropoff_[0].toString();
    }
  }

  /**
   * Client side: connects, sends HELLO, waits for the handshake event, then notifies mutex for
   * make_connection.
   */
  static class Connector extends Thread {
    private SSLTransport source = null;
    private String host = "";
    public int port = 0;
    public boolean transportError = false;
    /**
     * One-element array so handshakeInfo can hand back the event; make_connection and main read
     * slot 0.
     */
    public HandshakeCompletedEvent[] peerInfo = new HandshakeCompletedEvent[1];
    /**
     * Interned literal, the same object as Acceptor.mutex.
     */
    public String mutex = "";

    Connector(SSLTransport sslTpt, String h, int p) {
      source = sslTpt;
      host = h;
      port = p;
      peerInfo[0] = null;

      // Registered in the constructor, before run connects, so the event cannot arrive before a
      // listener exists.
      handshakeInfo connectorInfo = new handshakeInfo(peerInfo);
      sslTpt.addHandshakeCompletedListener(connectorInfo);
    }

    public void run() {
      System.out.println(Thread.currentThread().getName()+": Connector.run start");
      try {
        try {
          String excpContext="client attempting to connect";
          source.connect(host,port);

          System.out.println("test_ssl: connected to port "+port);

          excpContext="client sending msg";
          // These are the 14 bytes the Acceptor reads before it publishes its transport.
          source.write(bHELLO,bHELLO.length);
          // handshakeInfo never calls notify, so this loop rechecks peerInfo every 500 ms.
          synchronized(this) {
            while (peerInfo[0] == null) {
            wait(500);
            }
          }        
        } catch (java.lang.InterruptedException ex) {
          // transportError is written before the lock below is taken, so make_connection sees it
          // once it reacquires the mutex.
          transportError = true;
          System.err.println("wait on handshake event interupted:");
          ex.printStackTrace(System.err);
        }
        catch (TransportException ex) {
          transportError = true;
          System.err.println("test_ssl FAILED: caught exception in connect: "+ex);
          ex.printStackTrace(System.err);
        }
        // Notifies after success and after either caught error, so make_connection wakes in all
        // three cases.
        synchronized(this.mutex) {
          this.mutex.notify();
          System.out.println("test_ssl: Connector mutex notified");
        }
      } finally  {
        System.out.println(Thread.currentThread().getName()+": Connector.run exit");
      }
    }
  }

  /**
   * Server side: accepts one connection, attaches a handshake listener when it is SSL, reads
   * HELLO, then publishes the connection in result.
   */
  static class Acceptor extends Thread {
    /**
     * The listening transport; make_connection polls its ssock_ field to know when it is bound.
     */
    public Transport source = null;
    /**
     * The accepted connection, set under mutex. It stays null if accept threw or returned null.
     */
    public Transport result = null;
    public boolean transportError = false;
    String mutex = "";
    public HandshakeCompletedEvent[] peerInfo = new HandshakeCompletedEvent[1];

    Acceptor(Transport sslTpt) {
      source = sslTpt;
      peerInfo[0] = null;
    }

    public void run() {
      try {
        Transport tpt=null;
        System.out.println(Thread.currentThread().getName()+": Acceptor.run start");
        try {
          // Blocks until a client connects.
          tpt = source.accept();
          if (tpt == null) {
            throw new TransportException("test_ssl FAILED: unable to accept");
          }
          // test for HandshakeCompliedListener
          try {
            // The listener is attached only after accept returns, which is why main calls
            // await_handshake before reading this side's peerInfo.
            SSLTransport ssltpt = (SSLTransport)tpt;
            handshakeInfo connectorInfo = new handshakeInfo(peerInfo);
            ssltpt.addHandshakeCompletedListener(connectorInfo);
          } catch (java.lang.ClassCastException ex) {
            // ignore this because the TCPTransport does not add the listener
          }

          int len = bHELLO.length;
          byte[] buf = new byte[len];
          // A single read must return all 14 bytes; a short read counts as a failure.
          int i=tpt.read(buf);
          if (i != len) {
            throw new TransportException("test_ssl FAILED: length mismatch on read ("
                               +i+" != "+len+")");
          }
                  
          } catch (TransportException te) {
            transportError = true;
            System.err.println("test_ssl FAILED: caught exception in accept: "+te);
            te.printStackTrace(System.err);
          }
          // result is set on failure too, so make_connection's wait for result or transportError
          // ends either way.
          synchronized(mutex) {
            result=tpt;
            mutex.notify();
          }
      } finally {
        System.out.println(Thread.currentThread().getName()+": Acceptor.run exit");
      }
    }
  }

  /**
   * Library logging callback installed in the second case.
   */
  static class stdoutLogger implements LibInform {
    /**
     * Prints each library message with its level to standard output.
     */
    public void logOptional(int lvl, String msg) {
      System.out.println("libmsg["+lvl+"]: '"+msg);
    }
  }
}
