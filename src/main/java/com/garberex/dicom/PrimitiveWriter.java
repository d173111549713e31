/*
 * Writes one boxed value for a fixed-size type code in binary form, using DicomWriter's integer
 * and text writers, and returns the byte count those writers report. DicomEncoder.writePrimitives
 * calls writePrimitive once per element. The object is cast to the box class that PrimitiveReader
 * produces for the same code, so a value of the wrong class throws ClassCastException. An unknown
 * type code writes nothing and returns 0.
 */
package com.garberex.dicom;

import java.io.IOException;
import java.io.OutputStream;

class PrimitiveWriter extends DicomWriter {

    PrimitiveWriter(OutputStream out) {
        super(out);
    }

    PrimitiveWriter(OutputStream out, int maxlength) {
        super(out,maxlength);
    }

    int writeString(Object obj) throws IOException {
        return writeText((String) obj);
    }

    /**
     * Writes the high 16 bits first, then the full int. The unsigned shift keeps a high half at or
     * above 0x8000 non-negative; for example, 0x00100020 writes 0x0010 first.
     */
    int writeTag(Object obj) throws IOException {
        int tag = ((Integer) obj).intValue();
        return writeInt16(tag >>> 16) + (writeInt16(tag));
    }

    int writeFloat(Object obj) throws IOException {
        return writeInt32(Float.floatToIntBits(((Float) obj).floatValue()));
    }

    int writeDouble(Object obj) throws IOException {
        return writeInt64(Double.doubleToLongBits(((Double) obj).doubleValue()));
    }

    /**
     * Both Long writers narrow to int with intValue, keeping the low 32 bits, so 4294967295
     * reaches writeInt32 as -1.
     */
    int writeLongValue(Object obj) throws IOException {
        return writeInt32(((Long) obj).intValue());
    }

    int writeShort(Object obj) throws IOException {
        return writeInt16(((Short) obj).intValue());
    }

    int writeLongField(Object obj) throws IOException {
        return writeInt32(((Long) obj).intValue());
    }

    int writeIntValue(Object obj) throws IOException {
        return writeInt16(((Integer) obj).intValue());
    }
    
    int writeSignedInt(Object obj) throws IOException {
        return writeInt16(((Integer) obj).intValue());
    }

    
    /**
     * len starts at 0, so a type that falls to default returns 0 without writing anything.
     */
    int writePrimitive(Object obj, int type) throws IOException {
        int len = 0;
        switch (type) {
        case 17:
            len += writeString(obj);
            break;

        case 5:
            len += writeTag(obj);
            break;

        case 26:
            len += writeFloat(obj);
            break;

        case 20:
            len += writeDouble(obj);
            break;

        case 19:
            len += writeLongValue(obj);
            break;

        case 23:
            len += writeShort(obj);
            break;

        case 1:
            len += writeLongField(obj);
            break;

        case 3:
            len += writeIntValue(obj);
            break;
            
        case 21:
            len += writeSignedInt(obj);
            break;
            
        default:
            break;
        }
        return len;
    }
}
