package com.quateren.comm;

import com.quateren.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 *
 * TCPTransport implements the Transport class via a TCP protocol
 * It can act as a client or server
 */

public class TCPTransport implements Transport
{
    /**
     * Connected socket used by every read, write and option call. It is null until connect
     * succeeds, or it is the socket passed in or returned by accept.
     */
    protected Socket sock_;
    /**
     * Listening socket, set only by the port constructor and used by accept.
     */
    protected ServerSocket ssock_;

    public TCPTransport() {
        sock_ = null;
        ssock_ = null;
    }

    /**
     * Wraps a socket that is already connected; accept uses this to hand back each incoming
     * connection.
     */
    public TCPTransport(Socket s) {
        sock_ = s;
        ssock_ = null;
    }

    /**
     * Server side: binds a listening socket on the given port. A bind failure becomes a
     * TransportException whose message does not include the port.
     */
    public TCPTransport(int port) throws TransportException {
        sock_ = null;
        try {
            ssock_ = new ServerSocket(port);
        }
        catch (IOException e) {
            throw new TransportException("Unable to listen on that port");
        }
    }

    // this class should be used to enforce a connection timeout
	protected class ConnectThread extends Thread
	{
		private Transport tpt_;
		private String host_;
		private int port_;
		public boolean returned_ = false;
		public boolean abandoned_ = false;
		public TransportException connectExcp_ = null;

		/**
		 * Runs a blocking connect on its own thread so the caller can stop waiting at a deadline.
		 * The outcome is left in returned_ and connectExcp_ for the waiting thread to read.
		 */
		public ConnectThread(Transport tpt, String host, int port) {
			tpt_ = tpt;
			host_ = host;
			port_ = port;
		}

		public void run() {
			try {
				tpt_.connect(host_, port_);
			}
			catch (TransportException e) {
				connectExcp_ = e;
			}
			// Set however connect ends, so returned_ true with a null connectExcp_ means the
			// socket was opened.
			synchronized (this) {
				returned_ = true;
				if (abandoned_ && connectExcp_ == null) {
					try { tpt_.close(); } catch (TransportException e) {}
				}
			}
		}
	}

    // returns a new TCPTransport on successful establising a connection
    public Transport accept() throws TransportException
    {
        try {
            // Each accepted socket gets its own transport, while this object keeps listening.
            return new TCPTransport(ssock_.accept());
        }
        catch (IOException e) {
            throw new TransportException("Unable to accept connection");
        }
    }

    // attempts to connect to a host:port
    public void connect(String hostname, int port) throws TransportException
    {
        try {
            sock_ = new Socket(hostname, port);
        }
        catch (UnknownHostException e) {
            // UnknownHostException is an IOException, so it must be caught first to keep its own
            // message.
            throw new TransportException("Host not found");
        }
        catch (IOException e) {
            throw new TransportException("Unable to open socket connection");
        }
    }

	// Overloaded version of connect that supports timeouts
	// timeoutSec is in seconds
	public void connect(String hostname, int port, int timeoutSec)
                        throws TransportException
	{
        // if specified timeout is invalid, use the Socket API timeout
		if (timeoutSec <= 0) {
			// A zero or negative timeout falls back to the plain blocking connect with no
			// deadline.
			connect(hostname, port);
			return;
		}

		// would be nice if the API supported millisecond granularity
		ConnectThread connThread = new ConnectThread(this, hostname, port);
		// The thread calls connect on this same object, so on success it is the thread that sets
		// sock_.
		connThread.start();
		boolean interrupted = false;
		try {
			// Waits at most timeoutSec seconds, e.g. 5 becomes 5000 ms. Keep timeoutSec at or
			// below 2147483 so the int product does not overflow. An interrupt of the caller ends
			// the wait early, is kept on the thread and is named in the exception.
			connThread.join((int)timeoutSec*1000);
		}
		catch (InterruptedException ex) {
			interrupted = true;
			Thread.currentThread().interrupt();
		}

		// returned_ still false means connect has not finished in time. close() also closes any
		// listening socket this object holds.
		synchronized (connThread) {
		if (!connThread.returned_) {
			// connection timed out...kill the thread and throw an exception
			connThread.abandoned_ = true;
			connThread.interrupt();
			close();
			throw new TransportException("connection to " +
                                         hostname +
                                         ":" +
										 port +
										 (interrupted ? " interrupted" : " timed out"));
		}
		}

		// check connect result
		if (connThread.connectExcp_ != null)
			throw connThread.connectExcp_;
	}

