package com.quateren.domain.exception;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class represents an validation exception. This can be multiple errors bundles in one
 * exception object.
 */

public class ValidationException extends BaseException {

    /**
     * Stores the ValidationExceptions.
     */
    private List validationExceptions = null;

    /**
     * Constructor.
     */
    public ValidationException() {
        // The cast picks the (Throwable, String) constructor; with two bare nulls the call would
        // be ambiguous against the (String, String) one. No entry is added, so
        // isValidationException() is false until one is.
        super((Throwable)null, null);
        validationExceptions = new ArrayList(16);
    }

    /**
     * @param message
     */
    public ValidationException(String message) {
        super(message);
        validationExceptions = new ArrayList(16);
        // Every constructor except the no-argument one records its own arguments as the first
        // entry, so getMessage() then returns at least that message.
        addValidationException(message);
    }

    /**
     * @param exceptionCode
     * @param message
     */
    public ValidationException(String exceptionCode, String message) {
        // The cast selects the three-argument superclass constructor that takes a cause.
        super((Throwable)null, exceptionCode, message);
        validationExceptions = new ArrayList(16);
        addValidationException(exceptionCode, message);
    }

    /**
     * @param e
     * @param message
     */
    public ValidationException(Throwable e, String message) {
        super(e, message);
        validationExceptions = new ArrayList(16);
        addValidationException(e, message);
    }

    /**
     * @param cause
     * @param exceptionCode
     * @param message
     */
    public ValidationException(Throwable cause, String exceptionCode, String message) {
        super(cause, exceptionCode, message);
        validationExceptions = new ArrayList(16);
        addValidationException(cause, exceptionCode, message);
    }

    /**
     * Adds a validation exception to this exception.
     */
    public void addValidationException(String exceptionCode, String message) {
        validationExceptions.add(new BaseException(exceptionCode, message));
    }

    /**
    * Adds a validation exception to this exception.
    */
    public void addValidationException(Throwable cause, String exceptionCode, String message) {
        validationExceptions.add(new BaseException(cause, exceptionCode, message));
    }

    /**
     * Adds a validation exception to this exception.
     */
    public void addValidationException(Throwable cause, String message) {
        validationExceptions.add(new BaseException(cause, message));
    }

    /**
     * Adds a validation exception message to this exception.
     */
    public void addValidationException(String message) {
        validationExceptions.add(new BaseException(message));
    }


    /**
     * @see java.lang.Throwable#getMessage()
     */
    public String getMessage() {
        // Replaces the superclass message: each entry's message followed by the platform line
        // separator, including after the last one. A null message is appended as the text "null";
        // with no entries the result is empty.
        StringBuffer messages = new StringBuffer();

        for (int i = 0; i < validationExceptions.size(); i++) {
            messages.append(((BaseException)validationExceptions.get(i)).getMessage());
            messages.append(System.getProperty("line.separator"));
        }

        return messages.toString();
    }

    /**
     * Gets the messages associated with this exception.
     * @return A validation exceptions collection.
     */
    public List getMessageList() {
        Iterator iterator = validationExceptions.iterator();
        List exceptionMessages = new ArrayList(16);

        while (iterator.hasNext()) {
            BaseException exception = (BaseException)iterator.next();

            // Entries with a null message are skipped, so this list can be shorter than the number
            // of entries.
            if (exception.getMessage() != null) {
                exceptionMessages.add(exception.getMessage());
            }
        }

        return exceptionMessages;
    }

    /**
     * Gets the list of exception codes that are associated with this validation exception.
     */
    public List getExceptionCodes() {
        Iterator iterator = validationExceptions.iterator();
        List exceptionCodes = new ArrayList(16);

        while (iterator.hasNext()) {
            BaseException exception = (BaseException)iterator.next();

            if (exception.getExceptionCode() != null) {
                exceptionCodes.add(exception.getExceptionCode());
            }
        }

        return exceptionCodes;
    }

    /**
     * Gets a map of exception codes and corresponding exception messages
     */
    public Map getExceptionCodesAndMessages() {
        Iterator iterator = validationExceptions.iterator();
        // TreeMap sorts by code and holds one message per code, so a repeated code keeps only the
        // last message added. Entries without a code are left out.
        Map exceptionCodesAndMessages = new TreeMap();

        while (iterator.hasNext()) {
            BaseException exception = (BaseException)iterator.next();

            if (exception.getExceptionCode() != null) {
                exceptionCodesAndMessages.put(exception.getExceptionCode(), exception.getMessage());
            }
        }

        return exceptionCodesAndMessages;
    }

    /**
     * Checks if we have at least one validation exception in the collection.
     * @return true If there is one or more validation exceptions in this
     *                     exception.
     *         false If there are no validation exceptions in this exception.
     */
    public boolean isValidationException() {
    	return (validationExceptions.size() > 0);
    }

}
