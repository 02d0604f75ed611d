/*
 * Result subclass for persistence outcomes. Each constructor passes its arguments straight to the
 * matching Result constructor and adds no fields or behaviour of its own.
 */
package com.quateren.service.persistence;

import com.quateren.util.Result;

public class PersistenceResult extends Result {
    public PersistenceResult() {
        super();
    }


    public PersistenceResult(boolean success) {
        super(success);
    }


    public PersistenceResult(int retCode, String errorString, String id) {
        super(retCode, errorString, id);
    }


    public PersistenceResult(int retCode, String errorString) {
        super(retCode, errorString);
    }


    public PersistenceResult(int success) {
        super(success);
    }


    public PersistenceResult(Result result) {
        super(result);
    }

}
