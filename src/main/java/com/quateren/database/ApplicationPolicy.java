/*
 * Checks class-loader permissions against any installed SecurityManager; a denial surfaces as a
 * SecurityException thrown by checkPermission.
 */
package com.quateren.database;

public class ApplicationPolicy {

  public ApplicationPolicy() {
  }

  public static boolean canCreateClassLoader() throws SecurityException {
    RuntimePermission permission = new RuntimePermission("createClassLoader");
    SecurityManager security = System.getSecurityManager();

    if (security != null) {
      security.checkPermission(permission);
    }
    // Never returns false: a denial throws instead, and with no SecurityManager installed every
    // check passes.
    return true;
  }

  public static boolean canAccessClassLoader() throws SecurityException {
    RuntimePermission permission = new RuntimePermission("getClassLoader");
    SecurityManager security = System.getSecurityManager();

    if (security != null) {
      security.checkPermission(permission);
    }
    return true;
  }
}
