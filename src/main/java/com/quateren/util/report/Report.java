/*
 * Writes report rows as CSV text to a caller-supplied Writer, taken either from a JDBC ResultSet
 * or from a Vector of String arrays, optionally with a leading label per row. The public
 * printReport overloads choose a private writer by the format code, and the shorter overloads pass
 * globalAdmin as false. Each private writer wraps the Writer in a PrintWriter, never closes it,
 * and checks for write errors once at the end.
 */
package com.quateren.util.report;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

public class Report {
    /**
     * The only format code accepted; any other int makes every printReport overload throw
     * UnknownFormatException before anything is written.
     */
    public static final int FORMAT_CSV = 0;

    public static void printReport(ResultSet r, Writer out, int format) throws SQLException, IOException, UnknownFormatException {
        printReport(r, out, format, false);
    }

    public static void printReport(ResultSet r, Writer out, int format, boolean globalAdmin) throws SQLException, IOException, UnknownFormatException {
        switch (format) {
            case FORMAT_CSV:
                printCSVReport(r, out, globalAdmin);
                break;
            default:
                throw new UnknownFormatException();
        }
    }

    public static void printReport(Vector records, Writer out, int format) throws IOException, UnknownFormatException {
        printReport(records, out, format, false);
    }
    public static void printReport(String[] header, Vector records, Writer out, int format) throws IOException, UnknownFormatException {
        printReport(header, records, out, format, false);
    }
    public static void printReport(Vector records, Writer out, int format, boolean globalAdmin) throws IOException, UnknownFormatException {
        switch (format) {
            case FORMAT_CSV:
                printCSVReport(records, out, globalAdmin);
                break;
            default:
                throw new UnknownFormatException();
        }
    }

    public static void printReport(String[] header, Vector records, Writer out, int format, boolean globalAdmin) throws IOException, UnknownFormatException {
        switch (format) {
            case FORMAT_CSV:
                printCSVReport(header, records, out, globalAdmin);
                break;
            default:
                throw new UnknownFormatException();
        }
    }

    /**
     * Writes the column labels as the first line, then one line per row, joining fields with a
     * comma and a space; values are written as returned, not quoted or escaped.
     */
    private static void printCSVReport(ResultSet r, Writer writer, boolean globalAdmin) throws SQLException, IOException {
        PrintWriter out = new PrintWriter(writer);
        // Rewinding lets the whole result be written even if the cursor has already moved; this
        // needs a scrollable ResultSet, since a forward-only one makes beforeFirst throw
        // SQLException.
        r.beforeFirst();
        ResultSetMetaData meta = r.getMetaData();
        int nCols = meta.getColumnCount();

        // JDBC columns are numbered from 1, so the loop runs 1..nCols and puts a separator only
        // after columns before the last.
        for (int i = 1; i < nCols + 1; i++) {
            out.print(meta.getColumnLabel(i));
            if (i < nCols) {
                out.print(", ");
            }
        }
        out.print("\n");
        while (r.next()) {
            for (int i = 1; i < nCols + 1; i++) {
                // A SQL NULL comes back as a null String, which PrintWriter prints as the text
                // null.
                out.print(r.getString(i));
                if (i < nCols) {
                    out.print(", ");
                }
            }
            out.print("\n");
        }
        // PrintWriter swallows IOExceptions, so checkError (which also flushes) is the only way a
        // failed write is turned back into an IOException.
        if (out.checkError()) {
            throw new IOException("Error writing report");
        }
    }

    /**
     * Writes each String array as one line of quoted, comma-separated fields; a null Vector writes
     * nothing, and an empty array gives an empty line.
     */
    private static void printCSVReport(Vector records, Writer writer, boolean globalAdmin) throws IOException, UnknownFormatException {
        PrintWriter out = new PrintWriter(writer);
        if (records != null) {
            int numOfRec = records.size();
            String record = "";
            for (int i = 0; i < numOfRec; i++) {
                // Every element must be a String[] with no null entries, or the cast or the
                // replace call fails.
                String rec[] = (String[]) records.elementAt(i);
                for (int n = 0; n < rec.length; n++) {
                	// Quotes are doubled and line breaks become spaces so each field stays on one
                	// line, e.g. a"b then CR LF becomes "a""b" after the trim.
                	record = rec[n].replace("\"", "\"\"");
                	record = record.replace('\n', ' ');
                	record = record.replace('\r', ' ');
                    out.print("\""+record.trim()+"\"");
                    if (n < rec.length - 1)
                        out.print(",");
                }
                out.print("\n");
            }
        }
        if (out.checkError()) {
            throw new IOException("Error writing report");
        }
    }

    /**
     * Like the writer above, but each line starts with a label taken from header at the same index
     * as the record.
     */
    private static void printCSVReport(String[] header,Vector records, Writer writer, boolean globalAdmin) throws IOException, UnknownFormatException {
        PrintWriter out = new PrintWriter(writer);
        if (records != null) {
            int numOfRec = records.size();
            String record = "";
            for (int i = 0; i < numOfRec; i++) {
                // header needs at least as many entries as records has elements, and none of them
                // null, or this line throws.
                String head = header[i].trim();
                // A header holding a quote or comma is quoted, with its quotes doubled.
                if (head.indexOf('"') >= 0 || head.indexOf(',') >= 0)
                    head = "\"" + head.replace("\"", "\"\"") + "\"";
                out.print(head);
                // A plain header is written unquoted; the comma after it is written even when the
                // record array is empty.
                out.print(",");
                String rec[] = (String[]) records.elementAt(i);
                for (int n = 0; n < rec.length; n++) {                
                	record = rec[n].replace("\"", "\"\"");
                	record = record.replace('\n', ' ');
                	record = record.replace('\r', ' ');
                    out.print("\""+record.trim()+"\"");
                    if (n < rec.length - 1)
                        out.print(",");
                }
                out.print("\n");
            }
        }
        if (out.checkError()) {
            throw new IOException("Error writing report");
        }
    }
}
