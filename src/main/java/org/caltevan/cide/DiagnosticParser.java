/*
 * Parses one compiler diagnostic line, with the file name already removed, into line, column and
 * an optional extra field. parse must run before getExtra. The constructor's position is kept only
 * if parsing stops early as invalid.
 */
package org.caltevan.cide;

public class DiagnosticParser {
    private int line;

    public boolean isInvalid() {
        return invalid;
    }

    private int column;
    private String[] segments;
    private String[] fields;
    private String text;
    private boolean invalid;

    public DiagnosticParser(int lastLine, int lastColumn, String diagnose) {
        line = lastLine;
        column = lastColumn;
        text = diagnose;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public String getExtra() {
        return fields.length > 2 ? fields[2] : null;
    }

    public DiagnosticParser parse() {
        segments = text.split(":", 2);
        if (segments.length < 2) {
            invalid = true;
            return this;
        }
        segments = segments[1].split(": ", 2);
        if (segments.length < 2) {
            invalid = true;
            return this;
        }
        fields = segments[0].split(":", 3);
        line = 1;
        column = 1;
        if (fields.length > 0) {
            line = Integer.parseInt(fields[0]);
        }
        if (fields.length > 1) {
            column = Integer.parseInt(fields[1]);
        }
        invalid = false;
        return this;
    }

    @Override
    public String toString() {
        return line + ":" + column + ":" + (segments == null ? text : segments[segments.length - 1]);
    }
}
