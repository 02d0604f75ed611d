/*
 * Callback interface that receives the socket whose validation failed.
 */
package com.quateren.pool;

import java.net.Socket;
import java.util.EventListener;

public interface SocketValidationFailureListener extends EventListener {
	public void socketValidationFailed(Socket sock);
}
