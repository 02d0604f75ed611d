/*
 * Defines a checked exception that carries one of three kinds of error detail: a string code with
 * a message, the vendor code of a wrapped SQLException, or an integer status from the EARCOT table
 * stored as a decimal string code. Callers pick the kind by constructor, and the accessors then
 * read back errCode, args, the SQL code and the message. The static getErrorMessage(int) supplies
 * the text for the one-argument int constructor. toString picks its format from whether a nonzero
 * SQL code was stored. Most of the body is tables of codes that callers pass in or compare against
 * getErrorCode().
 */
package com.quateren.util;

import java.sql.SQLException;

public class QuaterenException extends Exception {
	/**
	 * Null unless a String-code or int constructor sets it; int codes are stored as decimal text
	 * such as "7", so a caller may see either the "E"-prefixed strings below or bare digits.
	 */
	private String errCode = null;
	/**
	 * Only the three-argument int constructor and setArgs assign this; every other path leaves it
	 * null, so readers of getArgs must allow null.
	 */
	private Object [] args = null; 
	/**
	 * Stays 0 except in the SQLException constructor; toString tests this value, not
	 * isSQLException, so a wrapped SQLException whose vendor code is 0 still prints in the
	 * errCode/message form.
	 */
	private int sqlErrorCode = 0;
	/**
	 * Set true only by the SQLException constructor, whether or not the vendor code is nonzero.
	 */
	private boolean isSQLException = false;

     // following are the error codes
     public static final String  AE_INVALID_PRIVILEGE = "E2001";
     /**
      * Shares the value E7601 with AE_RESULT_SET_EMPTY further down, so a comparison against
      * getErrorCode() cannot tell those two apart.
      */
     public static final String  AE_NO_ROWS_FOUND	= "E7601";   
     public static final String  AE_GENERAL_ERROR = "E8341";

    //Login, Enrollment screens
    public static final String AE_DATABASE_DOWN	= "E7000";
    /**
     * These String codes are not read anywhere in this class; they matter only as values passed to
     * the String-code constructors and compared with getErrorCode(), and no message text is
     * attached to them here.
     */
    public static final String AE_SESSION_TIMEOUT	= "E7001";

    //Reg templets
    public static final String AE_INVAILD_VISA_CARD	= "E8337";
    public static final String AE_INVALID_EXPDATE	= "E7004";
    public static final String AE_EXPDATE_MISSING	= "E7005";
    public static final String AE_INVALID_BIRTHDATE	= "E7006";
    public static final String AE_INCORRECT_BIRTHDATE	= "E7008";
    public static final String AE_INVALID_REQ_FIELDS	= "E7009";
    public static final String AE_MISSING_FIELDS	= "E7010";
    public static final String AE_INVALID_FIELDS	= "E7011";
    public static final String AE_CARD_NOT_ELIGIBLE	= "E8338";
    public static final String AE_SERVICE_UNAVAILABLE	= "E7014";
    public static final String AE_CARD_NOT_CONFIRMED	= "E7015";
    public static final String AE_ADDRESS_NOT_CONFIRMED	= "E7016";
    public static final String AE_CODE_NOT_CONFIRMED	= "E7017";
    public static final String AE_ANSWERS_NOT_COMPLETE	= "E7018";
    public static final String AE_IPGS_FALURE	= "E7019";
    public static final String AE_IPGS_NOT_CONFIRMED	= "E7020";
    public static final String AE_PWDS_NOT_MATCHED	= "E7021";
    public static final String AE_INCOMPLETE_HINT	= "E7022";
    public static final String AE_HINT_NOT_FOUND	= "E7023";
    public static final String AE_RES_NOT_FOUND	= "E7024";
    public static final String AE_RES_CONTAINS_PWD	= "E7025";
    public static final String AE_REQ_FIELDS_MISSING	= "E7026";
    public static final String AE_INCORRECT_CARD_INFO	= "E7027";
    public static final String AE_PWD_EXPIRED	= "E7028";
    public static final String AE_RES_NOT_MATCHED	= "E7029";
    public static final String AE_SUSPENDED_PRIV	= "E7030";
    public static final String AE_PWD_NOT_IN_DATABASE	= "E7031";
    public static final String AE_RES_CONTAINS_HINT	= "E7032";
    public static final String AE_EMPTY_CARDNUMBER	= "E7033";
    public static final String AE_INVALID_CARDNUMBER	= "E7034";

