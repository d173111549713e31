/*
 * Reads an element's value from the input stream into a Vector, doing the reverse of DicomEncoder.
 * readValue chooses the path using DDict.getTypeSize. Fixed-size types are read as a count of
 * primitives through readPrimitive. Types 0, 8, 22 and 24 are read as a single byte array. All
 * other types are read as text split on backslashes, trimmed, and turned by parseText into
 * strings, numbers, persons or date/time objects. readValues, readStrings and readBytes also store
 * their result in the values field, replacing the previous one.
 */
package com.garberex.dicom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

class DicomInputStream extends PrimitiveReader {

    /**
     * Values up to this many bytes are read into a single array; longer values are collected in
     * chunks of this size.
     */
    private static final int READ_CHUNK_SIZE = 65536;

    Vector values;

    DicomInputStream(InputStream in) {
        super(in);
    }
    
    DicomInputStream(InputStream in, int maxlength) {
        super(in,maxlength);
    }
    
    /**
     * Here length is a count of primitives, which readValue works out from the byte length. For a
     * type that readPrimitive has no case for, every entry is null.
     */
    Vector readValues(int type, int length) throws IOException {
        values = new Vector();
        resetCounter();
        for (int i = 0; i < length; i++)
            values.addElement(readPrimitive(type));
        return values;
    }

    /**
     * Each of the as...Text methods returns its text unchanged; parseText sends each plain text
     * type through one of them.
     */
    String asAeText(String text) {
        return text;
    }

    String asLoText(String text) {
        return text;
    }

    String asCsText(String text) {
        return text;
    }

    String asDsText(String text) {
        return text;
    }

    String asIsText(String text) {
        return text;
    }

    String asLtText(String text) {
        return text;
    }

    /**
     * If the DTime constructor throws NumberFormatException, the text is parsed again as a
     * DTimeRange. ValueConverter.parseValue instead chooses the range class by looking for a '-'.
     */
    Object parseTimeOrRange(String text) {
        try {
            return new DTime(text);
        }
        catch (NumberFormatException nfe) {
            return new DTimeRange(text);
        }
    }

    String asUtText(String text) {
        return text;
    }

    Object parseDateTimeOrRange(String text) {
        try {
            return new DDateTime(text);
        }
        catch (NumberFormatException nfe) {
            return new DDateTimeRange(text);
        }
    }

    String asPnText(String text) {
        return text;
    }

    /**
     * Text that is not a number throws NumberFormatException, and readStringList does not catch
     * it.
     */
    Float parseFloat(String text) {
        return new Float(text);
    }

    Integer parseInteger(String text) {
        return new Integer(text);
    }

    Person parsePerson(String text) {
        return new Person(text);
    }

    Object parseDateOrRange(String text) {
        try {
            return new DDate(text);
        }
        catch (NumberFormatException nfe) {
            return new DDateRange(text);
        }
    }

    /**
     * Turns one trimmed token into the object stored for its type. Any other type returns null,
     * and readStringList stores that null in place of the token.
     */
    Object parseText(String token, int type) {
        switch (type) {
        case 2:
            return asPnText(token);

        case 4:
            return asAeText(token);

        case 6:
            return asCsText(token);

        case 7:
            return asIsText(token);

        case 9:
            return asLoText(token);

        case 18:
            return asDsText(token);

        case 13:
            return asLtText(token);

        case 27:
            return asUtText(token);

        case 14:
            return parsePerson(token);

        case 11:
            return parseDateOrRange(token);

        case 28:
            return parseDateTimeOrRange(token);

        case 12:
            return parseTimeOrRange(token);

        case 15:
            return parseInteger(token);

        case 16:
            return parseFloat(token);
        }
        return null;
    }

    /**
     * StringTokenizer drops empty tokens. So A, backslash, backslash, B gives only A and B, and
     * empty text gives an empty vector.
     */
    Vector readStrings(int length) throws IOException {
        values = new Vector();
        StringTokenizer st = new StringTokenizer(readText(length), "\\");
        while (st.hasMoreTokens())
            values.addElement(st.nextToken());
        return values;
    }

    Vector readStringList(int type, int length) throws IOException {
        Vector strings;
        // dates may also come as a run of fixed 8-character values without separators
        if (type == 11 && length % 8 == 0) {
            // For example, 16 non-space characters with no backslash give two 8-character
            // substrings. A trailing space or a backslash sends the text down the tokenizer path
            // instead. Length 0 gives an empty vector.
            String buf = readText(length);
            strings = new Vector();
            // A run fills the length; padded or separated dates are taken as in readStrings.
            if (buf.trim().length() != length || buf.indexOf('\\') != -1) {
                StringTokenizer st = new StringTokenizer(buf, "\\");
                while (st.hasMoreTokens())
                    strings.addElement(st.nextToken());
            } else
                for (int i = 0; i < length / 8; i++)
                    strings.addElement(buf.substring(i * 8, (i + 1) * 8));

        } else {
            strings = readStrings(length);
        }
        // Each token is trimmed before parsing, so padding spaces never reach parseText.
        for (int i = 0; i < strings.size(); i++) {
            Object o = strings.elementAt(i);
            o = ((String) o).trim();
            o = parseText((String) o, type);
            strings.setElementAt(o, i);
        }
        return strings;
    }

    private byte[] readBlock(int length) throws IOException {
        // A negative length is rejected here, before any array is allocated.
        if (length < 0)
            throw new IOException("Invalid value length: " + length);
        if (length <= READ_CHUNK_SIZE) {
            byte buffer[] = new byte[length];
            readFully(buffer);
            return buffer;
        }
        // large values are read piecewise so memory grows only with the data actually present
        ByteArrayOutputStream bout = new ByteArrayOutputStream(READ_CHUNK_SIZE);
        byte chunk[] = new byte[READ_CHUNK_SIZE];
        int remaining = length;
        while (remaining > 0) {
            // The last chunk is cut down to the remainder, so readFully never reads past the
            // value. For example, a length of 150000 reads 65536, then 65536, then 18928 bytes.
            if (remaining < chunk.length)
                chunk = new byte[remaining];
            readFully(chunk);
            bout.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return bout.toByteArray();
    }

    Vector readBytes(int type, int length) throws IOException {
        // The whole value becomes a single byte[] element of the returned vector.
        byte buffer[] = readBlock(length);
        // type 24 values are byte-swapped under transfer syntax 8195
        if (type == 24 && getTransferSyntax() == 8195)
            DicomUtils.swapBytes(buffer);
        values = new Vector();
        values.addElement(buffer);
        return values;
    }

    Vector readValue(int type, int length) throws IOException {
        // A fixed-size type's byte length is divided by its size to get the value count. For
        // example, 12 bytes of a 4-byte type give 3 values, and any bytes left over are not read
        // here.
        int len = DDict.getTypeSize(type);
        Vector v;
        // fixed-size types are read as a sequence of binary values
        if (len != 0)
            v = readValues(type, length / len);
        else {
            // Type 0 takes the byte path here, so on reading its value comes back as a byte[]
            // rather than text.
            switch (type) {
            case 0:
            case 8:
            case 22:
            case 24:
                v = readBytes(type, length);
                break;

            default:
                v = readStringList(type, length);
            }
        }
        return v;
    }
}
