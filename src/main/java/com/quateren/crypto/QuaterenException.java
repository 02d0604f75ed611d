package com.quateren.crypto;

/**
 * Represents exceptions thrown by the Quateren cryptographic subsystem.
 * This is the primary class representing exceptions
 * in Quateren classes.  The exception has an error code and an error
 * message corresponding to the code.  The error message can be
 * overridden by specifying another one to the constructor.
 */
public class QuaterenException extends Exception
{
  // Constants

	public static final int EARCOT_SUCCESS = 0;
	/** Requested key, certificate or attribute is not present */
	public static final int EARCOT_NOT_FOUND = 1;
	/** File not found */
	public static final int EARCOT_FILE_NOT_FOUND = 2;
	/** Certificate not found in Card */
	public static final int EARCOT_CERT_NOT_FOUND = 3;
	/** Could not extract Quateren public key from certificate */
	public static final int EARCOT_KEY_NOT_FOUND = 4;
	/** Unrecognized key type */
	public static final int EARCOT_BAD_KEYTYPE = 5;
	/** Unrecognized format */
	public static final int EARCOT_BAD_FORMAT = 6;
	/** Incorrect PIN */
	public static final int EARCOT_BAD_PIN = 7;
	/** Buffer too small for data requested */
	public static final int EARCOT_MORE_DATA = 8;
	/** Bad version number */
	public static final int EARCOT_BAD_VERSION = 9;
	/** Unrecognized algorithm or algorithm id */
	public static final int EARCOT_BAD_ALGORITHM = 10;
	/** Quateren challenge or cookie not in store */
	public static final int EARCOT_CHALLENGE_MISMATCH = 11;
	/** Certificate suspended at server */
	public static final int EARCOT_CERTIFICATE_SUSPENDED_AT_SERVER = 12;
	/** Certificate revoked at server */
	public static final int EARCOT_CERTIFICATE_REVOKED_AT_SERVER = 13;
	/** Certificate revoked by issuing authority */
	public static final int EARCOT_CERTIFICATE_REVOKED_IN_CRL = 14;
	/** Certificate expired or not yet valid */
	public static final int EARCOT_CERTIFICATE_EXPIRED = 15;
	/** No valid issuer certificate is available for this certificate */
	public static final int EARCOT_CERT_ISSUER_MISSING_OR_INVALID = 16;
	/** Signature on certificate is invalid */
	public static final int EARCOT_CERTIFICATE_SIGNATURE_INVALID = 17;
	/** Invalid certificate */
	public static final int EARCOT_BAD_CERTIFICATE = 18;
	/** Bad version of Quateren signed challenge */
	public static final int EARCOT_BAD_SIGNATURE_VERSION = 19;
	/** Invalid signature on Quateren challenge */
	public static final int EARCOT_BAD_SIGNATURE = 20;
	/** Certificate lacks Quateren Extension */
	public static final int EARCOT_NO_EXTENSION = 21;
	/** Parsing error */
	public static final int EARCOT_PARSING_ERROR = 22;
	/** Insufficient memory to complete operation */
	public static final int EARCOT_OUT_OF_MEMORY = 23;
	/** System error */
	public static final int EARCOT_SYSTEM_ERROR = 24;
	/** Error in random number generator--may need to initialize */
	public static final int EARCOT_RNG = 25;
	/** Function or method called is not implemented in this build */
	public static final int EARCOT_NOT_IMPLEMENTED = 26;
	/** File to be created already exists */
	public static final int EARCOT_FILE_EXISTS = 27;
	/** Bad data */
	public static final int EARCOT_BAD_DATA = 28;
	/** Missing data */
	public static final int EARCOT_NO_DATA = 29;
	/** Registry lookup failure */
	public static final int EARCOT_REG_LOOKUP_FAILURE = 30;
	/** Authentication server login not completed */
	public static final int EARCOT_SERVER_NOT_READY = 31;
	/** Bad message type or data type in server request packet */
	public static final int EARCOT_BAD_REQ_PACKET = 32;
	/** Failed to add a signer to PKCS#7 SignedData object */
	public static final int EARCOT_CANT_ADD_PKCS7_SIGNER = 33;
	/** PKCS#7 type was not "SignedData" */
	public static final int EARCOT_BAD_PKCS7_TYPE = 34;
	/** PKCS#7 did not contain a certificate for one of its SignerInfo's */
	public static final int EARCOT_PKCS7_SIGNER_CERT_NOT_FOUND = 35;
	/** client certificate found revoked in Temporary CRL */
	public static final int EARCOT_CERTIFICATE_REVOKED_IN_TEMPCRL = 36;
	/** Bad PKCS#12 password */
	public static final int EARCOT_BAD_PKCS12_PASSWORD = 37;
	/** Generic Quateren Card interface error */
	public static final int EARCOT_FAILURE = 38;
	/** No current CRL */
	public static final int EARCOT_NO_CURRENT_CRL = 39;
	/** No broadcast server */
	public static final int EARCOT_NO_BROADCAST_SERVER = 40;
	/** Database Error */
	public static final int EARCOT_DB_ERROR = 41;
	/** Missing or invalid certificate request */
	public static final int EARCOT_BAD_CERT_REQ = 42;

	/** UserId was not specified, or invalid  */
	public static final int EARCOT_BAD_USERID = 43;

