/*
 * Builds small 8-bit icon images from pixel matrices and stores them in a DicomObject, either as
 * one raw pixel data value or as one JPEG fragment per frame. createIconMatrix shrinks a matrix to
 * fit maxRows by maxColumns, then renders monochrome data through a byte LUT or applies the
 * configured color conversion. setIconDicomObject writes that matrix and its image attributes.
 * createJpegDicomObject goes further and rewrites an existing object in place as a derived,
 * JPEG-compressed instance with a new UID, a back reference and new file meta information. The
 * setters change state shared by all these calls, so they must be set before any create method
 * runs.
 */
package com.dordarex.dicom.service;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.dordarex.dicom.media.FileMetaInformation;
import com.dordarex.dicom.util.LUT;
import com.dordarex.dicom.util.LUTFactory;
import com.dordarex.dicom.util.PixelMatrix;
import com.dordarex.dicom.util.UIDUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class IconFactory {

    /**
     * Chooses how createIconMatrix treats non-monochrome input; monochrome input ignores this
     * setting.
     */
    public static final int COLOR_TO_GRAY = 0;
    public static final int COLOR_AS_ORIGINAL = 1;
    public static final int COLOR_TO_PALETTE = 2;

    /**
     * With -1, or any value not above zero in either field, createIconMatrix skips scaling
     * entirely.
     */
    private int maxRows = -1;
    private int maxColumns = -1;
    private int convertColor = COLOR_AS_ORIGINAL;
    private boolean jpeg = false;
    private float jpegQuality = 0.5f;
    /**
     * Only matters when createIconMatrix actually rescales: then true keeps every frame, while
     * false keeps only the representative frame.
     */
    private boolean jpegMultiframe = false;
    
    public IconFactory() {}
    
    public IconFactory(int maxRows, int maxColumns) {
        this.maxRows = maxRows;
        this.maxColumns = maxColumns;
    }
    
    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }
    
    public int getMaxRows() {
        return maxRows;
    }
    
    public void setMaxColumns(int maxColumns) {
        this.maxColumns = maxColumns;
    }
    
    public int getMaxColumns() {
        return maxColumns;
    }
   
    public final int getColorConvert() {
        return convertColor;
    }
    
    public final boolean isJpeg() {
        return jpeg;
    }

    public final float getJpegQuality() {
        return jpegQuality;
    }
    
    public final boolean isJpegMultiframe() {
        return jpegMultiframe;
    }
    
    public void setColorConvert(int convertColor) {
        this.convertColor = convertColor;
    }
    
    public void setJpeg(boolean jpeg) {
        this.jpeg = jpeg;
    }
    
    public void setJpegQuality(float jpegQuality) {
        this.jpegQuality = jpegQuality;
    }
    
    public void setJpegMultiframe(boolean jpegMultiframe) {
        this.jpegMultiframe = jpegMultiframe;
    }

    /**
     * The target never exceeds the source, so icons are never enlarged. For example, a 512x512
     * source with limits 64x64 asks adjustRescaleDimension for 64x64. If the adjusted size equals
     * the source size, the matrix is used unscaled with all its frames.
     */
    public PixelMatrix createIconMatrix(PixelMatrix src, LUT.Byte1 lut) throws DicomException, IOException {
        if (maxRows > 0 && maxColumns > 0) {
            PixelMatrix.Dimension d = src.adjustRescaleDimension(
                    Math.min(maxRows, src.getRows()),
                    Math.min(maxColumns, src.getColumns()));
            if (d.columns != src.getColumns() || d.rows != src.getRows()) {
                src = jpeg && jpegMultiframe
                        ? src.rescale(d.rows, d.columns, null)
                        : src.rescaleFrame(src.getRepresentativeFrameNumber() - 1, d.rows, d.columns, null);
            }
        }
        // Monochrome input always goes through the LUT to grayscale, whatever convertColor holds,
        // so callers must pass a non-null LUT for it.
        if (src.isMonochrome()) {
            return src.preformatGrayscale(lut, null);
        }
        switch (convertColor) {
            case COLOR_AS_ORIGINAL:
                return src;
            case COLOR_TO_GRAY:
                return src.convertToGrayscale(null);
            case COLOR_TO_PALETTE:
                return src.convertToPaletteColor(null);
            // Reached for any int outside the three constants, because setColorConvert accepts any
            // value.
            default :
                throw new RuntimeException();
        }        
    }

    
    public DicomObject createIconDicomObject(DicomObject src) throws DicomException, IOException {
        PixelMatrix pm = PixelMatrix.create(src);
        // A LUT is built only for monochrome data, matching the rule in createIconMatrix.
        LUT.Byte1 lut = pm.isMonochrome() ? LUTFactory.createByteLUT(pm, src) : null;
        return createIconDicomObject(pm, lut);
    }
       
    public DicomObject createIconDicomObject(PixelMatrix src, LUT.Byte1 lut) throws DicomException, IOException {
        // The result holds only the attributes that setIconDicomObject writes.
        DicomObject dst = new DicomObject();
        setIconDicomObject(dst, src, lut);
        return dst;
    }

    public void createJpegDicomObject(DicomObject dcm) throws DicomException, IOException {
        PixelMatrix src = PixelMatrix.create(dcm);
        LUT.Byte1 lut = src.isMonochrome() ? LUTFactory.createByteLUT(src, dcm) : null;
        createJpegDicomObject(dcm, src, lut);
    }
       
    /**
     * Rewrites dcm in place. The jpeg check comes before any change, so dcm is left unaltered when
     * it fails.
     */
    public void createJpegDicomObject(DicomObject dcm, PixelMatrix src, LUT.Byte1 lut) throws DicomException, IOException {
        if (!this.jpeg) {
            throw new IllegalStateException("setJpeg(true)");
        }
        // Measured before setIconDicomObject overwrites element 1184. It is held as a float so the
        // ratio written later keeps its fraction.
        float oldPixelDataLength = ((byte[]) dcm.get(1184)).length;
        int oldRows = src.getRows();
        int oldCols = src.getColumns();
        setIconDicomObject(dcm, src, lut);
        dcm.set(58, "DERIVED", 0);
        // Compares the old size with the values setIconDicomObject just wrote to 466 and 467. For
        // example, a 512x512 source turned into a 64x64 icon gets the longer text.
        dcm.set(122, 
                (oldRows <= dcm.getI(466) && oldCols <= dcm.getI(467))
                   ? "8-bit rendering, JPEG lossy compression"
                   : "Reduced pixel resolution, 8-bit rendering, JPEG lossy compression");
        // Copies the old values of 62 and 63 before they are overwritten below, so this must stay
        // ahead of those sets.
        DicomObject refImage = new DicomObject();
        refImage.set(115, dcm.get(62));
        refImage.set(116, dcm.get(63));
        dcm.set(123, refImage);
        dcm.set(62, "1.2.840.10008.5.1.4.1.1.7");
        // The same new UID goes into 63 and into the file meta information, so the two agree.
        String sopiuid = UIDUtils.createUID();
        dcm.set(63, sopiuid);
        dcm.set(83, "WKS");
        dcm.set(504, "01");
        // Old pixel bytes divided by the new encoded bytes. For example, 524288 / 8192 gives 64.0.
        dcm.set(1313, new Float(oldPixelDataLength / calcPixelDataSize(dcm)));
        // Among the removed elements are 470, 308 and 473, which Resampler uses for pixel spacing
        // and aspect ratio.
        dcm.deleteItem(490);
        dcm.deleteItem(489);
        dcm.deleteItem(491);
        dcm.deleteItem(505);
        dcm.deleteItem(487);
        dcm.deleteItem(488);
        dcm.deleteItem(492);
        dcm.deleteItem(510);
        dcm.deleteItem(470);
        dcm.deleteItem(308);
        dcm.deleteItem(473);
        dcm.setFileMetaInformation(new FileMetaInformation("1.2.840.10008.5.1.4.1.1.7", 
                sopiuid, "1.2.840.10008.1.2.4.50"));
    }

    /**
     * Sums the length of every value of element 1184, including the empty value at index 0 that
     * setIconDicomObject adds, so the total is the encoded frames plus their padding.
     */
    private static int calcPixelDataSize(DicomObject dcm) {
        int size = 0;
        for (int i = 0, len = dcm.getSize(1184); i < len; ++i) {
            size += ((byte[]) dcm.get(1184, i)).length;
        }
        return size;
    }
    
    void setIconDicomObject(DicomObject dcm, PixelMatrix src, LUT.Byte1 lut) throws DicomException, IOException {
        PixelMatrix dst = createIconMatrix(src, lut);
        // An RGB icon keeps its three samples, a palette icon its palette. JPEG holds color as
        // YCbCr.
        boolean ybr = jpeg && !dst.isMonochrome();
        // Three samples for RGB, and for any color image under JPEG; one sample for monochrome and
        // for uncompressed palette images.
        dcm.set(461, new Integer(dst.isRGB() || ybr ? 3 : 1));
        dcm.set(462, ybr ? "YBR_FULL_422" : dst.getPhotometricInterpretation());
        if (dst.isRGB() || ybr) {
            // Planar value 1 only for uncompressed color stored by plane; JPEG output always gets
            // 0.
            dcm.set(463, new Integer(!jpeg && dst.isColorByPlane() ? 1 : 0));
        }
        // Palette tables are written only without JPEG, because JPEG color is stored as YBR
        // instead.
        if (dst.isPaletteColor() && !jpeg) {
            setPalette(dcm, 494, 498, dst.getRedPalette());
            setPalette(dcm, 495, 499, dst.getGreenPalette());
            setPalette(dcm, 496, 500, dst.getBluePalette());
        }
        dcm.set(466, new Integer(dst.getRows()));
        dcm.set(467, new Integer(dst.getColumns()));
        // These four values are fixed and do not depend on the source matrix.
        dcm.set(475, new Integer(8));
        dcm.set(476, new Integer(8));
        dcm.set(477, new Integer(7));
        dcm.set(478, new Integer(0));
        // Without JPEG, the pixel data is a single value and no frame count is written.
        if (!jpeg) {
            //save iconimage
            dcm.set(1184, dst.getPixelData());
            return;
        }
        int frames = dst.getNumberOfFrames();
        if (frames > 1)
            dcm.set(464, new Integer(frames));
        // Index 0 holds an empty value, so frame i is stored at index i+1. A 3-frame icon fills
        // indices 0 to 3.
        dcm.set(1184, new byte[0], 0);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        for (int i = 0; i < frames; ++i) {
            writeJpeg(bout, dst, i, this.jpegQuality);
            // pad each encoded frame to an even length
            if ((bout.size() & 1) != 0) {
                bout.write(0);
            }
            // Copying and then resetting lets one buffer serve every frame; without the reset,
            // each fragment would also hold the frames before it.
            dcm.set(1184, bout.toByteArray(), i+1);
            bout.reset();
        }
    }
    
    /**
     * Writes an 8-bit palette as descriptor {entries, 0, 16} and 16-bit data.
     */
    private static void setPalette(DicomObject dcm, int descriptor, int data, byte[] palette)
            throws DicomException {
        // Each 8-bit entry fills both bytes of its 16-bit word, so 0xAB becomes 0xABAB and 0xFF
        // becomes 0xFFFF, keeping the full range.
        byte[] b = new byte[palette.length << 1];
        for (int i = 0; i < palette.length; ++i) {
            b[i << 1] = b[(i << 1) + 1] = palette[i];
        }
        dcm.set(descriptor, new Integer(palette.length), 0);
        dcm.set(descriptor, new Integer(0), 1);
        dcm.set(descriptor, new Integer(16), 2);
        dcm.set(data, b);
    }

    /**
     * Writes one frame to a file, replacing any existing content, and closes the stream even when
     * encoding fails.
     */
    public static void storeJpeg(File file, PixelMatrix matrix, int frame, float jpegQuality) 
            throws IOException, ImageFormatException {
        if (Debug.DEBUG > 1) Debug.out.println("jdicom: store jpeg to " + file);
        OutputStream out = new FileOutputStream(file);
        try {
            writeJpeg(out, matrix, frame, jpegQuality);
        } finally {
            out.close();
        }
    }
    
    public static void writeJpeg(OutputStream out, PixelMatrix matrix, int frame, float jpegQuality) 
            throws IOException, ImageFormatException {
        BufferedImage bi = matrix.createBufferedImage(frame);        
        JPEGImageEncoder encoder =  JPEGCodec.createJPEGEncoder(out);
        // Palette images are encoded with the encoder's defaults, so jpegQuality and density are
        // ignored for them.
        if (matrix.isPaletteColor()) {
            encoder.encode(bi);
            return;
        }
        JPEGEncodeParam param = JPEGCodec.getDefaultJPEGEncodeParam(bi);
        param.setQuality(jpegQuality, false);
        // Spacing is in millimetres per pixel, with index 1 used for X and index 0 for Y. Spacing
        // of 0.5 gives 25.4 / 0.5 = 50.8, which is truncated to 50 dots per inch.
        float[] pixelSpacing = matrix.getPixelSpacing();
        if (pixelSpacing != null) {
            param.setDensityUnit(JPEGEncodeParam.DENSITY_UNIT_DOTS_INCH);
            param.setXDensity( (int) (MM_PER_INCH / pixelSpacing[1]) );
            param.setYDensity( (int) (MM_PER_INCH / pixelSpacing[0]) );
        } else {
            // Without spacing, the matrix's aspect ratio pair is stored as a density ratio.
            param.setDensityUnit(JPEGEncodeParam.DENSITY_UNIT_ASPECT_RATIO);
            param.setXDensity(matrix.getAspectRatio()[0]);
            param.setYDensity(matrix.getAspectRatio()[1]);
        }
        encoder.encode(bi, param);
    }
 
    private static final float MM_PER_INCH = 25.4f;
}
