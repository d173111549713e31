package com.garberex.dicom.image;

//This class provides utility functions for unsigned Bytevalues!
class UnsignedBytes
{
    /**
     * Maps -128 to 127 onto 0 to 255, e.g. -1 to 255.
     */
    static int toUnsigned(byte b)
    {
        return b & 0xff;
    }
}