    //CUP Admin web application
    public static final String AE_NO_EMAIL	= "E7100";
    public static final String AE_INVALID_EMAIL	= "E7101";
    public static final String AE_NO_PWD	= "E7102";
    public static final String AE_PWD_TOBE_VERIFIED	= "E7103";
    public static final String AE_INVALID_PWD_LENGTH	= "E7104";
    public static final String AE_PWD_NOT_VERIFIED	= "E7105";
    public static final String AE_NO_HINT_FOR_UPDATE	= "E7106";
    public static final String AE_NO_RES	= "E7107";
    public static final String AE_INVALID_PWD	= "E7108";
    public static final String AE_NO_PAM	= "E7126";
    public static final String AE_NO_NAME	= "E7110";
    public static final String AE_NO_CARDNUMBER	= "E7111";
    public static final String AE_INVALID_CARDNUMBER_LENGTH	= "E7112";
    public static final String AE_DATABASE_NOT_AVAILABLE	= "E7113";
    public static final String AE_INCORRECT_LOGIN	= "E7114";
    public static final String AE_CARD_NOT_ENROLLED	= "E7115";
    public static final String AE_INCORRECT_PWD	= "E7116";
    public static final String AE_UPDINFO_RES_CONTAINS_PWD	= "E7117";
    public static final String AE_UPDINFO_RES_CONTAINS_HINT	= "E7118";
    public static final String AE_UPDATE_PROFILE_FAILED	= "E7119";
    public static final String AE_UPDINFO_SUCCESS	= "E7120";
    public static final String AE_DEACTIVATE_FAILED	= "E7121";
    public static final String AE_SERVICE_CANCELLED	= "E8339";
    public static final String AE_VERIFY_PWD_FAILED	= "E7123";
    public static final String AE_NO_CHANGE	= "E7124";
    public static final String AE_UPDINFO_DATABASE_DOWN	= "E7125";

// web admin
    public static final String AE_WEBADMIN_NO_PWD1	= "E7200";
    public static final String AE_WEBADMIN_INVALID_PWD1	= "E7201";
    public static final String AE_WEBADMIN_NO_LOGIN	= "E7202";
    public static final String AE_WEBADMIN_NO_PWD2	= "E7203";
    public static final String AE_WEBADMIN_INCORRECT_PWD_LENGTH	= "E7204";
    public static final String AE_WEBADMIN_USER_ADDED	= "E7205";
    public static final String AE_WEBADMIN_USER_ALREADY_EXISTS	= "E7206";
    public static final String AE_WEBADMIN_USER_DELETED	= "E7207";
    public static final String AE_WEBADMIN_NO_ADMINUSER	= "E7208";
    public static final String AE_WEBADMIN_LOGIN_REQUIRED	= "E7209";
    public static final String AE_WEBADMIN_INVALID_LOGIN	= "E7210";
    public static final String AE_WEBADMIN_PWD_REQUIRED	= "E7211";
    public static final String AE_WEBADMIN_INVALID_PWD2	= "E7212";
    public static final String AE_WEBADMIN_NO_DATE	= "E7213";
    public static final String AE_WEBADMIN_INVALID_DATE	= "E7214";
    public static final String AE_WEBADMIN_NO_ENROLLMENT	= "E7215";
    public static final String AE_WEBADMIN_INVALID_DAYS	= "E7216";
    public static final String AE_NO_ENROLLMENT_FAILURE	= "E7217";
    public static final String AE_NO_ENROLLMENT_SUCCESS	= "E7218";
    public static final String AE_WEBADMIN_NO_CARDNUMBER	= "E7219";
    public static final String AE_WEBADMIN_NO_STATUS	= "E7220";
    public static final String AE_WEBADMIN_NO_CARDS_EXPIRING	= "E7221";
    public static final String AE_WEBADMIN_ENTER_CARDNUMBER	= "E7222";
    public static final String AE_WEBADMIN_NO_CARDHOLDER	= "E7223";
    public static final String AE_WEBADMIN_NO_EMAIL	= "E7224";
    public static final String AE_WEBADMIN_ENTER_PWD	= "E7225";
    public static final String AE_WEBADMIN_INVALID_PWD_LENGTH	= "E7226";
    public static final String AE_CARDHOLDER_DEACTIVATED	= "E7227";
    public static final String AE_NO_ENROLLED_CARDHOLDER	= "E7228";
    public static final String AE_WEBADMIN_CARDHOLDER_ADDED	= "E7229";
    public static final String AE_WEBADMIN_CHOOSE_FOR_DEACTIVATING	= "E7230";
    public static final String AE_WEBADMIN_NO_MORE_EXPIRY = "E7231";
    public static final String AE_WEBADMIN_NEEDTO_LOGIN = "E7232";
    public static final String AE_WEBADMIN_INVALID_CARDNUMBER = "E7233";
    public static final String AE_WEBADMIN_INVALID_EXPIRY_DATE = "E7234";
    public static final String AE_WEBADMIN_CARD_EXPIRED = "E7235";
    public static final String AE_WEBADMIN_CARD_NOTIN_RANGE = "E7236";
    public static final String AE_WEBADMIN_ALREADY_EXISTS = "E7237";
    public static final String AE_WEBADMIN_INVALID_CHAR = "E7238";
    public static final String AE_WEBADMIN_NOT_ENROLLED = "E7239";
    public static final String AE_WEBADMIN_DATABASE_DOWN = "E7240";
    public static final String AE_WEBADMIN_INCORRECT_LOGIN = "E7241";
    public static final String AE_WEBADMIN_PWD_NOT_MATCHING = "E7242";
    public static final String AE_WEBADMIN_CREATED_TEMPPWD = "E7243";
    public static final String AE_NO_DEACT_IN_RANGE = "E7244";
    public static final String AE_NO_MANUALREG_IN_RANGE = "E7245";
    public static final String AE_NO_FAILED_TRANS_IN_RANGE = "E7246";
    public static final String AE_NO_DEACT_FOR_CARD = "E7247";
    public static final String AE_NO_MANUALREG_FOR_CARD = "E7248";
    public static final String AE_NO_FAILED_TRANS_FOR_CARD = "E7249";
    public static final String AE_INVALID_FAILURE_COUNT	= "E7250";
    public static final String AE_NO_MATCH_FOR_FAILED_TRANS	= "E7251";
    public static final String AE_INVALID_DATE_RANGE	= "E7252";
    public static final String AE_INVALID_DATE	= "E7253";
    public static final String AE_NO_DATA_FOUND	= "E7254";
    public static final String AE_NO_SUCCESS_IN_RANGE = "E7258";
    public static final String AE_NO_FAILURES_IN_RANGE = "E7259";
    public static final String AE_NO_ENROLLMENT_IN_RANGE = "E7260";
    public static final String AE_NO_SIMULTANEOUS_ACCESS = "E7261";

