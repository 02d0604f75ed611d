package com.quateren.transport;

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

public class TCPTransport implements Transport 
{
	// size of the QuaterenPacket header
    private static int HEADER_LENGTH = 16;
    
    // socket attribute	
	protected Socket sock_ = null;
    protected ServerSocket ssock_ = null;

    /**
     * Constructor
     */
	public TCPTransport()
	{
	}

    /**
     * Create a TCPTransport from an existing TCP socket.
     * 
     * @param s An existing socket.
     */
	public TCPTransport(Socket s)
	{
        sock_ = s;
	}

	/**
	 * Creates a TCPTransport listening on a local port.
	 * @param port local port on which to listen for connections.
     * @throws TransportException 
	 */
	public TCPTransport (int port) throws TransportException
	{
        try
        {
            ssock_ = new ServerSocket(port);
		}
        catch (IOException ie)
        {
            throw new TransportException("Unable to listen on that port", ie);
        }
	}

    /**
     * Accept an incoming connection.
     * 
     * @return A new Transport object.
     * @throws TransportException If the connection cannot be accepted.
     */
    public Transport accept() throws TransportException
    {
        try
        {
            return new TCPTransport(ssock_.accept());
        }
        catch (IOException ie)
        {
            throw new TransportException("Unable to accept connection", ie);
        }
    }
    
    /**
	 * Connects to a given host and port.
	 * @param hostname remote host to connect to
	 * @param port remote port to connect to
     * @throws TransportException 
	 */
	public void connect(String hostname, int port) throws TransportException
	{
        try {
            sock_ = new Socket(hostname,port);
        } catch(UnknownHostException she) {
            throw new TransportException("Host not found",she);
        } catch(IOException ioe) {
            throw new TransportException("Unable to open socket connection",ioe);
        }
	}
    
    public void connect(String hostname, int port, int timeoutSec)
            throws TransportException
    {
        if (timeoutSec <= 0)
        {
            connect(hostname, port);
            return;
        }
        
        ConnectThread connThread = new ConnectThread(this, hostname, port);
        connThread.start();
        boolean interrupted = false;
        
        try
        {
            connThread.join(timeoutSec * 1000);
        }
        catch (InterruptedException ie)
        {
            interrupted = true;
            Thread.currentThread().interrupt();
        }
        
        synchronized (connThread)
        {
            if (!connThread.returned_)
            {
                // our connection in the thread might succeed later, make
                // sure the socket is closed (the thread closes it then)
                connThread.abandoned_ = true;
                connThread.interrupt();
                close();

                throw new TransportException("connection to " + hostname + ":"
                        + port + (interrupted ? " interrupted" : " timed out"));
            }
        }
        
        if (connThread.connectExcp_ != null)
            throw connThread.connectExcp_;
    }

    /**
     * Closes the Transport socket.
     * 
     * @throws TransportException If the socket cannot be closed.
     */
	public void close() throws TransportException
	{
        try
        {
            if (sock_ != null)
            {
                sock_.close();
                sock_ = null;
            }
            
            if (ssock_ != null)
            {
                ssock_.close();
                ssock_ = null;
            }
                
        }
        catch (IOException ie)
        {
            throw new TransportException("Unable to close socket connection",ie);
        }
	}

    /**
     * Reads data into the given byte array.
     * 
     * @return Number of bytes read, or -1 at end of stream.
     * @throws TransportException
     */
	public int read(byte[] buffer) throws TransportException
	{
        if (sock_ == null)
        	throw new TransportException("read called on null socket");
            
		try
        {
			return sock_.getInputStream().read(buffer);
		}
        catch(IOException ie)
        {
			throw new TransportException("Network error has occured",ie);
		}
	}
	
