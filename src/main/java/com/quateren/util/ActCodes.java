package com.quateren.util;

/**
 * Message and data codes used in the Quateren packet protocol.
 */
public interface ActCodes
{
    /****************************************************************/
    /*
        Act MESSAGE codes
    */
    /****************************************************************/
    public static final int ACT_MSG_NOP                = 0x00;
    public static final int ACT_MSG_CHG_REQ            = 0x02;
    public static final int ACT_MSG_CHG_RES            = 0x03;
    public static final int ACT_MSG_VER_CHG_REQ        = 0x04;
    public static final int ACT_MSG_VER_CHG_RES        = 0x05;
    public static final int ACT_MSG_VER_COOKIE_REQ     = 0x06;
    public static final int ACT_MSG_VER_COOKIE_RES     = 0x07;
    public static final int ACT_MSG_DEL_COOKIE_REQ     = 0x08;
    public static final int ACT_MSG_DEL_COOKIE_RES     = 0x09;
    public static final int ACT_MSG_VER_DATA_REQ       = 0x16;
    public static final int ACT_MSG_VER_DATA_RES       = 0x17;
    public static final int ACT_MSG_VER_PKCS7_REQ      = 0x18;
    public static final int ACT_MSG_VER_PKCS7_RES      = 0x19;
    public static final int ACT_MSQ_QUERY_AUTHSVR_REQ  = 0x1a; //26 dec
    public static final int ACT_MSQ_QUERY_AUTHSVR_RES  = 0x1b; //27 dec
    public static final int ACT_MSG_PROXY_NOTIFY_TIMEOUT_REQ = 0x1c; // 28 dec
    public static final int ACT_MSG_PROXY_NOTIFY_TIMEOUT_RES = 0x1d; // 29 dec


    /* message codes for crl refresh service */
    public static final int ACT_MSG_REF_CRL_REQ        = 0x0a;
    public static final int ACT_MSG_REF_CRL_RES        = 0x0b;

    /* message codes for check cert revocation service */
    public static final int ACT_MSG_CERT_REV_DN_REQ = 0x0e;
    public static final int ACT_MSG_CERT_REV_DN_RES = 0x0f;

    /* message codes for suspended cert check service */
    public static final int ACT_MSG_CERT_SUSP_DN_REQ = 0x10;
    public static final int ACT_MSG_CERT_SUSP_DN_RES = 0x11;
    
    /* message code to verify change password */
    public static final int ACT_MSG_VER_CHG_PW   = 0x0C;
   
    public static final int ACT_MSG_LOGIN_STORE_REQ  = 0x12;
    public static final int ACT_MSG_LOGIN_STORE_RESP = 0x13;

    public static final int ACT_MSG_IS_READY_REQ = 0x14;
    public static final int ACT_MSG_IS_READY_RESP = 0x15;

    public static final int ACT_MSG_ISPROTECTED_REQ = 0x0A;
    public static final int ACT_MSG_ISPROTECTED_RES = 0x0B;
    public static final int ACT_MSG_ISACCESSIBLE_REQ = 0x0C;
    public static final int ACT_MSG_ISACCESSIBLE_RES = 0x0D;
    
    public static final int ACT_MSG_BROADCAST_CRL_REQ = 0x1e;	//30 decimal
    public static final int ACT_MSG_BROADCAST_CRL_RES = 0x1f;	//31 decimal
    
    public static final int ACT_MSG_GET_CRL_BROADCAST_STATUS_REQ = 0x20; //32 Decimal
    public static final int ACT_MSG_GET_CRL_BROADCAST_STATUS_RES = 0x21; //33 decimal
    
    public static final int ACT_MSG_CBS_REGISTER_REQ = 0x22;	//34 decimal
    public static final int ACT_MSG_CBS_REGISTER_RES = 0x23;	//35 decimal
    
    public static final int ACT_MSG_CBS_UNREGISTER_REQ = 0x24;	//36 decimal
    public static final int ACT_MSG_CBS_UNREGISTER_RES = 0x25;	//37 decimal
    
    public static final int ACT_MSG_CBS_VERIFIER_UP = 0x26;	//38 decimal
    public static final int ACT_MSG_CBS_VERIFIER_UPRES = 0x27; //39 decimal
    
    public static final int ACT_MSG_BROADCAST_REVIVE_REQ =0x28; //40 decimal
    public static final int ACT_MSG_BROADCAST_REVIVE_RES =0x29; //41 decimal
    
    public static final int ACT_MSG_BROADCAST_SUSPEND_REQ = 0x2A; //42 decimal
    public static final int ACT_MSG_BROADCAST_SUSPEND_RES = 0x2B; //43 decimal
    
    public static final int ACT_MSG_BROADCAST_TCRL_REQ = 0x2C;	//44 decimal
    public static final int ACT_MSG_BROADCAST_TCRL_RES = 0x2D; //45 decimal
    
