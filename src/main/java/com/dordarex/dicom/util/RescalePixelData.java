/*
 * Resamples one or all frames of a PixelMatrix to toRows by toColumns by picking the nearest
 * source sample, without interpolating. The constructor gets two index ramps from ShortRampFactory
 * that map each target row and column to a source row and column, and the copy methods take
 * samples by those indexes. rescaleFrame checks the frame index and placement, then checks or
 * allocates the destination through checkDest. It picks a copier by planar configuration and bytes
 * per sample, while rescale stacks all frames vertically in one array.
 */
package com.dordarex.dicom.util;

import com.garberex.dicom.DicomException;

/**
 * Rescales Pixel Data samples represented by a <code>PixelMatrix</code> 
 * from (rows x columns) to arbitrary (toRows x toColumns) dimensions. 
 */
public class RescalePixelData {

    /**
     * Creates a <code>RescalePixelData</code> object which allows to transform
     * <code>pixelMatrix.pixelData</code> from  (<code>pixelMatrix.rows</code>, 
     * <code>pixelMatrix.columns</code>) to the specified (<code>toRows</code>,
     * <code>toColumns</code>) dimensions.
     * 
     * @param pixelMatrix   pixel sample data to transform.
     * @param toRows        number of rows of the transformed image.
     * @param toColumns     number of columns of the transformed image.
     * 
     * @throws IllegalArgumentException        if <code>toRows</code> is smaller 
     *                                         than one or greater than 10000. 
     */
    public RescalePixelData(PixelMatrix pixelMatrix, int toRows, int toColumns) 
            throws IllegalArgumentException, UnsupportedOperationException, DicomException {
        this.pixelMatrix = pixelMatrix;
        
        if (toRows < 1 || toRows > 10000) {
            throw new IllegalArgumentException();
        }
        this.toRows = toRows;
        this.toColumns = toColumns;
        // The ramps run evenly from 0 to the last source index, rounded to the nearest value; rows
        // 10 and toRows 4 give source rows 0, 3, 6, 9. ShortRampFactory may hand the same array to
        // other callers from its cache, so these arrays are only read here.
        rescaleRows = ShortRampFactory.create(this.toRows, 0, pixelMatrix.rows-1);
        rescaleColumns = ShortRampFactory.create(this.toColumns, 0, pixelMatrix.columns-1);
    }

    public byte[] rescale(byte[] dest) 
            throws IndexOutOfBoundsException, IllegalArgumentException {
        // Frames are stacked top to bottom: with 3 frames and toRows 100, dest has 300 rows and
        // frame 2 starts at row 200.
        final int totRows = toRows * pixelMatrix.numberOfFrames;
        dest = checkDest(dest, totRows, toColumns);
        for (int f = 0; f < pixelMatrix.numberOfFrames; f++) {
            rescaleFrame(f, dest, toRows*f, 0, totRows, toColumns);
        }
        return dest;
    }
    
    public byte[] rescaleFrame(int frameIndex, byte[] dest) 
            throws IndexOutOfBoundsException, IllegalArgumentException {
        return rescaleFrame(frameIndex, dest, 0, 0, toRows, toColumns);
    }

    /**
     * Writes the frame as a toRows by toColumns block whose top-left corner sits at (row, col) in
     * a dest of totRows by totColumns pixels, so several frames can share one image.
     */
    public byte[] rescaleFrame(int frameIndex, byte[] dest, int row, int col, 
            int totRows, int totColumns) 
            throws IndexOutOfBoundsException, IllegalArgumentException {
        if (frameIndex >= pixelMatrix.numberOfFrames) {
                throw new IndexOutOfBoundsException();
        }
        // The block must fit inside dest: with totColumns 512 and toColumns 256, col may run from
        // 0 to 256.
        if (row < 0 || row+toRows > totRows) {
            throw new IllegalArgumentException();          
        }
        if (col < 0 || col+toColumns > totColumns) {            
            throw new IllegalArgumentException();          
        }
        dest = checkDest(dest, totRows, totColumns);
        // Planar configuration 0 keeps all samples of a pixel together, so whole pixels are copied
        // whatever the sample size; any other value is copied plane by plane.
        if (pixelMatrix.planarConfiguration == 0) {
            return rescaleSamplesByPixel(frameIndex, dest, row, col, totRows, totColumns);
        } else if (pixelMatrix.bytesAllocated == 1) {
            return rescaleByteDataByPlane(frameIndex, dest, row, col, totRows, totColumns);
        } else {
            return rescaleWordDataByPlane(frameIndex, dest, row, col, totRows, totColumns);
        }
    }

