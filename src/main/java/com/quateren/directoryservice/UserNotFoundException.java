/*
 * Checked exception for a directory search that matched no entry; it carries an error code beside
 * its message.
 */
package com.quateren.directoryservice;

public class UserNotFoundException extends java.lang.Exception {

  public String errorcode;

  public UserNotFoundException(String errorcode, String errormsg) {

    super(errormsg);
    this.errorcode = errorcode;
  }

  /**
   * Sets only the code, so getMessage returns null here.
   */
  public UserNotFoundException(String errorcode) {
    this.errorcode = errorcode;
  }
}