    public static final int ACT_MSG_ADD_TCRL_REQ = 0x2E; //46 decimal
    public static final int ACT_MSG_ADD_TCRL_RES = 0x2F; //47 decimal
    
    public static final int ACT_MSG_AGENT_SIGN_CHG_REQ		= 0x30;
    public static final int ACT_MSG_AGENT_SIGN_CHG_RES		= 0x31;
	public static final int ACT_MSG_AGENT_PURGE_INFO_REQ	= 0x32;
	public static final int ACT_MSG_AGENT_PURGE_INFO_RES	= 0x33;
	public static final int ACT_MSG_AGENT_GET_COOKIE_REQ    = 0x34;
	public static final int ACT_MSG_AGENT_GET_COOKIE_RES    = 0x35;

	public static final int ACT_MSG_HTTP_POST_REQ     = 0x3C;
	public static final int ACT_MSG_HTTP_POST_RES     = 0x3D;
	
    public static final int ACT_MSG_CBS_GETCURCRL_REQ = 0x46;	//70 decimal
    public static final int ACT_MSG_CBS_GETCURCRL_RES = 0x47; //71 decimal
    
    public static final int ACT_MSG_LOGIN_STORE_NOCRL_REQ = 0x50; //80 decimal
    public static final int ACT_MSG_LOGIN_STORE_NO_CRL_RES	= 0x51; //81 decimal 	
    
	public static final int ACT_MSG_LOGIN_AUDIT_REQ = 0x52;		//82 decimal
	public static final int ACT_MSG_LOGIN_AUDIT_RES = 0x53;		//83 decimal
	
	public static final int ACT_MSG_IA_SUSPEND_LIST_REQ = 0x54;	//84 decimal
	public static final int ACT_MSG_IA_SUSPEND_LIST_RES = 0x55;	//85 decimal
	
	public static final int ACT_MSG_IA_NEW_INCIDENT_REQ = 0x56;	//86 decimal
	public static final int ACT_MSG_IA_NEW_INCIDENT_RES = 0x57;	//87 decimal
	
    public static final int ACT_MSG_IA_DN_STATUS_REQ = 0x58; //88 decimal
    public static final int ACT_MSG_IA_DN_STATUS_RES = 0x59; //89 decimal
    
    public static final int ACT_MSG_IA_TEMP_CRL_REQ = 0x5A; //90 decimal
    public static final int ACT_MSG_IA_TEMP_CRL_RES = 0x5B; //91 decimal
    
    public static final int ACT_MSG_IA_NEW_TCRL_REQ = 0x5C; //92 decimal
    public static final int ACT_MSG_IA_NEW_TCRL_RES = 0x5D; //93 decimal
    
    public static final int ACT_MSG_IA_PURGE_TCRL_REQ = 0x5E; //94 decimal
    public static final int ACT_MSG_IA_PURGE_TCRL_RES = 0x5F; //95 decimal
    
    public static final int ACT_MSG_CLOSE_AUDIT_REQ = 0x60; //96 decimal
    public static final int ACT_MSG_CLOSE_AUDIT_RES = 0x61; //97 decimal

    /****************************************************************/
    /*
        Act DATA codes
    */
    /****************************************************************/
    public static final int ACT_DATA_NOP        = 0x0;
    public static final int ACT_DATA_ERROR      = 0xFF;
    public static final int ACT_DATA_CHG        = 0x01;
    public static final int ACT_DATA_COOKIE     = 0x01;
    public static final int ACT_DATA_SIGNED_CHG = 0x02;
    public static final int ACT_DATA_SUBJECT    = 0x03;
    public static final int ACT_DATA_URL        = 0x04;
    public static final int ACT_DATA_URL_CN     = 0x05;
    public static final int ACT_DATA_AC_YES     = 0x06;
    public static final int ACT_DATA_AC_NO      = 0x07;
    public static final int ACT_DATA_CRL        = 0x08;
    /* register dn to get notification when dn is on crl (no longer suspend) */
    public static final int ACT_DATA_CBS_REGISTER   = 0x09;
    public static final int ACT_DATA_CBS_CRLREQ     = 0x0a;
    public static final int ACT_DATA_CBS_STATREQ    = 0x0b;
    public static final int ACT_DATA_CBS_STATRES    = 0x0c;
    public static final int ACT_DATA_CBS_VERIFIER_UP = 0x0d;
    /***USERPW****/
    public static final int ACT_DATA_USERPW = 0x0e;
	/***Signed data for verification***/
	public static final int ACT_DATA_SIG_REQ = 0x0f;
	/***Syntax (int packetLen,char [] DN) for checking certificate revocation***/
	public static final int ACT_DATA_CERT_DN = 0x10;
	public static final int ACT_DATA_PURGE_REQ = 0x11;
	public static final int ACT_DATA_COOKIE_REQ = 0x12;
	public static final int ACT_DATA_CBS_REVREQ = 0x13;
    public static final int ACT_DATA_CBS_SUSPREQ = 0x14;
	public static final int ACT_DATA_PIN = 0x15;
	public static final int ACT_DATA_DATA = 0x16;
    public static final int ACT_DATA_CBS_TCRL = 0x17;//23

