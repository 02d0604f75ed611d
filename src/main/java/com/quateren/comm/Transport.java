/*
 * Defines the network transport contract that TCPTransport implements: set up a link with connect,
 * or accept on a listening instance, then exchange raw bytes or framed QuaterenPackets and adjust
 * socket options. In TCPTransport, reads and writes throw until a socket exists.
 */
package com.quateren.comm;

/**
 *
 * Transport acts as an interface for all the network
 * communications classes.
*/

public interface Transport
{

    /** closes the socket connection */
    public void close() throws TransportException;

    /**
     * Returns how many bytes one read delivered, which can be fewer than the buffer holds, so
     * callers loop if they need it full.
     */
    public int read(byte[] buffer) throws TransportException;
    public QuaterenPacket read() throws TransportException;

    public void write(byte[] buffer, int length) throws TransportException;
    public void write(QuaterenPacket packet) throws TransportException;
    public void connect(String hostname, int port) throws TransportException;

	/**
	 * In TCPTransport a timeoutSec of zero or less falls back to the two-argument connect.
	 */
	public void connect(String hostname, int port, int timeoutSec) throws TransportException;
	
    public Transport accept() throws TransportException;

    public boolean isLingerOn() throws TransportException;
    public int getRemotePort();
    public int getLocalPort();
    public String getLocalAddress();
    public String getRemoteAddress();
    public void setLinger(boolean on, int sec) throws TransportException;
    public boolean isTCPNoDelay() throws TransportException;
    public void setTcpNoDelay(boolean on) throws TransportException;
    public boolean isTimeout() throws TransportException;
    public void setTimeout(int millisec) throws TransportException;
}
