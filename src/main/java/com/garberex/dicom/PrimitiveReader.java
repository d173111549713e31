/*
 * Reads one binary value for a fixed-size type code and boxes it, using the integer and text reads
 * inherited from DicomReader. DicomInputStream.readValues calls readPrimitive once for each value.
 * It returns null for a type code it has no case for, and each box class matches what
 * PrimitiveWriter casts to when writing.
 */
package com.garberex.dicom;

import java.io.IOException;
import java.io.InputStream;

class PrimitiveReader extends DicomReader {

    PrimitiveReader(InputStream in) {
        super(in);
    }
    
    PrimitiveReader(InputStream in, int maxlength) {
        super(in,maxlength);
    }

    /**
     * Type 17 is always four characters, which matches the 4-character check in
     * ValueConverter.parseValue.
     */
    String readString() throws IOException {
        return readText(4);
    }

    /**
     * Java evaluates the operands left to right, so the first 16-bit read becomes the high half.
     * For example, 0x0010 followed by 0x0020 gives 0x00100020.
     */
    Integer readTag() throws IOException {
        return new Integer((readUInt16() << 16) + readUInt16());
    }

    Float readFloat() throws IOException {
        return new Float(Float.intBitsToFloat(readInt32()));
    }

    Double readDouble() throws IOException {
        return new Double(Double.longBitsToDouble(readInt64()));
    }

    /**
     * Type 19 is read with readUInt32, while type 1 goes through readInt32; both are boxed as
     * Long.
     */
    Long readLong() throws IOException {
        return new Long(readUInt32());
    }

    Short readShort() throws IOException {
        return new Short((short) readInt16());
    }

    Long readUnsignedInt() throws IOException {
        return new Long(readInt32());
    }
    
    Integer readIntValue() throws IOException {
        return new Integer(readUInt16());
    }

    /**
     * Type 21 is read exactly like type 3, through readUInt16 into an Integer.
     */
    Integer readSignedInt() throws IOException {
        return new Integer(readUInt16());
    }

    Object readPrimitive(int type) throws IOException {
        switch (type) {
        case 17:
            return readString();

        case 19:
            return readLong();
            
        case 1:
            return readUnsignedInt();

        case 21:
            return readSignedInt();
            
        case 23:
            return readShort();
            
        case 3:
            return readIntValue();

        case 26:
            return readFloat();

        case 5:
            return readTag();

        case 20:
            return readDouble();

        }
        return null;
    }
}
