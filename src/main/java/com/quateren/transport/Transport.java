package com.quateren.transport;

/**
 * All transport classes must implement the Transport interface to pass
 * messages to the protocol engine. The Transport interface defines methods
 * that allow the protocol engine to connect/accept and close sockets, as well
 * as read and write to them.
 */
public interface Transport
{
    /**
     * Reads data into a byte array.
     * @param buf byte array to which to write
     * @return number of bytes read
     * @throws TransportException 
     */
    public int read(byte [] buf) throws TransportException;
    
    /**
     * Reads and returns an QuaterenPacket object.
     * 
     * @return QuaterenPacket object read from the socket.
     * @throws TransportException 
     */
    public QuaterenPacket read() throws TransportException;
    
    /**
     * Writes the specified byte array in the array
     * to the socket.
     * 
     * @param buf Byte array to write to the socket.
     * @param len Length of byte array to write to the socket.
     * @throws TransportException If the socket cannot be written to.
     */
    public void write(byte [] buf, int len) throws TransportException;
    
    /**
     * Writes the QuaterenPacket object to the
     * socket as specified by the protocol engine.
     * 
     * @param quaterenPacket QuaterenPacket object to write to the socket.
     * @throws TransportException If the socket cannot be written to.
     */
    public void write(QuaterenPacket quaterenPacket) throws TransportException;
    
    /**
     * Connect to a given host and port.
     * 
     * @param hostname  the host to connect to
     * @param port  the port to connect to
     * @throws TransportException
     */
    public void connect(String hostname, int port) throws TransportException;
    
    /**
     * Connect to a given host and port, with a connection timeout.
     * 
     * @param hostname  the host to connect to
     * @param port  the port to connect to
     * @param timeoutSec    connection timeout, in seconds. If 0 or less, no
     *                      timeout is applied.
     * @throws TransportException
     */
    public void connect(String hostname, int port, int timeoutSec) 
            throws TransportException;
    
    /**
     * Accept an incoming connection.
     * 
     * @return A new Transport object.
     * @throws TransportException If the connection cannot be accepted.
     */
    public Transport accept() throws TransportException;

    /** 
     * Checks if the specified socket connection is of type Linger on.
     * soLinger == -1 means linger is off.
     * 
     * @return whether the connection is "Linger On"
     * @throws TransportException
     */
    public boolean isLingerOn() throws TransportException; 
    
    /**
     * Returns the remote port referred by the transport.
     * 
     * @return Remote port referred to by the transport.
     */
    public int getRemotePort();
    
    /**
     * Returns the local port referred by the transport.
     * 
     * @return Local port referred to by the transport.
     */
    public int getLocalPort();

    /**
     * Returns the IP address of the local client represented by the Transport
     * 
     * @return IP address of the local client or 0.0.0.0
     */
    public String getLocalAddress();
    
    /**
     * Returns the IP address of the remote client represented by the Transport
     * 
     * @return IP address of the remote client or 0.0.0.0
     */
    public String getRemoteAddress();
    
    
    /**
     * Closes the Transport socket.
     * 
     * @throws TransportException If the socket connection cannot be closed
     */
    
    public void close() throws TransportException;
    
    /**
     * Makes a socket linger on or off.
     * 
     * @param on Boolean specifying whether to set linger on or off
     * @param sec When linger is enabled, the socket will linger for this
     *            many seconds
     * @throws TransportException
     */
    public void setLinger(boolean on, int sec) throws TransportException;
    
    /**
     * Get NODELAY status (the Nagle algorithm).
     * 
     * @return NODELAY status.
     * @throws TransportException
     */
    public boolean isTCPNoDelay() throws TransportException;
    
    /**
     * Enables/disables the Nagle Algorithm.
     * 
     * @param on Boolean specifying whether TCP NODELAY should be on or off
     * @throws TransportException
     */
    public void setTcpNoDelay(boolean on) throws TransportException;
    
    /**
     * Checks if the transport timeout is set.
     * 
     * @return Whether the transport timeout is set.
     * @throws TransportException
     */
    public boolean isTimeout() throws TransportException;
    
    /**
     * Set the socket time-out value.
     * 
     * @param millisec Time out period in milliseconds. Value of 0
     *                 indicates no timeout.
     * @throws TransportException
     */
    public void setTimeout(int millisec) throws TransportException;
}
