/*
 * Turns a set of integer ids into a SQL condition that keeps each IN list within
 * MAX_IDS_IN_A_CLAUSE items. The string and string-array overloads parse their ids into an int
 * array and delegate to the int-array version. That version either emits one plain IN list (old
 * style) or splits the ids into chunks joined by OR. When more than half of the full id universe
 * is selected, it instead builds NOT IN lists over the unselected ids, joined by AND, which keeps
 * the text shorter. The universe arrives as a list of numeric strings plus its maximum id.
 */
package com.quateren.dboperations.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * 
 * This class takes care of breaking a long in clause and joining them via a
 * logical operator (OR/AND)
 * 
 */
public class QueryFormatter {

    /**
     * Maximum number of ids placed in a single IN list; longer lists are split
     * and the parts combined logically.
     */
    public static final int MAX_IDS_IN_A_CLAUSE = 1000;

    /**
     * Old style vs. new style switch. If set to false, the old style of
     * formatting the long in-clause will be used. If set to true, the new style
     * will be used.
     */
    public static boolean IS_FORMAT_IN_CLAUSE_STYLE_NEW = true;

    /**
     * Emits every id in one list regardless of MAX_IDS_IN_A_CLAUSE; ids {1, 2} with varName X give
     * "X IN (1, 2)".
     */
    public static String formatOldStyle(int[] ids, String varName) {
        StringBuffer out = new StringBuffer();
        out.append(varName + " IN (");
        int numIds = ids.length;
        boolean first = true;
        for (int i = 0; i < numIds; i++) {
            if (first) {
                first = false;
                out.append(ids[i]);
            } else {
                out.append(", " + ids[i]);
            }
        }
        out.append(")");
        return out.toString();
    }

    public static String formatLongInClauseStringOfIds(ArrayList allIds, int maxId, int[] ids, String varName) {
        if (!IS_FORMAT_IN_CLAUSE_STYLE_NEW) {
            return formatOldStyle(ids, varName);
        }
        int numAllIds = allIds.size();
        int numIds = ids.length;
        ArrayList clauses = null;
        boolean isComplement = false;
        String operand = null;
        String logic = null;
        // Integer division picks the branch: with 9 ids in allIds, 9 / 2 is 4, so selecting 5
        // already switches to the complement. Worked case: allIds {1, 2, 3, 4}, maxId 4 and ids
        // {1, 2, 3} give 4 / 2 = 2 < 3, so the result is "(X NOT IN (4))".
        if (numAllIds / 2 < numIds) {
            operand = "AND";
            logic = varName + " NOT IN"; // complement
            isComplement = true;
            int[] allIdsArray = getIntArray(allIds);
            // Every id in allIds must lie between 0 and maxId, since each indexes the presence
            // array directly; a negative maxId sizes the array from the largest id in allIds
            // instead.
            boolean[] bankIdsPresent = getPresentInArray(allIdsArray, maxId);
            int[] compIdsArray = getComplementList(bankIdsPresent, ids, allIds.size());
            clauses = getBrokenStrings(compIdsArray);
        } else {
            operand = "OR";
            logic = varName + " IN";
            clauses = getBrokenStrings(ids);
        }

        StringBuffer buf = new StringBuffer();

        int numClauses = clauses.size();
        for (int i = 0; i < numClauses; i++) {
            if (i == 0) {
                buf.append(logic + " (" + (String) clauses.get(i) + ")");
            } else {
                buf.append(" " + operand + " " + logic + " (" + (String) clauses.get(i) + ")");
            }
        }

        // There are no clauses when the complement is empty, i.e. every id in allIds is selected,
        // or when ids is empty; "varName > 0" is returned in place of a list.
        if (buf.toString().trim().equals("")) {
            return varName + " > 0";
        }
        return "(" + buf.toString() + ")";
    }

