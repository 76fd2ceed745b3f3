package org.caltevan.edit;

import org.caltevan.edit.callback.DocumentBuffer;

/**
 * Applies replacement records of the form offset, length, text to a buffer, keeping cursor
 * positions consistent with the edits.
 */
public class RecordApplier
{
    private final DocumentBuffer target;
    private final byte[] bytes;
    private final String[] lines;
    private final int[] cursors;

    public RecordApplier(String records, DocumentBuffer target)
    {
        this.target = target;
        bytes = this.target.getBytes();
        cursors = target.getCursors();
        lines = records.split("\n");
    }

    public void applyRecords()
    {
        if (lines.length > 0)
        {
            int lastByteOffset = 0;
            int charOffset = 0;
            int shift = 0;
            for (String line : lines)
            {
                if (line.endsWith("</replacement>"))
                {
                    String[] parts = line.split("'", 5);
                    if (parts.length == 5)
                    {
                        String replacement = parts[4].substring(1, parts[4].indexOf("<"));
                        // Offsets in a record are byte positions in the original content, before
                        // any record is applied.
                        int byteOffset = Integer.parseInt(parts[1]);
                        int byteLength = Integer.parseInt(parts[3]);
                        // Turns the byte length into a character count by decoding that byte range
                        // with the platform default charset.
                        int length = new String(bytes, byteOffset, byteLength).length();
                        // Accumulates the character offset of byteOffset one span at a time, so
                        // records must come in ascending order.
                        charOffset += new String(bytes, lastByteOffset, byteOffset - lastByteOffset).length();

                        // shift is the net length change from earlier records, e.g. replacing 3
                        // characters with 5 moves later offsets by +2.
                        final int offset = charOffset + shift;
                        if (replacement.length() > 0)
                            replacement = replacement.replace("&#10;", "\n").replace("&#13;", "\r").replace("&lt;", "<").replace("&amp;", "&");

                        // Apply replacement
                        target.replaceRange(offset, length, replacement);

                        // Adjust cursors after replacement (moving them to the start of the
                        // region if they lie within the replaced region).
                        for (int i = 0; i < cursors.length; i++) {
                            // Cursors at or past the end of the region shift by the length change,
                            // and cursors inside it snap to its start.
                            if (cursors[i] >= offset + length) {
                                cursors[i] -= length;
                                cursors[i] += replacement.length();
                            } else if (cursors[i] > offset) {
                                cursors[i] = offset;
                            }
                        }

                        lastByteOffset = byteOffset;
                        shift += replacement.length() - length;
                    }
                }
            }
            // Closes the edit session once, after all records have been applied.
            target.endEdit("xml");
        }
    }
}
