/*
 * Sends HTTP redirects, first storing or clearing a named message in the caller's existing
 * session. With the flag set, as the no-argument constructor does, absolute locations pass
 * unchanged and other locations go through the https rewrite; otherwise the location goes straight
 * to sendRedirect. Failures are logged rather than thrown.
 */
package com.quateren.util;

import com.quateren.logger.QuaterenLogger;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * a class that does redirects for you. Kind of low level.
 */
public class Redirector implements Serializable {
	boolean m_hackHTTPS;

	/**
	 * constructor.
	 */
	public Redirector() {
		m_hackHTTPS = true;
	}

	/**
	 * constructor.
	 */
	public Redirector(boolean hack) {
		m_hackHTTPS = hack;
	}

	/**
	 * performs a redirect by putting the msgName and msg into the session.
	 */
	public void redirect(HttpServletRequest req, HttpServletResponse res, String url, String msgName, String msg) {
		// getSession(false) never creates a session, so when none exists the message is dropped
		// and only the redirect happens.
		HttpSession session = req.getSession(false);

		if (session != null && msgName != null) {
			if (msg != null) {
				session.setAttribute(msgName, msg);
			} else {
				session.removeAttribute(msgName);
			}
		}

		if (m_hackHTTPS) {
			redirectHTTPS(req, res, url);
		} else {
			try {
				res.sendRedirect(url);
			} catch (IOException e) {
				QuaterenLogger.logException(e,"Error in redirect");
			}
		}
	}

	/**
	 * simple no params page redirect.
	 */
	public void redirect(HttpServletRequest req, HttpServletResponse res, String url) {
		redirect(req, res, url, null, null);
	}

	// Relative locations are resolved against the request and switched to https.
	private void redirectHTTPS(HttpServletRequest req, HttpServletResponse res, String location) {
		URL url = null;
		try {
			url = new URL(location);
			location = url.toString();
		} catch (MalformedURLException e1) {
			StringBuffer sb = new StringBuffer("http://");

			sb.append(req.getServerName());

			String reqURI = req.getRequestURI();
			if (reqURI != null) {
				int slash = reqURI.lastIndexOf('/');
				if (slash != -1) {
					sb.append(reqURI.substring(0, ++slash));
				}
			}

			String base = sb.toString();
			try {
				url = new URL(new URL(base), location);
			} catch (MalformedURLException e2) {
				QuaterenLogger.logException(e2,"Error in redirectHTTPS");
				// When the location cannot be resolved, no redirect is sent at all.
				return;
			}

			sb.setLength(0);
			sb.append(url.toString());
			sb.insert(4, 's');

			location = sb.toString();
		}

		try {
			res.sendRedirect(location);
		} catch (IOException e) {
			QuaterenLogger.logException(e,"Error in redirectHTTPS");
			return;
		}
	}

}
