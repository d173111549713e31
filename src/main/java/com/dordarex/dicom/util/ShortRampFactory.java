package com.dordarex.dicom.util;

/**
 * Create and cache slope transforms between <code>short</code> values.
 *
 */
public final class ShortRampFactory {

    /**
     * Initialize <code>short[] ramp</code> with uniform values 
     * between <code>first</code> and <code>last</code>.
     *     
     * @param ramp      the uniform ramp to initialize.
     * @param first     <code>short</code> value of the first element.
     * @param last      <code>short</code> value of the last element.
     */
    public static void init(short[] ramp, int first, int last) {
        final int diff = last - first;
        final int max = ramp.length-1;
        // A single element takes the midpoint. Because max is ramp.length - 1, a length of 0 gives
        // -1 and leads to an ArrayIndexOutOfBoundsException.
        if (max == 0) {
            ramp[0] = (short) ((first+last)/2);
        } else {
            // Adding (max-1)/2 before dividing rounds to the nearest value, a tie toward first. For
            // example, first 0, last 9 and length 4 give 0, 3, 6, 9. The descending branch
            // subtracts instead, because division truncates toward zero.
            if (diff > 0) { // ensure rounding to nearest integer
                for (int i = 0; i <= max; i++) {
                    ramp[i] = (short) (first+((diff*i+((max-1)>>1))/max));
                }
            } else { // ensure rounding to nearest integer
                for (int i = 0; i <= max; i++) {
                    ramp[i] = (short) (first+((diff*i-((max-1)>>1))/max));
                }
            }
        }
    }

    /**
     * Get a slope transform between two <code>short</code> values from
     * cache or create a new one.  
     * 
     * @param  size length of the requested transform.
     * @param  first <code>short</code> value of the first element.
     * @param  last <code>short</code> value of the last element.
     * @return cached or created new uniform ramp.
     */
    public static short[] create(int size, int first, int last) {
        // The cache is static and unsynchronized, so concurrent callers can corrupt it. Returned
        // arrays are shared with later callers.
        short[] rescaleRamp = lookupCache(size, first, last);
        if (rescaleRamp == null) {
            rescaleRamp = new short[size];
            init(rescaleRamp, first, last);
            updateCache(rescaleRamp);
        }
        return rescaleRamp;
    }
    
    /**
     * Set the capacity of the cache. The default capacity is four.
     * 
     * @param newSize  Size of the new Cache. Must be greater than zero.
     */
    public static void setCacheCapacity(int newSize) {
        if (newSize == _cache.length) { 
            return;
        }
        final short[][] tmp = new short[newSize][];
        System.arraycopy(_cache, 0, tmp, 0, Math.min(_cache.length, newSize));
        _cache = tmp; 
        // This keeps the write position inside the new array. Shrinking the cache keeps only its
        // first entries.
        _writePos = Math.min(_writePos, newSize-1);
    }

    
    private static short[][] _cache = new short[4][];
    
    private static int _writePos = 0;
    
    private static void updateCache(short[] rescaleRamp) {
        _cache[_writePos++] = rescaleRamp;
        _writePos %= _cache.length;
    }

    private static short[] lookupCache(final int size, final int first, final int last) {
        for (int i = 0; i < _cache.length; i++) {
            final short[] rescaleRamp = _cache[i];
            if (rescaleRamp != null 
                    && rescaleRamp.length == size
                    && (rescaleRamp[0] & 0xffff) == first 
                    && (rescaleRamp[size-1] & 0xffff) == last) {
                // The hit moves into the next write slot, and the entry previously there takes the
                // old slot, so recently used ramps are overwritten last.
                _cache[i] = _cache[_writePos];
                updateCache(rescaleRamp);
                return rescaleRamp;
            }
        }
        return null;
    }        
}