    public static String formatLongInClauseStringOfIds(ArrayList allIds, int maxId, String idList, String varName) {
        // StringTokenizer skips empty tokens, so "1,,2" parses to two ids; each token is trimmed
        // before parsing, and a non-numeric token throws NumberFormatException.
        StringTokenizer st = new StringTokenizer(idList, ",");
        int numIds = st.countTokens();
        int[] idsArray = new int[numIds];
        int index = 0;
        while (st.hasMoreTokens()) {
            idsArray[index++] = Integer.parseInt(st.nextToken().trim());
        }

        return formatLongInClauseStringOfIds(allIds, maxId, idsArray, varName);
    }

    public static String formatLongInClauseStringOfIds(ArrayList allIds, int maxId, String[] idList, String varName) {
        int numIds = idList.length;
        int[] idsArray = new int[numIds];
        for (int i = 0; i < numIds; i++) {
            // Elements are parsed without trimming, so " 5" throws NumberFormatException here,
            // unlike in the comma-string overload.
            idsArray[i] = Integer.parseInt(idList[i]);
        }

        return formatLongInClauseStringOfIds(allIds, maxId, idsArray, varName);
    }

    /*
     * HELPERS
     */

    private static ArrayList getBrokenStrings(int[] ids) {
        ArrayList out = new ArrayList();
        int count = ids.length;
        StringBuffer buf = null;
        for (int i = 0; i < count; i++) {
            // A new chunk starts at every multiple of MAX_IDS_IN_A_CLAUSE and flushes the previous
            // one; 2500 ids give chunks of 1000, 1000 and 500, and an empty array gives an empty
            // list because buf stays null.
            if (i % MAX_IDS_IN_A_CLAUSE == 0) {
                if (i > 0) {
                    out.add(buf.toString());
                }
                buf = new StringBuffer();
                buf.append(String.valueOf(ids[i]));
            } else {
                buf.append("," + String.valueOf(ids[i]));
            }
        }

        if (buf != null) {
            out.add(buf.toString());
        }
        return out;
    }
    
    
    private static int[] getIntArray(ArrayList ids) {
        int numBanks = ids.size();
        int[] bankIds = new int[numBanks];
        for (int i = 0; i < numBanks; i++) {
            // Elements must be Strings holding integers; any other element type fails the cast.
            bankIds[i] = Integer.parseInt((String) ids.get(i));
        }
        return bankIds;
    }

    private static boolean[] getPresentInArray(int[] in, int maxValue) {
        if (maxValue <= -1) {
            maxValue = getMaxValue(in);
        }
        // Sized maxValue + 1 so that the largest id is itself a valid index.
        boolean[] out = new boolean[maxValue + 1];
        for (int i = 0; i <= maxValue; i++) {
            out[i] = false;
        }

        int size = in.length;
        for (int i = 0; i < size; i++) {
            out[in[i]] = true;
        }

        return out;
    }

    private static int[] getComplementList(boolean[] bankIdsPresent, int[] in, int numTotal) {
        int sizeIn = in.length;
        int sizeTotal = numTotal;
        getPresentInArray(in, -1);

        // Clearing the selected ids leaves only the universe ids that were not chosen; a selected
        // id outside the universe just clears a slot that was already false, provided it is below
        // the array length.
        for (int i = 0; i < sizeIn; i++) {
            bankIdsPresent[in[i]] = false;
        }

        int sizeOut = 0;
        int maxBankId = bankIdsPresent.length - 1;
        // A counting pass sizes the output exactly and a second pass fills it; both start at index
        // 1, so id 0 never appears in the complement.
        for (int i = 1; i <= maxBankId; i++) {
            if (bankIdsPresent[i]) {
                sizeOut++;
            }
        }
        int[] out = new int[sizeOut];

        int index = 0;
        for (int i = 1; i <= maxBankId; i++) {
            if (bankIdsPresent[i]) {
                out[index++] = i;
            }
        }

        return out;
    }
    
    private static int getMaxValue(int[] in) {
        int size = in.length;
        // Starts at -1, so an empty array yields -1, which getPresentInArray turns into a one-slot
        // array.
        int max = -1;
        for (int i = 0; i < size; i++) {
            max = (max > in[i]) ? max : in[i];
        }
        return max;
    }
}