    //Forgot ISSANS Page questions
    public static final String AE_ISSANS_DATABASE_ERROR	= "E7300";
    public static final String AE_ISSANS_INVALID_CARDNUMBER	= "E7301";
    public static final String AE_ISSANS_NO_DATA	= "E7302";
    public static final String AE_ISSANS_NO_QUESTION	= "E7303";
    public static final String AE_ISSANS_NO_CARDNUMBER	= "E7304";
    public static final String AE_ISSANS_INVALID_LENGTH	= "E7305";
    public static final String AE_ISSANS_NO_ANSWER	= "E7306";
    public static final String AE_ISSANS_UPDATED	= "E7307";
    public static final String AE_ISSANS_INVALID_PWD	= "E7308";

    // Password change application
    public static final String AE_NO_ACT_LOG	= "E7400";
    public static final String AE_NO_REP_LOG	= "E7401";
    public static final String AE_DIFF_PWD	= "E7402";
    public static final String AE_PWD_CHANGED	= "E7403";
    public static final String AE_INCORRECT_OLD_PWD	= "E7404";
    public static final String AE_NO_OLD_PWD	= "E7405";
    public static final String AE_NO_NEW_PWD	= "E7406";
    public static final String AE_CONFIRM_NEW_PWD	= "E7407";

    // CUP Report Application
    public static final String AE_REP_EXPIRED	= "E7510";
    public static final String AE_SUBMIT_QUERY	= "E7511";
    public static final String AE_CHOOSE_REPORT	= "E7512";

    // Update profile & Change preferences Application
    public static final String AE_PROFILE_UPDATED	= "E7520";
    public static final String AE_NO_PRIVILEDGE		= "E7521";
    public static final String AE_NO_START_DATE	= "E7522";
    public static final String AE_PREFERENCES_UPDATED	= "E7523";
    public static final String AE_NO_SUCC_TRANS_IN_RANGE = "E7530";
    public static final String AE_NO_SUCC_TRANS_FOR_CARD = "E7531";
    public static final String AE_DIFF_LANG	= "E7535";
    public static final String AE_CARD_ALREADY_REGISTERED	= "E7536";

//     Error messages from Dstamp
    public static final String AE_REFINE_SEARCH			= "E7540";
    public static final String AE_INCORRECT_EXPIRY_DATE = "E7542";

//   Error Messages for UpdateProfile and Forgotpwd
    public static final String AE_CUS_UPDATED			= "E7550";
    public static final String AE_NO_VERIFICATION_CODE	= "E7551";
    public static final String AE_NO_ADDRESS			= "E7552";
    public static final String AE_NO_ZIP				= "E7553";

