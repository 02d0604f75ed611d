/*
 * Carries an outcome as an int code, together with a message, a message key and a list of
 * throwables, where the constants give SUCCESS 1, FAILURE -1 and INVALID 0. A result built without
 * a code starts as INVALID, and a code outside the three constants makes all three is-methods
 * return false. The is-methods go through getCode, so a subclass overriding it changes them too.
 */
package com.quateren.util;

import java.util.ArrayList;
import java.util.List;

public abstract class Result {
    public static final int INVALID = 0;
    public static final int SUCCESS = 1;
    public static final int FAILURE = -1;

    protected int code;
    protected String message;
    protected String messageKey;
    protected List exceptionList = new ArrayList();

    public Result() {
    }

    public Result(int code) {
        this.code = code;
    }

    public Result(boolean success) {
        this.code = success ? SUCCESS : FAILURE;
    }

    public Result(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public Result(int code, String message, String messageKey) {
        this.code = code;
        this.message = message;
        this.messageKey = messageKey;
    }

    /**
     * Only code, message and message key are copied; the new result keeps its own empty exception
     * list.
     */
    public Result(Result res) {
        this.code = res.code;
        this.message = res.message;
        this.messageKey = res.messageKey;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public void setResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public void addException(Throwable exception) {
        exceptionList.add(exception);
    }

    /**
     * Index 0 is where setException inserts, while addException appends at the end; on an empty
     * list get throws IndexOutOfBoundsException.
     */
    public Throwable getException() {
        return getException(0);
    }

    public Throwable getException(int i) {
        return (Throwable) exceptionList.get(i);
    }

    public void setException(Throwable exception) {
        exceptionList.add(0, exception);
    }

    public List getExceptionList() {
        return this.exceptionList;
    }

    public void setExceptionList(List exceptionList) {
        this.exceptionList = exceptionList;
    }

    public boolean isSuccess() {
        return SUCCESS == getCode();
    }

    public boolean isFailure() {
        return FAILURE == getCode();
    }

    public boolean isInvalid() {
        return INVALID == getCode();
    }

}