    /**
     * Reads and returns an QuaterenPacket object.
     * 
     * @return QuaterenPacket object read from the socket.
     * @throws TransportException 
     */
	public QuaterenPacket read() throws TransportException
	{
        if (sock_ == null)
        	throw new TransportException("read called on null socket");
            
        try
        {
            byte []  header = new byte [HEADER_LENGTH];
            
            /*
            	Read the packet header
            */
            InputStream istream = sock_.getInputStream();
            int remLen = HEADER_LENGTH, readLen;
            while(remLen > 0)
            {
                readLen = istream.read(header, (HEADER_LENGTH - remLen), remLen);
                
                if (readLen == -1) 
					throw new TransportException("Unable to read from socket. Connection closed");

                remLen -= readLen;
            }
            
            int mtype = header [0] & 0xff;
            int dtype = header [1] & 0xff;
			
			// Most Sig. Byte (MSB) is sign und. Hence if its 1 -ve, hence & with 0xff.
			// without & i would become -ve .. & with 0xff will make it 0-255		
            byte   [] reserved = new byte [6];
            System.arraycopy (header, 2, reserved, 0, 6); 
            int sessionid        = Bytes.toInt (header, 8); 
            int paylen		     = Bytes.toInt (header, 12);

            if (paylen < 0)
                throw new TransportException("Invalid payload length in packet header");

            int chunkLen = Math.min(paylen, 8192);
            ByteArrayOutputStream payload = new ByteArrayOutputStream(chunkLen);
            byte [] chunk = new byte[chunkLen];

            /*
            	Read in the data
            */
            while(paylen > 0)
            {
                int r = 0;
                if ( (r = istream.read ( chunk, 0, Math.min(chunk.length, paylen) )) < 0 )
                {
                    throw new TransportException("Unable to read from socket. Connection closed");
                }
                payload.write(chunk, 0, r);
                paylen -= r;
            }
            byte [] data = payload.toByteArray();
            QuaterenPacket obj = new QuaterenPacket (mtype,dtype,sessionid,data);
            return obj;
        }
        catch (SocketException se)
        {
            throw new TransportException(-2,
                "Network error - socket exception: ",se);
        }
        catch (OptionalDataException ode)
        {
            throw new TransportException("Network error - OptionalData exception: ",ode);
        }
        catch (IOException ie)
        {
            throw new TransportException("Network error - I/O exception",ie);
        }
	}

    /**
     * Writes the specified byte array in the array
     * to the transport.
     * 
     * @param buffer Byte array to write to the transport.
     * @param length Length of byte array to write to the transport.
     * @throws TransportException If the transport cannot be written to.
     */
	public void write(byte[] buffer, int length)
	throws TransportException
	{
        if (sock_ == null)
        	throw new TransportException("write called on null socket");
		try
        {
            OutputStream ostream = sock_.getOutputStream();
        	ostream.write(buffer,0,length);
        }
        catch (IOException ie)
        {
            throw new TransportException("Network error has occured",ie);
        }
	}

    /**
     * Writes the QuaterenPacket object to the
     * transport as specified by the protocol engine.
     * 
     * @param obj QuaterenPacket object to write to the transport.
     * @throws TransportException If the transport cannot be written to.
     */
	public void write(QuaterenPacket obj) throws TransportException
	{
        if (sock_ == null)
        	throw new TransportException("write called on null socket");
            
        try 
        {
            int packetSize = obj.size();

            ByteArrayOutputStream bArray = 
                new ByteArrayOutputStream(packetSize);
            
            // Now write through a message by message basis!
            bArray.write((byte)obj.msgtype);
            bArray.write((byte)obj.datatype);
            bArray.write(obj.reserved,0,6);
            bArray.write(Bytes.toBytes(obj.session_id));
            bArray.write(Bytes.toBytes(obj.getPayloadSize()));

            byte[][] data = obj.getPayloadByteArr();
            for(int i = 0;i < data.length;i++)
            {
				if (data [i] != null)
					bArray.write(data[i],0,data[i].length);
            }
			byte[] buffer = bArray.toByteArray();
            write (buffer,buffer.length);
        }
        catch (IOException ie)
        {
            throw new TransportException("Network error has occured",ie);
        }
	}
    
    /**
     * Returns the remote port of the Transport.
     * 
     * @return Remote port of the transport.
     */
    public int getRemotePort()
    {
        return sock_.getPort();
    }
    
    /**
     * Returns the local port of the transport.
     * 
     * @return Local port of the transport.
     */
    public int getLocalPort()
    {
        return sock_.getLocalPort();
    }
    