    /**
     * Closes both sockets when present and nulls them, so a second call does nothing. If closing
     * the client socket fails, the listening socket is not reached.
     */
    public void close() throws TransportException
    {
        try {
            if (sock_!=null) {
                sock_.close();
                sock_ = null;
            }
            if (ssock_!=null) {
                ssock_.close();
                ssock_ = null;
            }
        }
        catch (IOException e) {
            throw new TransportException("Unable to close socket connection");
        }
    }

    // read from the socket as many bytes as will fill the buffer
    public int read(byte [] buffer) throws TransportException
    {
        if (sock_ == null)
            throw new TransportException("read called on null socket");
        try {
            InputStream istream = sock_.getInputStream();
            return istream.read(buffer);
        }
        catch (IOException e) {
            throw new TransportException("Network error has occured");
        }
    }

    // read an "data packet" from the socket
    public QuaterenPacket read() throws TransportException
    {
        // Packet layout: 1 byte msgtype, 1 byte datatype, 6 reserved bytes, 4 byte session id and
        // 4 byte payload length, making a 16-byte header, then the payload. write(QuaterenPacket)
        // sends the same layout.
        if (sock_ == null)
            throw new TransportException("read called on null socket");
        try {
            byte msgtype;
            byte datatype;
            byte[] reserved = new byte[6];
            byte[] session = new byte[4];
            byte[] len = new byte[4];

            InputStream istream = sock_.getInputStream();
            byte[] types = new byte[2];
            readFully(istream, types);
            msgtype = types[0];
            datatype = types[1];
            // Masking gives the unsigned value 0..255; without it, a byte 0xF0 would widen to -16.
            int mtype = (msgtype & 0x00FF);
            int dtype = (datatype & 0x00FF);
            //need to check if msgtype should really be (msgtype & 0xF0) >> 4

            readFully(istream, reserved);
            readFully(istream, session);
            readFully(istream, len);

            int sessionid = Bytes.toInt(session);
            int paylen = Bytes.toInt(len);
            // A length whose top bit is set decodes as negative and is rejected here, before any
            // payload is read.
            if (paylen < 0)
                throw new TransportException(
                        "Network error - invalid payload length: " + paylen);

            // the payload buffer grows only as data actually arrives
            ByteArrayOutputStream payload =
                    new ByteArrayOutputStream(Math.min(paylen, 8192));
            // Reads in 8 KB chunks so a large declared length is not allocated up front. For
            // example, paylen 20000 needs at least three reads: 8192, 8192 and 3616.
            byte[] chunk = new byte[8192];

            // we have to keep reading until all of the payload data is read
            int r;
            while (paylen > 0)
            {
				// Never asks for more than remains, so bytes of the next packet stay in the
				// stream.
				r = istream.read(chunk, 0, Math.min(chunk.length, paylen));
				// -1 means the peer closed; the check below turns the shortfall into an error.
				if (r < 0) { break; }
				payload.write(chunk, 0, r);
				paylen -= r;
            }
            if (paylen > 0)
                throw new TransportException(
                        "Network error - connection closed before payload was read");
            byte[] data = payload.toByteArray();

            return new QuaterenPacket(mtype,
                                    dtype,
                                    sessionid,
                                   data);
        }
        catch (SocketException e){
            // error code -2 marks a network problem reported by the socket
            throw new TransportException(-2,
            		"Network error - socket exception: " + e.toString());
        }
        catch(OptionalDataException e){
            // SocketException and OptionalDataException are both IOExceptions, so their catches
            // must come before the general one. Only the socket case carries code -2; the others
            // get -1.
            throw new TransportException(
                    "Network error - OptionalData exception: " + e.toString());
        }
        catch (IOException e) {
            throw new TransportException(
                    "Network error - I/O exception: " + e.toString());
        }

    }

