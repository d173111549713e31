package com.garberex.dicom;

import java.util.Vector;

class DicomUtils {
    /**
     * Swaps each pair of bytes in byte[]
     * @param bita Array of bytes accepted as input
     */
    static void swapBytes(byte[] bita) {
        byte tmpByte;
        // The array length must be even; an odd length throws ArrayIndexOutOfBoundsException on
        // the last byte, after the earlier pairs have already been swapped.
        for (int i = 0; i < bita.length; i += 2) {
            tmpByte = bita[i];
            bita[i] = bita[i + 1];
            bita[i + 1] = tmpByte;
        }
    }

    /**
     * Sorts a vector of Integers in ascending order
     * @param in Integers to sort
     * @return The sorted vector
     */
    public static Vector bubbleSort(Vector in) {
        boolean sorted;
        int size = in.size();

        // Sorts in place and returns the same Vector. Every element must be an Integer, otherwise
        // a ClassCastException is thrown.
        for (int i = 0; i < size; i++) {
            sorted = true;
            for (int j = 0; j < size - 1; j++) {
                if (
                    ((Integer) in.elementAt(j)).intValue()
                        > ((Integer) in.elementAt(j + 1)).intValue()) {

                    Integer tmp = (Integer) in.elementAt(j + 1);
                    in.setElementAt(in.elementAt(j), j + 1);
                    in.setElementAt(tmp, j);
                    sorted = sorted & false;
                }
            }

            // A pass without any swap means the vector is ordered, so setting i to size ends the
            // outer loop early.
            if (sorted) {
                // no change swapping needed - sorted
                i = size;
            }
        }
        return in;
    }

}