    private byte[] checkDest(byte[] dest, final int totRows, final int totColumns) {
        // The expected length is in bytes: a 256 by 256 destination with 2 bytes per sample and 1
        // sample per pixel needs 131072.
        final int expLen = totRows * totColumns * pixelMatrix.bytesAllocated * 
                pixelMatrix.samplesPerPixel;
        if (dest == null) { 
            dest = new byte[expLen];
        } else if (dest.length != expLen) {
            throw new IllegalArgumentException("dest.length[" + dest.length
                    + "] != totRows[" + totRows + " * totColumns[" + totColumns
                    + "] * " + (pixelMatrix.bytesAllocated 
                            * pixelMatrix.samplesPerPixel));
        }
        return dest;
    }

    private byte[] rescaleWordDataByPlane(int frameIndex, byte[] dest, int row, int col,
            int totRows, int totColumns) {
        // Each destination plane holds totRows*totColumns two-byte samples, and the planes follow
        // one another.
        final int planeSize = totRows*totColumns*2;
        final int srcRowSize = pixelMatrix.columns<<1;
        final byte[] src = pixelMatrix.pixelData;
        for (int p = 0; p < pixelMatrix.samplesPerPixel; p++) {
            for (int y = 0; y < toRows; y++) {
                int dstPos = ((col+(row+y)*totColumns)<<1) + p*planeSize;
                // frameSize and planeSize are added as byte offsets into pixelData.
                int srcPos = frameIndex*pixelMatrix.frameSize + p*pixelMatrix.planeSize 
                        + rescaleRows[y]*srcRowSize;
                for (int x = 0; x < toColumns; x++) {
                    // Both bytes of a sample are copied in order, so the source byte order is
                    // kept.
                    dest[dstPos++] = src[srcPos + (rescaleColumns[x] << 1)+0];
                    dest[dstPos++] = src[srcPos + (rescaleColumns[x] << 1)+1];
                }
            }
        }
        return dest;
    }
    
    private byte[] rescaleByteDataByPlane(int frameIndex, byte[] dest, int row, int col,
            int totRows, int totColumns) {
        final int planeSize = totRows*totColumns;
        final int srcRowSize = pixelMatrix.columns;
        final byte[] src = pixelMatrix.pixelData;
        for (int p = 0; p < pixelMatrix.samplesPerPixel; p++) {
            for (int y = 0; y < toRows; y++) {
                int dstPos = col+(row+y)*totColumns + p*planeSize;
                int srcPos = frameIndex*pixelMatrix.frameSize + p*pixelMatrix.planeSize 
                        + rescaleRows[y]*srcRowSize;
                for (int x = 0; x < toColumns; x++) {
                    dest[dstPos++] = src[srcPos+rescaleColumns[x]];
                }
            }
        }
                return dest;
    }

    private byte[] rescaleSamplesByPixel(int frameIndex, byte[] dest, int row, int col,
            int totRows, int totColumns) {
        final int pixelSize = pixelMatrix.samplesPerPixel*pixelMatrix.bytesAllocated;
        final int srcRowSize = pixelMatrix.columns*pixelSize;
        final byte[] src = pixelMatrix.pixelData;
        for (int y = 0; y < toRows; y++) {
            int dstPos = (col+(row+y)*totColumns)*pixelSize;
            int srcPos = frameIndex*pixelMatrix.frameSize + rescaleRows[y]*srcRowSize;
            for (int x = 0; x < toColumns; x++) {
                int srcSubPos = srcPos + rescaleColumns[x]*pixelSize;
                // b only counts the pixelSize repeats; both positions increase, so the bytes of a
                // pixel keep their order.
                for (int b = pixelSize; b-- > 0;) {
                    dest[dstPos++] = src[srcSubPos++];
                }
            }
        }
        return dest;
    }

    private final PixelMatrix pixelMatrix;
    
    /**
     * Source row for each destination row, with toRows entries; rescaleColumns below does the same
     * for columns, with toColumns entries.
     */
    private final short[] rescaleRows;

    private final short[] rescaleColumns;
    
    private final int toRows, toColumns;
}
