/*
 * Checked exception carrying a public error code besides an optional message.
 */
package com.quateren.directoryservice;

public class AmbiguousUserIDException extends Exception{

	public String errorcode;

	public AmbiguousUserIDException(String errorcode,String errormsg){
		super(errormsg);
		this.errorcode = errorcode;
	}

	/**
	 * Message stays null here.
	 */
	public AmbiguousUserIDException(String errorcode){
		this.errorcode = errorcode;
	}

}
