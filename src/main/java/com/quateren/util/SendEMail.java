/*
 * Sends one plain-text mail through an authenticating SMTP server and reports the outcome in a
 * HashMap instead of throwing. In that map RESULT holds SUCCESS or FAILURE, ERROR holds a message,
 * and a failed send may add counts of invalid, valid-unsent and valid-sent addresses. Recipients
 * arrive as parallel vectors of addresses and display names for To, CC and BCC. send is
 * synchronized because it keeps the subject, text, addresses and result map in instance fields and
 * resets them at the start of each call. main is a command-line test that sends one message.
 */
package com.quateren.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SendEMail {

	private String host;
	/**
	 * Owned by the caller and changed by send, which writes mail.smtp.host and mail.smtp.auth into
	 * it; it also supplies the username and password properties read at connect time.
	 */
	private Properties props;
	private String msgText;
	private int ToVecUsersMailCount;
	private int ToVecUsersNameCount;
	private int CCVecUsersMailCount;
	private int CCVecUsersNameCount;
	private int BCCVecUsersMailCount;
	private int BCCUsersNameCount;
	private String msgSubject;
	private InternetAddress from;
	private InternetAddress[] toaddress;
	private InternetAddress[] ccaddress;
	private InternetAddress[] bccaddress;
	private HashMap hashMap;

	public SendEMail(String host, Properties props) {

		this.host = host;
		this.props = props;

	}

	public synchronized HashMap send(String fromUserMailId,
			String fromUserName, Vector ToVecUsersMail, Vector ToVecUsersName,
			Vector CCVecUsersMail, Vector CCVecUsersName,
			Vector BCCVecUsersMail, Vector BCCUsersName, String a_strSubject,
			String a_strContent) {

		// Null vectors count as empty lists.
		int ToVecUsersMailCount = 0;
		int ToVecUsersNameCount = 0;
		int CCVecUsersMailCount = 0;
		int CCVecUsersNameCount = 0;
		int BCCVecUsersMailCount = 0;
		int BCCUsersNameCount = 0;
		if (ToVecUsersMail != null) {
			ToVecUsersMailCount = ToVecUsersMail.size();
		}
		if (ToVecUsersName != null) {
			ToVecUsersNameCount = ToVecUsersName.size();
		}
		if (CCVecUsersMail != null) {
			CCVecUsersMailCount = CCVecUsersMail.size();
		}
		if (CCVecUsersName != null) {
			CCVecUsersNameCount = CCVecUsersName.size();
		}
		if (BCCVecUsersMail != null) {
			BCCVecUsersMailCount = BCCVecUsersMail.size();
		}
		if (BCCUsersName != null) {
			BCCUsersNameCount = BCCUsersName.size();
		}

		msgSubject = a_strSubject;
		msgText = a_strContent;
		from = null;
		toaddress = null;
		ccaddress = null;
		bccaddress = null;
		hashMap = new HashMap(2);
		boolean flag = true;

		try {
			// Both checks run, so when subject and body are both null, ERROR ends up holding the
			// body message; in that case nothing is sent and the map has no RESULT key.
			if (msgSubject == null) {
				flag = false;
				hashMap.put("ERROR", "Subject is Nulll");
			}
			if (msgText == null) {
				flag = false;
				hashMap.put("ERROR", "Body is Null");
			}
			if (flag) {
				// The two-argument InternetAddress constructor can throw
				// UnsupportedEncodingException, which is not a MessagingException and lands in the
				// general catch below.
				from = new InternetAddress(fromUserMailId, fromUserName);
				toaddress = new InternetAddress[ToVecUsersMailCount];
				ccaddress = new InternetAddress[CCVecUsersMailCount];
				bccaddress = new InternetAddress[BCCVecUsersMailCount];
				// Addresses and names pair by index, and the name list may be shorter. With
				// addresses [a, b, c] and names [A], a gets display name A while b and c go
				// without one; extra names are ignored.
				for (int count = 0; count < ToVecUsersMailCount; count++) {
					if (ToVecUsersNameCount <= count) {
						toaddress[count] = new InternetAddress((String) ToVecUsersMail.elementAt(count));

					} else {
						toaddress[count] = new InternetAddress((String) ToVecUsersMail.elementAt(count), (String) ToVecUsersName.elementAt(count));
					}
				}

				for (int count = 0; count < CCVecUsersMailCount; count++) {
					if (CCVecUsersNameCount <= count) {
						ccaddress[count] = new InternetAddress((String) CCVecUsersMail.elementAt(count));

					} else {
						ccaddress[count] = new InternetAddress((String) CCVecUsersMail.elementAt(count), (String) CCVecUsersName.elementAt(count));
					}
				}

				for (int count = 0; count < BCCVecUsersMailCount; count++) {
					if (BCCUsersNameCount <= count) {
						bccaddress[count] = new InternetAddress((String) BCCVecUsersMail.elementAt(count));

					} else {
						bccaddress[count] = new InternetAddress((String) BCCVecUsersMail.elementAt(count), (String) BCCUsersName.elementAt(count));
					}
				}
				// Written into the caller's Properties on every call, so the host given to the
				// constructor replaces any mail.smtp.host already set there.
				props.put("mail.smtp.host", host);
				props.put("mail.smtp.auth", "true");
				Message msg = null;
				// A new session on each call, so the given properties always apply.
				Session session = Session.getInstance(props, null);
				msg = new MimeMessage(session);
				msg.setFrom(from);
				msg.addRecipients(Message.RecipientType.TO, toaddress);
				msg.addRecipients(Message.RecipientType.CC, ccaddress);
				msg.addRecipients(Message.RecipientType.BCC, bccaddress);
				msg.setSubject(msgSubject);
				msg.setSentDate(new Date());
				msg.setText(msgText);

				if (msg != null) {
					Transport tr = session.getTransport("smtp");
					try {
						tr.connect(host, props.getProperty("username"), props
								.getProperty("password"));
						// saveChanges updates the message headers before sending, and
						// getAllRecipients gathers To, CC and BCC into one send.
						msg.saveChanges();
						tr.sendMessage(msg, msg.getAllRecipients());
					} finally {
						// The transport is closed whether or not sending threw; an exception from
						// close is handled by the same catch below.
						tr.close();
					}
				}
				// RESULT becomes SUCCESS only after sendMessage has returned.
				hashMap.put("RESULT", "SUCCESS");
			}
		} catch (MessagingException mex) {
			Exception ex = mex;
			hashMap.put("RESULT", "FAILURE");
			hashMap.put("ERROR", mex.getMessage());
			// Walks the exception chain through getNextException. Each SendFailedException in the
			// chain stores its address counts as decimal strings, so two invalid addresses give
			// INVALID_ADDRESS "2", and a later link overwrites counts stored by an earlier one.
			do {
				if (ex instanceof SendFailedException) {
					SendFailedException sfex = (SendFailedException) ex;

					Address[] invalid = sfex.getInvalidAddresses();
					String strErrmsg = "";

					if (invalid != null) {
						if (invalid != null) {
							for (int i = 0; i < invalid.length; i++) {
							}
							strErrmsg += invalid.length;
							hashMap.put("INVALID_ADDRESS", strErrmsg);
						}
					}
					Address[] validUnsent = sfex.getValidUnsentAddresses();
					if (validUnsent != null) {
						strErrmsg = "";
						if (validUnsent != null) {
							for (int i = 0; i < validUnsent.length; i++) {
							}
							strErrmsg += validUnsent.length;
							hashMap.put("VALID_UNSENT", strErrmsg);
						}
					}
					Address[] validSent = sfex.getValidSentAddresses();
					if (validSent != null) {
						strErrmsg = "";

						strErrmsg += validSent.length;
						hashMap.put("VALID_SENT", strErrmsg);

					}
				}
			} while (ex instanceof MessagingException
					&& (ex = ((MessagingException) ex).getNextException()) != null);
		}

		catch (Exception ex) {
			// Any other exception, such as a ClassCastException from a non-String vector element,
			// also yields FAILURE with its message.
			hashMap.put("RESULT", "FAILURE");
			hashMap.put("ERROR", ex.getMessage());
		}
		return hashMap;

	}

	/**
	 * Sends one test mail and prints the result map. Arguments: host port from to
	 */
	public static void main(String[] args) {
		// Arguments are the host, port, sender address and one recipient address, used as args[0]
		// to args[3].
		if (args.length < 4) {
			System.out.println("Usage: SendEMail <host> <port> <from> <to>");
			return;
		}
		Vector vecToUsersID = new Vector();
		Vector vecToUsersName = new Vector();
		vecToUsersID.add(args[3]);
		vecToUsersName.add("name");
		Vector vecToUsersIDCC = new Vector();
		Vector vecToUsersNameCC = new Vector();

		Vector vecToUsersIDBCC = new Vector();
		Vector vecToUsersNameBCC = new Vector();

		String strFromMailID = args[2];
		String strFromMailName = "";
		String strSubject = "This is a test mail";
		String strContent = "This is a test mail sent using Java Mail API. \n"
				+ "So please ignore it. \n" + "\n" + "-tester";

		Properties prop = new Properties();
		prop.put("username", "corpdomain\\username");
		prop.put("password", "password");
		// The port goes in as mail.smtp.port, while the host goes to the constructor, which send
		// then writes as mail.smtp.host.
		prop.put("mail.smtp.port", args[1]);

		SendEMail objSendEMail = new SendEMail(args[0], prop);

		System.out.println(objSendEMail.send(strFromMailID, strFromMailName,
				vecToUsersID, vecToUsersName, vecToUsersIDCC, vecToUsersNameCC,
				vecToUsersIDBCC, vecToUsersNameBCC, strSubject, strContent));

	}
}
