package com.dordarex.dicom.overlay;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

// *****************************************************************************
// Overlay class
// *****************************************************************************
public final class Overlay {
    //-------------------------------------------------------------------------
    // Private attributes
    //-------------------------------------------------------------------------
    private final int _rows;
    private final int _columns;
    private final int _originRow;
    private final int _originColumn;
    private final int _bitsAllocated;
    private final int _bitPosition;
    private final boolean _imbedded;
    private final int _bytePos;
    private final int _bitmask;
    private final byte[] _data;


    // *****************************************************************************
    // Constructors
    // *****************************************************************************
    /**
     *  Constructor for the Overlay object
     *
     * @param  dcmobj             The DICOM data-set which contains the overlay
     * @param  gr                 The overlay group index
     * @exception  DicomException if the overlay is of unknown format
     */
    public Overlay(DicomObject dcmobj, int gr) throws DicomException {
        _rows = dcmobj.getI_ge(gr, 16);
        _columns = dcmobj.getI_ge(gr, 17);
        _originRow = dcmobj.getI_ge(gr, 80, 0);
        _originColumn = dcmobj.getI_ge(gr, 80, 1);

        _bitsAllocated = dcmobj.getI_ge(gr, 256);
        _bitPosition = dcmobj.getI_ge(gr, 258);

        // without own overlay data the overlay is imbedded in the pixel data
        byte[] overlaydata = (byte[]) dcmobj.get_ge(gr, 12288);
        // The assignment inside the condition sets _imbedded; with no overlay data of its own, the
        // overlay reads its bits from the pixel data array.
        _data = (_imbedded = overlaydata == null)
                 ? (byte[]) dcmobj.get(1184) : overlaydata;

        if (_bitsAllocated != 1 && _bitsAllocated != 8 && _bitsAllocated != 16) {
            throw new DicomException("Overlay with " + _bitsAllocated
                    + " bits allocated not supported");
        }
        // Embedded bits are addressed as one cell per pixel, which fits only single-sample pixel
        // data.
        if (_imbedded && dcmobj.getI(461) > 1) {
            throw new DicomException("Overlay imbedded into mulit banded pixel data "
                    + "not supported");
        }

        // Example: bit position 12 gives byte 1 and mask 0x10, the high byte of a two-byte cell
        // stored low byte first.
        _bytePos = _bitPosition / 8;
        _bitmask = 1 << (_bitPosition % 8);
    }


    // *****************************************************************************
    // Getters
    // *****************************************************************************
    /**
     *  Gets the rows attribute of the Overlay object
     *
     * @return    The rows value
     */
    public int getRows() {
        return _rows;
    }


    /**
     *  Gets the columns attribute of the Overlay object
     *
     * @return    The columns value
     */
    public int getColumns() {
        return _columns;
    }


    /**
     *  Gets the originRow attribute of the Overlay object
     *
     * @return    The originRow value
     */
    public int getOriginRow() {
        return _originRow;
    }


    /**
     *  Gets the originColum attribute of the Overlay object
     *
     * @return    The originColumn value
     */
    public int getOriginColumn() {
        return _originColumn;
    }


    // *****************************************************************************
    // Operations
    // *****************************************************************************
    /**
     *  Returns if the overlay has a bit set at the specified location
     *
     * @param  row  The row number (0-based)
     * @param  col  The column number (0-based)
     * @return      true if the overlay has a bit set at the specified location
     */
    public boolean isOverlayAt(int row, int col) {
        // Coordinates are overlay-relative and 0-based; anything outside the overlay reports false
        // and never throws.
        if (row < 0 || row >= _rows || col < 0 || col >= _columns) {
            return false;
        }
        long nr = (long) row * _columns + col;
        long pos;
        int bit;
        switch (_bitsAllocated) {
            case 1:
                // One bit per pixel, packed least significant bit first. Example: pixel 10 is byte
                // 1, mask 0x04.
                pos = nr / 8;
                bit = 1 << (int) (nr & 0x7);
                break;
            case 8:
                // One byte per pixel; only bit position modulo 8 reaches the mask.
                pos = nr;
                bit = _bitmask;
                break;
            case 16:
                pos = nr * 2 + _bytePos;
                bit = _bitmask;
                break;
            default:
                return false;
        }
        // Data shorter than the overlay needs reports false for the missing pixels instead of
        // throwing.
        if (pos < 0 || pos >= _data.length) {
            return false;
        }
        return (_data[(int) pos] & bit) != 0;
    }


    // *****************************************************************************
    // Static methods
    // *****************************************************************************
    /**
     *  List all used overlay groups of data set.
     *
     * @param  dcmobj             the data set
     * @exception  DicomException if one of the overlays is of unknown format
     * @return                    list of all used group indexes
     */
    public static int[] listOverlayGroups(DicomObject dcmobj) throws DicomException {
        int[] tmp = new int[16];
        int n = 0;
        // Scans the 16 even groups 0x6000 to 0x601E; a group counts when getSize_ge reports a
        // nonzero size for element 16, the one read as rows.
        for (int i = 0, gr = 0x6000; i < tmp.length; ++i, gr += 2) {
            if (dcmobj.getSize_ge(gr, 16) > 0) {
                tmp[n++] = gr;
            }
        }

        // The result is ascending and exactly as long as the number found; it is empty when there
        // are none.
        int[] grlist = new int[n];
        System.arraycopy(tmp, 0, grlist, 0, n);
        return grlist;
    }


    /**
     *  Find a free overlay group, or -1 if all are in use.
     *
     * @param  dcmobj the data set
     * @return        the free overlay group index, or -1
     */
    public static int getFreeOverlayGroup(DicomObject dcmobj) throws DicomException {
        // Scans even groups 0x6000 to 0x601E and returns the lowest absent one.
        for (int gr = 0x6000; gr < 0x6020; gr += 2) {
            if (!dcmobj.containsGroup(gr)) {
                return gr;
            }
        }
        return -1;
    }

}