    //  Admin app error msgs
    public static final String AE_NO_USERAGENT				= "E7560";
    public static final String AE_USERAGENT_ALREADY_EXISTS	= "E7561";
    public static final String AE_HTTPUAID_ALREADY_EXISTS 	= "E7562";
    public static final String AE_USERAGENT_ADDED 			= "E7563";
    public static final String AE_NO_FOLDERNAME				= "E7570";
    public static final String AE_FOLDERNAME_ALREADY_EXISTS	= "E7571";
    public static final String AE_FOLDERID_ALREADY_EXISTS	= "E7572";
    public static final String AE_FOLDER_ADDED 				= "E7573";

    public static final String AE_ADDDEVICE_NO_BANK			= "E7580";
    public static final String AE_ADDDEVICE_NO_USERAGENT 	= "E7581";
    public static final String AE_ADDDEVICE_NO_ACCEPT		= "E7582";
    public static final String AE_ADDDEVICE_NO_DEVCATEGORY	= "E7583";
    public static final String AE_ADDDEVICE_NO_LOCALE		= "E7584";
    public static final String AE_ADDDEVICE_NO_ACSURL 		= "E7585";
    public static final String AE_DEVICE_ALREADY_EXISTS		= "E7586";
    public static final String AE_DEVICE_ADDED				= "E7587";

    public static final String AE_CONFIG_ALREADY_EXISTS 		= "E8317";
    public static final String AE_ISSUERCALLOUTCONFIG_ALREADY_EXISTS = "E8326";
    public static final String AE_ISSUER_DIRECTORY_ALREADY_EXISTS 	 = "E8332";
    public static final String AE_ADMINFORBANK_ALREADY_EXISTS 	     = "E8104";

    public static final String AE_SCRAMBLE_ERROR 		= "E9001";

//  Error msg for Resultsetmanager

