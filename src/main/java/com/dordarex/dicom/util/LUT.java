package com.dordarex.dicom.util;

/**
 * Lookup table over the input values offset ... offset+length-1. Inputs outside that range take
 * the first or the last entry.
 */
public abstract class LUT {

    /** First mapped input value; may be negative for signed pixel data. */
    protected final int _offset;

    protected LUT(int offset) {
        _offset = offset;
    }

    public abstract int getLength();

    /** Index into the table for the input value, clamped to the table. */
    protected final int index(int in) {
        int i = in - _offset;
        // Offset -10 and length 4 map -12 to 0, -8 to 2 and 5 to 3. An empty table yields -1.
        return i < 0 ? 0 : i >= getLength() ? getLength() - 1 : i;
    }

    public String toString() {
        return getClass().getName() + "[offset=" + _offset + ", length=" + getLength() + "]";
    }

    /**
     * Table with 16-bit entries.
     */
    public static class Short extends LUT {

        private final short[] _data;

        public Short(int offset, short[] data) {
            super(offset);
            // The array is held as given, so later changes by the caller show in lookups.
            _data = data;
        }

        public int getLength() {
            return _data.length;
        }

        public short lookupShort(int in) {
            return _data[index(in)];
        }

        /**
         * Returns a table with newLength entries over the same input offset; entry i takes the
         * value of the nearest entry of this table.
         */
        public LUT rescaleLength(int newLength) {
            short[] ramp = ShortRampFactory.create(newLength, 0, _data.length - 1);
            short[] data = new short[newLength];
            for (int i = 0; i < newLength; ++i) {
                // Ramp values are shorts; masking reads them unsigned, so indices above 32767 stay
                // positive.
                data[i] = _data[ramp[i] & 0xffff];
            }
            return new Short(_offset, data);
        }
    }

    /**
     * Table with 8-bit entries.
     */
    public static class Byte1 extends LUT {

        private final byte[] _data;

        public Byte1(int offset, byte[] data) {
            super(offset);
            _data = data;
        }

        public int getLength() {
            return _data.length;
        }

        public byte lookupByte(int in) {
            return _data[index(in)];
        }
    }
}
