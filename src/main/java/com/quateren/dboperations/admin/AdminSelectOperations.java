/*
 * Declares an admin-specific DBHandler subtype that adds no members of its own.
 */
package com.quateren.dboperations.admin;

import com.quateren.dboperations.DBHandler;

public class AdminSelectOperations extends DBHandler {
}