    private static void readFully(InputStream in, byte[] b) throws IOException, TransportException
    {
        int off = 0;
        while (off < b.length) {
            int r = in.read(b, off, b.length - off);
            if (r < 0)
                throw new TransportException(
                        "Network error - connection closed before header was read");
            off += r;
        }
    }

    // write the buffer to the socket
    public void write(byte[] buffer, int length) throws TransportException
    {
        if (sock_ == null)
            throw new TransportException("write called on null socket");
        OutputStream ostream;
        try {
            ostream = sock_.getOutputStream();
            // length must not exceed buffer.length, or OutputStream.write throws
            // IndexOutOfBoundsException.
            ostream.write(buffer, 0, length);
        }
        catch (IOException e) {
            throw new TransportException("Network error has occured");
        }
    }

    // write a data packet to the socket
    public void write(QuaterenPacket packet) throws TransportException
    {
        if (sock_ == null)
            throw new TransportException("write called on null socket");
        try {
            // The whole packet is built in memory and sent with a single write.
            ByteArrayOutputStream bArray = new ByteArrayOutputStream();
            bArray.write((byte)packet.msgtype);
            bArray.write((byte)packet.datatype);
            // packet.reserved must hold at least 6 bytes; only the first 6 are sent.
            bArray.write(packet.reserved, 0, 6);
            bArray.write(Bytes.toBytes(packet.session_id));
            // The length field counts the payload only, not the 16 header bytes.
            bArray.write(Bytes.toBytes(packet.payload.length));
            bArray.write(packet.payload, 0, packet.payload.length);
            byte buffer[] = bArray.toByteArray();

            write(buffer, buffer.length);
        }
        catch (IOException e) {
            throw new TransportException("Network error has occured");
        }
    }

    public int getRemotePort()
    {
        // Unlike read and write, these getters do not check sock_ for null.
        return sock_.getPort();
    }

    public int getLocalPort()
    {
        return sock_.getLocalPort();
    }

    public boolean isLingerOn() throws TransportException
    {
    	try{
    		// getSoLinger returns -1 when linger is disabled, otherwise the linger time in
    		// seconds.
    		int linger = sock_.getSoLinger();
    		if(linger != -1){
    			return true;
    		}
    		else{
    			return false;
    		}
    	}
    	catch(SocketException e){
    		throw new TransportException("isLingerOn API:Network error has occured");
    	}
    }

    public String getLocalAddress()
    {
        InetAddress  addr = sock_.getLocalAddress();
        return addr.getHostAddress();

    }

    public String getRemoteAddress()
    {
        InetAddress  addr = sock_.getInetAddress();
        return addr.getHostAddress();

    }


    /**
     * sec is the linger time in seconds and applies only when on is true.
     */
    public void setLinger(boolean on, int sec) throws TransportException
    {
        try{
            sock_.setSoLinger(on, sec);
        }
        catch(SocketException e){
            throw new TransportException("setLinger API:Network error has occured");
        }
    }

    //NoDelay methods
    public boolean isTCPNoDelay() throws TransportException
    {
        try{
            return sock_.getTcpNoDelay();
        }
        catch(SocketException e){
            throw new TransportException("isTCPNoDelay API:Network error has occured");
        }
    }

    public void setTcpNoDelay(boolean on) throws TransportException
    {
        try{
            sock_.setTcpNoDelay(on);
        }
        catch(SocketException e){
            throw new TransportException("setTcpNoDelay API:Network error has occured");
        }
    }

    //Analogous to the no block option

    public boolean isTimeout() throws TransportException
    {
        try{
            // getSoTimeout returns 0 for no timeout, so any other value counts as a timeout being
            // set.
            int timeout = sock_.getSoTimeout();
            if(timeout != 0){
                return true;
            }
            else{
                return false;
            }
        }
        catch(SocketException e){
            throw new TransportException("isTimeout API:Network error has occured");
        }
    }

    /**
     * @param millisec the timeout in millisec
     * A value of zero means infinite timeout
     *
     */
    public void setTimeout(int millisec) throws TransportException
    {
        try{
            // With a nonzero timeout, a blocked read throws SocketTimeoutException. That is not a
            // SocketException, so read() reports it with code -1.
            sock_.setSoTimeout(millisec);
        }
        catch(SocketException e){
            throw new TransportException("setTimeout API:Network error has occured");
        }
    }
}
