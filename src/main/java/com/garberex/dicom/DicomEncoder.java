/*
 * Encodes a vector of values for one element to the output stream and returns the number of bytes
 * written, so the caller can record the value length. writeValue chooses the path using
 * DDict.getTypeSize. Types with a nonzero fixed size are written one element at a time through
 * writePrimitive. The other types are written either as a raw byte array or as backslash-joined
 * text, and then padded to an even length. For types 24 and 22, bytes are swapped on a copy under
 * transfer syntax 8195.
 */
package com.garberex.dicom;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

class DicomEncoder extends PrimitiveWriter {

    Vector values;

    DicomEncoder(OutputStream out) {
        super(out);
    }
    
    DicomEncoder(OutputStream out, int maxlength) {
        super(out,maxlength);
    }
    
     /**
      * Gives the byte used to pad an odd-length value: 32, an ASCII space, for most types, and 0
      * for types 2, 8, 22 and 24.
      */
     private int paddingFor(int type) {
        switch (type) {
        default:
            return 32;

        case 2:
        case 8:
        case 22:
        case 24:
            return 0;
        }
    }
    
    /**
     * Adds up the byte counts that writePrimitive reports. An empty vector writes nothing and
     * returns 0, and a type with no case in writePrimitive adds 0 for each element.
     */
    int writePrimitives(Vector vector, int type) throws IOException {
        int len = 0;
        for (int j = 0; j < vector.size(); j++)
            len += writePrimitive(vector.elementAt(j), type);

        return len;
    }

    /**
     * Converts one value to the text written for its type. Date, time and date-time values first
     * try the single-value class and fall back to the range class on ClassCastException. A Person
     * is formatted with '^' between its parts, and the string types are only cast. Any other type
     * returns null.
     */
    String toStringValue(Object any, int type) throws IOException {
        switch (type) {
        case 0:
            // the charset writeText encodes with, so every byte is written back unchanged
            return new String((byte[]) any, "ISO-8859-1");

        case 11:
            try {
                return ((DDate) any).toDICOMString();
            }
            catch (ClassCastException e) {
                return ((DDateRange) any).toDICOMString();
            }

        case 15:
            return ((Integer) any).toString();

        case 16:
            return ((Float) any).toString();

        case 18:
            return (String) any;

        case 9:
            return (String) any;

        case 6:
            return (String) any;

        case 13:
            return (String) any;

        case 14:
            return ((Person) any).format('^');

        case 4:
            return (String) any;

        case 7:
            return (String) any;

        case 2:
            return (String) any;

        case 12:
            try {
                return ((DTime) any).toDICOMString();
            }
            catch (ClassCastException e) {
                return ((DTimeRange) any).toDICOMString();
            }
        case 28:
            try {
                return ((DDateTime) any).toDICOMString();
            }
            catch (ClassCastException e) {
                return ((DDateTimeRange) any).toDICOMString();
            }

        case 27:
            return (String) any;
        }
        return null;
    }

    /**
     * Puts a backslash between neighbouring values but not after the last one, and counts one byte
     * per separator on top of what writeText returns. For example, three values whose writeText
     * calls return 1, 2 and 1 give 4 + 2 = 6. An empty vector writes nothing.
     */
    int writeStrings(Vector vector, int type) throws IOException {
        int len = 0;
        for (int i = 0; i < vector.size(); i++) {
            len += writeText(toStringValue(vector.elementAt(i), type));
            if (i != vector.size() - 1) {
                write('\\');
                len++;
            }
        }
        return len;
    }

   

    /**
     * Writes only element 0, which must be a byte[]. Any further elements in the vector are
     * ignored.
     */
    int writeBytes(Vector vector, int type) throws IOException {
        byte buf[] = (byte[]) vector.elementAt(0);
        // type 24 and 22 values (written as OW) are byte-swapped under transfer syntax 8195, leaving the caller's array intact
        if ((type == 24 || type == 22) && getTransferSyntax() == 8195) {
            byte cpy[] = new byte[buf.length];
            System.arraycopy(buf, 0, cpy, 0, cpy.length);
            DicomUtils.swapBytes(cpy);
            write(cpy);
            return cpy.length;
        } else {
            write(buf);
            return buf.length;
        }
    }

    int writeValues(Vector vector, int type) throws IOException {
        return writeValue(vector, type);
    }

    int writeValue(Vector vector, int type) throws IOException {
        int size = DDict.getTypeSize(type);
        // Fixed-size types return here, without the even-length padding below.
        if (size != 0)
            return writePrimitives(vector, type);
        else {
            int len = 0;
            switch (type) {
            // Type 0 is not in this list. Its byte[] therefore goes through writeStrings and the
            // ISO-8859-1 text conversion in toStringValue.
            case 8:
            case 22:
            case 24:
                len += writeBytes(vector, type);
                break;

            default:
                len += writeStrings(vector, type);
                break;
            }
            // values are padded to an even length
            if (len % 2 == 1) {
                // For example, a 5-byte text value gets one space, and the method returns 6; a
                // 4-byte value is returned unchanged.
                write(paddingFor(type));
                len++;
            }
            return len;
        }
    }
}