    public static final String AE_RESULT_SET_EMPTY		= "E7601";

//   CUP Admin Tool
    public static final String AE_WEBADMIN_ADMIN_ALREADY_EXISTS		= "E8340";

/* Quateren auth errors */
public static final int EARCOT_SUCCESS                                   = 0;
/**
 * These int codes are turned into text only by the static getErrorMessage(int). A new code needs a
 * case there, or it reads "Uncatalogued Error".
 */
public static final int EARCOT_NOT_FOUND                                 = 1;
public static final int EARCOT_FILE_NOT_FOUND                            = 2;
public static final int EARCOT_CERT_NOT_FOUND                            = 3;
public static final int EARCOT_KEY_NOT_FOUND                             = 4;
public static final int EARCOT_BAD_KEYTYPE                               = 5;
public static final int EARCOT_BAD_FORMAT                                = 6;
public static final int EARCOT_BAD_PIN                                   = 7;
public static final int EARCOT_MORE_DATA                                 = 8;
public static final int EARCOT_BAD_VERSION                               = 9;
public static final int EARCOT_BAD_ALGORITHM                             = 10;
public static final int EARCOT_CHALLENGE_MISMATCH                        = 11;
public static final int EARCOT_CERTIFICATE_SUSPENDED_AT_SERVER 	 = 12;
public static final int EARCOT_CERTIFICATE_REVOKED_AT_SERVER 	 = 13;
public static final int EARCOT_CERTIFICATE_REVOKED_IN_CRL 	 = 14;
public static final int EARCOT_CERTIFICATE_EXPIRED 		 = 15;
public static final int EARCOT_CERT_ISSUER_MISSING_OR_INVALID  = 16;
public static final int EARCOT_CERTIFICATE_SIGNATURE_INVALID 	 = 17;
public static final int EARCOT_BAD_CERTIFICATE 		 = 18;
public static final int EARCOT_BAD_SIGNATURE_VERSION 		 = 19;
public static final int EARCOT_BAD_SIGNATURE 		 = 20;
public static final int EARCOT_NO_EXTENSION 		 = 21;
public static final int EARCOT_PARSING_ERROR 		 = 22;
public static final int EARCOT_OUT_OF_MEMORY 		 = 23;
public static final int EARCOT_SYSTEM_ERROR 		 = 24;
public static final int EARCOT_RNG                                       = 25;
public static final int EARCOT_NOT_IMPLEMENTED                           = 26;
public static final int EARCOT_FILE_EXISTS                               = 27;
public static final int EARCOT_BAD_DATA                               = 28;
public static final int EARCOT_NO_DATA                               = 29;
public static final int EARCOT_REG_LOOKUP_FAILURE                        = 30;
public static final int EARCOT_SERVER_NOT_READY                         = 31;
public static final int EARCOT_BAD_REQ_PACKET                                                  = 32;
public static final int EARCOT_CANT_ADD_PKCS7_SIGNER                    = 33;
public static final int EARCOT_BAD_PKCS7_TYPE                           = 34;
public static final int EARCOT_PKCS7_SIGNER_CERT_NOT_FOUND              = 35;
public static final int EARCOT_CERTIFICATE_REVOKED_IN_TEMPCRL 	 = 36;
public static final int EARCOT_BAD_PKCS12_PASSWORD  = 37;
public static final int EARCOT_FAILURE                                    = 38;
public static final int EARCOT_NO_CURRENT_CRL                     = 39;
public static final int EARCOT_NO_BROADCAST_SERVER                = 40;
public static final int EARCOT_DB_ERROR 			 = 41;
public static final int EARCOT_BAD_CERT_REQ                       = 42;
/**
 * Highest catalogued code. Each of these values is also a case label in getErrorMessage(int), so
 * reusing a number already taken from 0 to 43 would not compile there as a second label.
 */
public static final int EARCOT_BAD_USERID                       = 43;
    /**
     * Pairs a String code with its message; getErrorMessage() and getMessage() both return errMsg,
     * and toString prints both because sqlErrorCode stays 0, e.g. ("E7000", "db down") gives
     * "errCode:E7000::message:db down".
     */
    public QuaterenException(String errCode, String errMsg)
    {

        super(errMsg);
        this.errCode = errCode;
        
    }

    /**
     * Used when only a code matters; the message is fixed text, so getErrorMessage() never returns
     * null on this path.
     */
    public QuaterenException(String errCode)
    {

        // This text is also what getErrorMessage() and toString report, so callers can tell it
        // from a real message only by comparing the string.
        super("No message available here");
        this.errCode = errCode;

    }
    
    /**
     * Keeps only the vendor code of sqle; the message, cause and errCode are all left null. With
     * QuaterenConstants.ORA_TAB_NOT_FOUND (942), toString gives "sqlErrorCode:942::".
     */
    public QuaterenException(SQLException sqle){
        // Throws NullPointerException if sqle is null, before any field is set.
        this.sqlErrorCode = sqle.getErrorCode();
        // The flag is set even when the vendor code read above is 0, which is the case where
        // toString falls back to the errCode form.
        isSQLException = true;
    }
    
    /**
     * errCode stays null; the message comes from Throwable(Throwable), which uses t.toString()
     * when t is non-null, so toString shows "errCode:null" followed by that text.
     */
    public QuaterenException(Throwable t){
            super(t);
    }

    /**
     * errCode stays null here. A call written as new QuaterenException("x", null) does not
     * compile, since both this overload and (String, String) accept it; a cast on the null picks
     * one.
     */
    public QuaterenException(String msg, Throwable t) {
        super(msg, t);
    }
    
    /**
     * The only constructor that sets a String code together with a cause.
     */
    public QuaterenException(String errCode, String msg, Throwable t) {
        super(msg,t);
        this.errCode = errCode;
    }

    /**
     * Null after the SQLException, Throwable and (String, Throwable) constructors; digits only
     * after an int constructor.
     */
    public String getErrorCode()
    {
        return errCode;
    }


    /**
     * Instance form; the static getErrorMessage(int) below is a separate lookup and is not
     * consulted here, so this returns whatever message the constructor set, or null on the
     * SQLException path.
     */
    public String getErrorMessage()
    {

        return getMessage();

    }
    
    public boolean isSQLException(){
        // Reports the flag only; it says nothing about the value of getSQLErrorCode().
        return isSQLException;
    }
    
    /**
     * Zero unless built from an SQLException; a zero here does not prove the exception is not
     * SQL-based, since isSQLException() is the flag for that.
     */
    public int getSQLErrorCode(){
        return sqlErrorCode;        
    }
    
