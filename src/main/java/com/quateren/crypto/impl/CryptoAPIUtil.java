/*
 * Two static helpers with no shared state: one orders a certificate chain by linking each
 * certificate's subject to the next one's issuer, the other rewrites one key=value entry of a
 * properties file. The file helper reads the whole file into memory before reopening it for
 * writing, and reports failures with the EDIT_* codes.
 */
package com.quateren.crypto.impl;

import com.quateren.crypto.api.CryptoUtilErrorCodes;
import com.quateren.crypto.api.CryptoUtilException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Defines Utility for CryptoAPI
 *
 */
public class CryptoAPIUtil {

    /**
     * The ArrayList needs to be sorted in order.
     * The first element is the top-level certificate with subject name and issuer name same.
     * Last element is the client certificate.
     */
    public static ArrayList getCertsPathInOrder(ArrayList certList) {

        Iterator certIterator = certList.iterator();
        int count = 0;
        // Maps issuer DN to the certificate it issued; when two certificates share an issuer only
        // the last one stays.
        HashMap tempMap = new HashMap();
        X509Certificate topCert = null;

        while (certIterator.hasNext()) {
            X509Certificate x509Cert = (X509Certificate) certIterator.next();
            // A certificate whose issuer equals its subject is taken as the root; with several
            // such roots the last one wins.
            if (x509Cert.getIssuerDN().toString().equals(
                    x509Cert.getSubjectDN().toString())) {
                topCert = x509Cert;
            }
            else {
                tempMap.put(x509Cert.getIssuerDN().toString(), x509Cert);
            }
            count++;
        }

        int size = count;
        int index = 0;
        X509Certificate x509Cert2 = null;
        ArrayList newList = new ArrayList(size);
        // Without a self-signed root, including for an empty list, the input list itself is
        // returned unordered.
        if(topCert == null){
            return certList;
        }
        else {
            newList.add(topCert);
            index++;
        }

       x509Cert2 = topCert;

       // Each step finds the certificate issued by the current subject; index caps the walk at the
       // input size, and certificates not reachable from the root are dropped.
       while (index < size) {
            x509Cert2 = (X509Certificate) tempMap.get(x509Cert2.getSubjectDN().toString());
            if (x509Cert2 == null) {
                // no sub certificates exist
                break;
            }
            newList.add(x509Cert2);
           index++;
        }
        ArrayList finalList = new ArrayList(size);
        // Reversal puts the leaf first and the root last. Example: input [leaf (issuer B, subject
        // C), root (A, A), mid (issuer A, subject B)] gives map {B: leaf, A: mid}, chain root,
        // mid, leaf, returned as [leaf, mid, root].
        for (int i = newList.size(); i > 0; i--) {
            finalList.add(newList.get(i - 1));
        }

        return finalList;
    }

    /**
     * Editing the properties file with key-value pair
     * @param filePath filename to edit
     * @param propKey propertykey
     * @param propValue property value
     * @throws CryptoUtilException
     */
    public static void editPropertiesFile(String filePath, String propKey, String propValue) throws CryptoUtilException {

        try {
            if ((filePath == null) || (filePath.length()== 0) || (filePath.trim().length()== 0)) {
                throw new CryptoUtilException(CryptoUtilErrorCodes.EDIT_FILE_NOT_FOUND,
                        "Invalid file name specified for properties file.");
            }
            if ((propKey == null) || (propKey.length()== 0) || (propKey.trim().length()== 0)) {
                throw new CryptoUtilException(CryptoUtilErrorCodes.EDIT_INVALID_PROPERTY_KEY,
                        "Invalid property key specified.");
            }
            filePath = filePath.trim();
            propKey = propKey.trim();
            propValue = propValue.trim();

            // A key starting with '#' would be written as a comment line, and one starting with
            // '=' as an empty key.
            if (propKey.startsWith("#") || propKey.startsWith("=")) {
                throw new CryptoUtilException(
                        CryptoUtilErrorCodes.EDIT_INVALID_PROPERTY_KEY,
                        "Property Key cannot start with '#' or '='");
            }

            // The whole file is copied into baos first because opening the FileOutputStream on the
            // same path truncates it.
            FileReader frdr = new FileReader(filePath);
            BufferedReader bir = new BufferedReader(frdr);

            // Simplest way of recreating the properties file
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);

            String line;
            boolean found = false;
            try {
            while ((line = bir.readLine()) != null) {
                // Only the first matching line is replaced; later lines, duplicates of the key
                // included, are copied unchanged.
                if (found) {
                    ps.println(line);
                    continue;
                }
                // A line holding just the key, with no '=', also counts as a match and becomes
                // key=value.
                if (line.trim().compareTo(propKey) == 0) {
                    found = true;
                    ps.println(propKey + "=" + propValue);
                    continue;
                }
                // The key is the text before the first '='; a ':' separator is not recognized, so
                // 'b = 2' matches key b but 'b: 2' does not.
                if (line.indexOf('=') != -1) {
                    int index = line.indexOf('=');
                    String tempKey = line.substring(0, index);
                    if (tempKey.trim().compareTo(propKey) == 0) {
                        found = true;
                        ps.println(propKey + "=" + propValue);
                        continue;
                    }
                }
                ps.println(line);
            }

            if (!found) {
                if (line == null) {
                    // An absent key is appended as a new last line.
                    ps.println(propKey + "=" + propValue);
                }
            }

            } finally {
                bir.close();
                frdr.close();
            }

            // Lines are re-emitted with println, so the file gets the platform line separator.
            // Example: 'a=1', '#x', 'b = 2' with key b and value 3 becomes 'a=1', '#x', 'b=3'.
            byte[] last = baos.toByteArray();
            FileOutputStream lastProps = new FileOutputStream(filePath);
            try {
                lastProps.write(last);
            } finally {
                lastProps.close();
            }

            ps.close();
            baos.close();

        } catch (FileNotFoundException cue1) {
            throw new CryptoUtilException(
                    CryptoUtilErrorCodes.EDIT_FILE_NOT_FOUND, "File "
                            + filePath + " not found", cue1);
        } catch (IOException cue1) {
            throw new CryptoUtilException(
                    CryptoUtilErrorCodes.EDIT_PROPERTIES_FAILED, cue1
                            .getMessage(), cue1);
        }

    }

}