    /**
     * Returns the IP address of the local transport.
     * 
     * @return IP address or 0.0.0.0 of the local transport.
     */
    public String getLocalAddress()
    {
		InetAddress addr = sock_.getLocalAddress();
        return addr.getHostAddress();
    }
    
    /**
     * Returns the IP address of the remote transport.
     * 
     * @return IP address or 0.0.0.0 of the remote transport.
     */
    public String getRemoteAddress()
    {
		InetAddress addr = sock_.getInetAddress();
        
		return addr.getHostAddress();
    }
    
    /** 
     * Checks if the specified transport refers to
     * a "Linger On" socket.
     * 
     * @return whether the connection is "Linger On"
     * @throws TransportException
     */
    public boolean isLingerOn() throws TransportException
    {
        try
        {
            int linger = sock_.getSoLinger();
            if(linger != -1)
                return true;

            return false;
        }
        catch(SocketException se)
        {
            throw new TransportException("isLingerOn API:Network error has occured",se);
        } 
    }
    
    /**
     * Makes a socket linger on/off.
     * 
     * @param on To set the socket linger on or off.
     * @param sec To set the linger on for specified amount of seconds (only
     *            used if on is true)
     * @throws TransportException 
     */
    public void setLinger(boolean on, int sec) throws TransportException
    {
        try
        {
            sock_.setSoLinger(on, sec);
        }
        catch(SocketException se)
        {
            throw new TransportException("setLinger API:Network error has occured",se);
        }
    }
    
    /**
     * Checks if TCP NODELAY is set.
     * 
     * @return Whether TCP NODELAY is set.
     * @throws TransportException
     */
    public boolean isTCPNoDelay() throws TransportException
    {
        boolean req=false;
        try
        {            
            req = sock_.getTcpNoDelay();
        }
        catch(SocketException se)
        {
            throw new TransportException("isTCPNoDelay API:Network error has occured",se);
        }   
        return req;     
    }

    /**
     * Sets the Nagle's Algorithm off.
     * If set to ON then all write operations
     * would happen immediately.
     * 
     * @param on true / false to set the algorithm on / off.
     * @throws TransportException 
     */
    public void setTcpNoDelay(boolean on) throws TransportException
    {
        try
        {
            sock_.setTcpNoDelay(on);
        }
        catch(SocketException se)
        {
            throw new TransportException("setTcpNoDelay API:Network error has occured",se);
        }
    }
    
    /**
     * Checks if the transport timeout is set.
     * 
     * @return Whether the transport timeout is set.
     * @throws TransportException
     */
    public boolean isTimeout() throws TransportException
    {
        try
        {
            if(sock_.getSoTimeout() != 0) 
                return true;
              
            return false;  
        }
        catch(SocketException se)
        {
            throw new TransportException("isTimeout API:Network error has occured",se);
        }
    }

    /**
     * Sets the socket timeout.
     * 
     * @param millisec Time out period in milliseconds.
     *            Value of 0 indicates no timeout.
     * @throws TransportException 
     */
    public void setTimeout(int millisec) throws TransportException
    {
        try
        {
			sock_.setSoTimeout(millisec); 
		}
        catch(SocketException se)
        {
            throw new TransportException("setTimeout API:Network error has occured",se);
        }
    }

    /**
     * Class that implements the thread used for timeout in connect().
     */
    protected class ConnectThread extends Thread
    {
        private Transport tpt_;
        private String host_;
        private int port_;
        
        public boolean returned_ = false;
        public TransportException connectExcp_ = null;
        private boolean abandoned_ = false;
        
        public ConnectThread(Transport tpt, String host, int port)
        {
            tpt_ = tpt;
            host_ = host;
            port_ = port;
        }
        
        public void run()
        {
            try
            {
                tpt_.connect(host_, port_);
            }
            catch (TransportException tp)
            {
                connectExcp_ = tp;
            }
            
            synchronized (this)
            {
                returned_ = true;
                if (abandoned_)
                {
                    try
                    {
                        tpt_.close();
                    }
                    catch (TransportException tp)
                    {
                    }
                }
            }
        }
    }
}