    public static final int ACT_DATA_CBS_GETCURCRL = 0x18; //24 decimal
    
    public static final int ACT_DATA_SIGNED_CHG_TIMOUT_FLAG = 0x19; // 25 decimal
    /* Subject DN used in validation for timeout value uses by arseek or XMLAccess*/
	public static final int ACT_DATA_SUBJECT_TIMEOUT = 0x1A;		// 26 decimal
    
    // Data for timeout value that uses page map and TC inside Mac arseek
    public static final int ACT_DATA_COOKIE_TIMEOUT_FLAG = 0x1B;	// 27 decimal

	public static final int ACT_DATA_IA_YES = 0x1C;		// 28 decimal
	public static final int ACT_DATA_IA_NO = 0x1D;		// 29 decimal
	public static final int ACT_DATA_IA_SUBJ = 0x1E; // 30 decimal
	public static final int ACT_DATA_SUSPLIST = 0x1f; // 31 decimal
	public static final int ACT_DATA_TCRLIST = 0x20; // 32 decimal
	public static final int ACT_DATA_TCRL_ENTRY = 0x21; // 33 decimal
	
    public static final int ACT_DATASIZE_MAX    = 4096;
    
    /****************************************************************/
    /*
         Default host, transport, pool sizes and base ports
         of the ARSEEK.
    */
    /****************************************************************/
    public static final String AAS_DEFAULT_HOSTNAME = "localhost";
    public static final String AAS_DEFAULT_TRANSPORT = "tcp";
    public static final int    AAS_DEFAULT_CHAN = 2;
    public static final int    AAS_MAXCOMMRESOURCE = 32;
    public static final int    AAS_MINCOMMRESOURCE = 8;
    public static final int    DEFAULT_MAX_THREADS = 128;
    public static final int    DEFAULT_MIN_THREADS = 16;
    public static final int    DEFAULT_TCPBASEPORT    = 9600;
    public static final int    DEFAULT_UDPBASEPORT    = 9600;
    public static final int    DEFAULT_SSLBASEPORT    = 9700;

	/********************************************************************/
	/* Message Codes for loosebook verification through MAC AAS 		*/
	/********************************************************************/
	/* Request codes														*/
	public static final int LBKV_LOGIN_STORE_REQ				= 0xd8;		// Login and Store request -- Service 1 (ALS)
	public static final int LBKV_LOGIN_STORE_RES				= 0xd9;		// Login and Store response
	public static final int LBKV_IS_READY_REQ					= 0xda;		// Ready check request -- Service 2
	public static final int LBKV_IS_READY_RES					= 0xdb;		// Ready check response
	public static final int LBKV_ENCRYPT_WITH_PUB_REQ			= 0xdc;		// Encryption with Public key request -- Service 3(LC)
	public static final int LBKV_ENCRYPT_WITH_PUB_RES			= 0xdd;		// Encryption with Public key response
	public static final int LBKV_DECRYPT_WITH_PRV_REQ			= 0xde;		// Decryption with Private key request -- Service 4
	public static final int LBKV_DECRYPT_WITH_PRV_RES			= 0xdf;		// Decryption with Private key response
	public static final int LBKV_QUATEREN_SIGNED_REQ 				= 0xe0;		// QUATEREN Sign and Encrypt Request -- Service 5
	public static final int LBKV_QUATEREN_SIGNED_RES 				= 0xe1;		// QUATEREN Sign and Encrypt Response

	/************************************************************************/
	/* Action Codes for current QUATEREN Login protocol							*/
	/************************************************************************/
	
	/* constant data codes */
	public static final int LBKV_DATA_NOP                   		= 0x00;
	public static final int LBKV_DATA_ERROR                     	= 0xff;

	/* response codes */
	public static final int LBKV_DATA_LOGIN						= 0xd8;		
	public static final int LBKV_DATA_UID_AND_DAT           		= 0xdc;
	public static final int LBKV_DATA_ENCRYPT_DAT             		= 0xdd;
	public static final int LBKV_DATA_SIGNED_DAT         			= 0xde;
	public static final int LBKV_DATA_INFO_AND_PLAIN_DAT          	= 0xdf;
	public static final int LBKV_DATA_ARCOTSIGNED_REQUEST_DAT		= 0xe0;
	public static final int LBKV_DATA_ARCOTSIGNED_RESPONSE_DAT		= 0xe1;
}