    /**
     * Branches on the SQL code rather than the flag: a nonzero code prints only
     * "sqlErrorCode:<n>::" with no message; otherwise both errCode and the message print, either
     * of which may appear as the text null.
     */
    public String toString(){
        if (getSQLErrorCode() != 0){
            return "sqlErrorCode:" + getSQLErrorCode() + "::";
        }else{
            return "errCode:" + getErrorCode() + "::"+ "message:" +
            getMessage();
        }
    }

    /**
     * This static overload sits beside the instance getErrorMessage(). Negative values and values
     * past 43 return "Uncatalogued Error".
     */
    public static String getErrorMessage(int errorCode)
    {
        // Each case label is one of the int constants above, so they must stay distinct
        // compile-time constants; this method reads no instance state and is safe to call before
        // any object exists.
        switch (errorCode) {
            // Code 0 is catalogued, so new QuaterenException(0) builds an exception whose message
            // is "Success".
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
            case EARCOT_CERTIFICATE_SUSPENDED_AT_SERVER :
                return "Certificate suspended at server";
            case EARCOT_CERTIFICATE_REVOKED_AT_SERVER :
                return "Certificate revoked at server";
            case EARCOT_CERTIFICATE_REVOKED_IN_CRL :
                return "Certificate revoked by issuing authority";
            case EARCOT_CERTIFICATE_EXPIRED :
                return "Certificate expired or not yet valid";
            case EARCOT_CERT_ISSUER_MISSING_OR_INVALID  :
                return "No valid issuer certificate is available for this certificate";
            case EARCOT_CERTIFICATE_SIGNATURE_INVALID  :
                return "Signature on certificate is invalid";
            case EARCOT_BAD_CERTIFICATE :
                return "Invalid certificate";
            case EARCOT_BAD_SIGNATURE_VERSION  :
                return "Bad version of Quateren signed challenge";
            case EARCOT_BAD_SIGNATURE  :
                return "Invalid signature on Quateren challenge";
            case EARCOT_NO_EXTENSION :
                return "Certificate lacks Quateren Extension";
            case EARCOT_PARSING_ERROR :
                return "Parsing error";
            case EARCOT_OUT_OF_MEMORY  :
                return "Insufficient memory to complete operation";
            case EARCOT_SYSTEM_ERROR   :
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
            case EARCOT_CERTIFICATE_REVOKED_IN_TEMPCRL  :
                return "client certificate found revoked in Temporary CRL";
            case EARCOT_BAD_PKCS12_PASSWORD  :
                return  "Bad PKCS#12 password";
            case EARCOT_FAILURE   :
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
            // Reached for any int without a case, e.g. -1 or 44; the int constructors still store
            // that number as the code.
            default:
                return "Uncatalogued Error";
            }
    }

    /**
     * Stores the int as decimal text, so 7 becomes "7"; the message is taken as given and not
     * looked up.
     */
    public QuaterenException(int errorCode, String msg)
    {
        super(msg);
        // Integer.toString never yields null, so every int constructor leaves a non-null errCode,
        // unlike the SQLException and cause-only paths.
        this.errCode = Integer.toString(errorCode);

    }

    /**
     * Stores the String[] reference itself in the Object[] field. Because Java arrays are
     * covariant, the array keeps its String[] runtime type, so storing a non-String into the array
     * returned by getArgs() throws ArrayStoreException.
     */
    public QuaterenException(int errorCode, String msg, String[] args)
    {
        super(msg);
        this.errCode = Integer.toString(errorCode);
        // Passing null leaves args null, the same as the two-argument form.
        this.args = args;
    }


    /**
     * Looks up the message first, then delegates: 7 gives errCode "7" with message "Incorrect
     * PIN", while 99 gives errCode "99" with "Uncatalogued Error".
     */
    public QuaterenException(int errorCode)
    {
       // this(...) must be the first statement, so the static lookup runs as an argument
       // expression before any field of this object is initialised.
       this(errorCode, getErrorMessage(errorCode));
 
    }

    /**
     * Returns the held array itself, so changes a caller makes to it are seen by later getArgs()
     * calls; null unless set.
     */
    public Object [] getArgs()
    {
	return this.args;
	
    }

    /**
     * Replaces the stored reference, including with null; the array is not copied, so the caller
     * and this exception share it.
     */
    public void setArgs(Object [] args)
    {
	this.args = args;
    }

}