	/**
	 * Returns ASCII human readable error message corresponding to an
	 * error code.
	 */
	public static String getErrorMessage(int errorCode)
    {
	// Maps every code defined above to its text. A new code needs its own case here as well as its
	// constant, or it will report the default text.
	switch (errorCode) {
	    // Position does not matter in a Java switch: default still catches only codes with no
	    // case, such as negative values or anything above EARCOT_BAD_USERID.
	    default:
		return "Uncatalogued Error";
	    // Zero means success, so an exception built with this code carries the text "Success".
	    case EARCOT_SUCCESS:
		return "Success";
	    case EARCOT_NOT_FOUND:
		return "Requested key, certificate or attribute is not present";
	    case EARCOT_FILE_NOT_FOUND:
		return "File not found";
	    case EARCOT_CERT_NOT_FOUND:
		return "Quateren card does not contain a certificate";
	    case EARCOT_KEY_NOT_FOUND:
		return "Could not extract Quateren public key from certificate";
	    case EARCOT_BAD_KEYTYPE:
		return "Unrecognized key type";
	    case EARCOT_BAD_FORMAT:
		return "Unrecognized format";
	    case EARCOT_BAD_PIN:
		return "Incorrect PIN";
	    case EARCOT_MORE_DATA:
		return "Buffer too small for data requested";
	    case EARCOT_BAD_VERSION:
		return "Bad version number";
	    case EARCOT_BAD_ALGORITHM:
		return "Unrecognized algorithm or algorithm id";
	    case EARCOT_CHALLENGE_MISMATCH:
		return "Quateren challenge or cookie not in store";
	    case EARCOT_CERTIFICATE_SUSPENDED_AT_SERVER:
		return "Certificate suspended at server";
	    case EARCOT_CERTIFICATE_REVOKED_AT_SERVER:
		return "Certificate revoked at server";
	    case EARCOT_CERTIFICATE_REVOKED_IN_CRL:
		return "Certificate revoked by issuing authority";
	    case EARCOT_CERTIFICATE_EXPIRED:
		return "Certificate expired or not yet valid";
	    case EARCOT_CERT_ISSUER_MISSING_OR_INVALID:
		return "No valid issuer certificate is available for this certificate";
	    case EARCOT_CERTIFICATE_SIGNATURE_INVALID:
		return "Signature on certificate is invalid";
	    case EARCOT_BAD_CERTIFICATE:
		return "Invalid certificate";
	    case EARCOT_BAD_SIGNATURE_VERSION:
		return "Bad version of Quateren signed challenge";
	    case EARCOT_BAD_SIGNATURE:
		return "Invalid signature on Quateren challenge";
	    case EARCOT_NO_EXTENSION:
		return "Certificate lacks Quateren Extension";
	    case EARCOT_PARSING_ERROR:
		return "Parsing error";
	    case EARCOT_OUT_OF_MEMORY:
		return "Insufficient memory to complete operation";
	    case EARCOT_SYSTEM_ERROR:
		return "System error";
	    case EARCOT_RNG:
		return "Error in random number generator--may need to initialize";
	    case EARCOT_NOT_IMPLEMENTED:
		return "Function or method called is not implemented in this build";
	    case EARCOT_FILE_EXISTS:
		return "File to be created already exists";
	    case EARCOT_BAD_DATA:
		return "Bad data";
	    case EARCOT_NO_DATA:
		return "Missing data";
	    case EARCOT_REG_LOOKUP_FAILURE:
		return "Registry lookup failure";
	    case EARCOT_SERVER_NOT_READY:
		return "Authentication server login not completed";
	    case EARCOT_BAD_REQ_PACKET:
		return "Bad message type or data type in server request packet";
	    case EARCOT_CANT_ADD_PKCS7_SIGNER:
		return "Failed to add a signer to PKCS#7 SignedData object";
	    case EARCOT_BAD_PKCS7_TYPE:
		return "PKCS#7 type was not \"SignedData\"";
	    case EARCOT_PKCS7_SIGNER_CERT_NOT_FOUND:
		return "PKCS#7 did not contain a certificate for one of its SignerInfo's";
	    case EARCOT_CERTIFICATE_REVOKED_IN_TEMPCRL:
		return "client certificate found revoked in Temporary CRL";
	    case EARCOT_BAD_PKCS12_PASSWORD:
		return "Bad PKCS#12 password";
	    case EARCOT_FAILURE:
		return "Generic Quateren Card interface error";
	    case EARCOT_NO_CURRENT_CRL:
		return "No current CRL";
	    case EARCOT_NO_BROADCAST_SERVER:
		return "No broadcast server";
	    case EARCOT_DB_ERROR:
	    	return "Database connection failure";
	    case EARCOT_BAD_CERT_REQ:
	    	return "Bad certificate request";
	    case EARCOT_BAD_USERID:
	    	return "Bad user ID";
	}
    }

    /**
     * Assigned only by the constructors below and never changed afterwards. The code and the
     * message are independent, so callers that need to branch should test this value, not the
     * message text.
     */
    private int errorCode;

    /**
     * Create a new QuaterenException with a given error code and error message
     */
    public QuaterenException(int code, String msg)
      {
	// The caller's msg replaces the catalogue text entirely. Nothing checks that msg matches the
	// code, and nothing checks that the code is one of the constants above; any int is accepted
	// and kept as given.
	super(msg);
	errorCode = code;
    }

    /**
     * Create a new QuaterenException with a given error code. The error
     * message is the default message for this code.
     */
    public QuaterenException(int code)
	{
	// The message is looked up before the code is stored because super must come first. For
	// example, new QuaterenException(7) gives the message "Incorrect PIN" and getErrorCode() 7. new
	// QuaterenException(99) gives "Uncatalogued Error" but still keeps 99 as its code, so an unknown
	// code is never lost.
	super(getErrorMessage(code));
	errorCode = code;
    }

    /**
     * Get the code for this exception
     */
    public int getErrorCode()
    {
	// Returns exactly the code passed to the constructor, even when it has no catalogue entry.
	return errorCode;
    }
}
