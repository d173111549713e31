/*
 * Wraps uncompressed DICOM pixel data and reads sample values out of it. create checks the
 * attributes, newInstance picks the subclass by bits allocated and signedness and sets shift, mask
 * and signShift, and init derives the plane and frame sizes in bytes; each subclass's getSample
 * then turns a sample index into a value with those fields. The conversions write a new byte array
 * and wrap it through derive (new size, same sample format) or derive8 (8-bit unsigned). These
 * conversions are rescaling, grayscale through a LUT, color to gray, and color to palette. derive
 * and derive8 carry spacing, aspect ratio, palettes and the representative frame along.
 * createBufferedImage turns one frame into a java.awt image.
 */
package com.dordarex.dicom.util;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * View of uncompressed pixel data: 8 or 16 bits allocated, 16-bit samples as little endian byte
 * pairs, frames one after the other. The subclass is chosen by bits allocated and pixel
 * representation.
 */
public abstract class PixelMatrix {

    /**
     * Number of rows and columns.
     */
    public static class Dimension {
        public int rows;
        public int columns;

        public Dimension(int rows, int columns) {
            this.rows = rows;
            this.columns = columns;
        }
    }

    /**
     * Drops the bits below the stored bits, then masks off those above the high bit; with 6 bits
     * stored and high bit 6 (shift 1, mask 0x3f) the byte 0xd3 gives 0x69 & 0x3f = 0x29.
     */
    public static class UnsignedByte extends PixelMatrix {
        public int getSample(int i) {
            return ((pixelData[i] & 0xff) >> shift) & mask;
        }
    }

    /**
     * Shifting the stored bits up to bit 31 and arithmetically back sign-extends them, which also
     * discards any bits above the high bit; with 8 bits stored, signShift is 24 and 0xff becomes
     * -1.
     */
    public static class SignedByte extends PixelMatrix {
        public int getSample(int i) {
            return (((pixelData[i] & 0xff) >> shift) << signShift) >> signShift;
        }
    }

    /**
     * Sample i occupies bytes 2i and 2i+1, low byte first; with 12 bits stored and high bit 11 the
     * bytes 0x34 0xf2 give 0xf234 & 0xfff = 0x234.
     */
    public static class UnsignedShort extends PixelMatrix {
        public int getSample(int i) {
            return (((pixelData[i << 1] & 0xff) | ((pixelData[(i << 1) + 1] & 0xff) << 8))
                    >> shift) & mask;
        }
    }

    /**
     * Same little endian pair, sign-extended from the stored bits: with 12 stored and high bit 11,
     * signShift is 20 and 0x0800 becomes -2048.
     */
    public static class SignedShort extends PixelMatrix {
        public int getSample(int i) {
            return ((((pixelData[i << 1] & 0xff) | ((pixelData[(i << 1) + 1] & 0xff) << 8))
                    >> shift) << signShift) >> signShift;
        }
    }

    int rows, columns, numberOfFrames, planarConfiguration, bytesAllocated, samplesPerPixel;
    /**
     * planeSize is the bytes of one sample per pixel for one frame; frameSize covers all samples
     * of a frame, so frame f starts at byte f * frameSize.
     */
    int frameSize, planeSize;
    byte[] pixelData;

    /**
     * pmi holds an EnumPMI constant, compared against EnumPMI.RGB, PALETTE_COLOR and MONOCHROME1.
     */
    int bitsStored, highBit, pmi;
    boolean signed;
    /** Bits below the stored bits, mask of the stored bits, shift for the sign extension. */
    int shift, mask, signShift;
    /**
     * 1-based; create only replaces the default with a value within 1..numberOfFrames.
     */
    int representativeFrameNumber = 1;
    float[] pixelSpacing;
    /**
     * {vertical, horizontal}; 1:1 unless the dataset gives two values.
     */
    int[] aspectRatio = { 1, 1 };
    byte[] redPalette, greenPalette, bluePalette;

    /**
     * Value of sample i, counted over all samples of all frames in the order of the pixel data.
     */
    public abstract int getSample(int i);

    /**
     * Creates the view of the pixel data of dcm, which must be one uncompressed value.
     */
    public static PixelMatrix create(DicomObject dcm) throws DicomException {
        // The pixel data must be a single byte array value; any other form is rejected before any
        // size is computed.
        if (dcm.getSize(1184) != 1 || !(dcm.get(1184) instanceof byte[])) {
            throw new DicomException("Missing or compressed Pixel Data");
        }
        if (dcm.get(466) == null || dcm.get(467) == null) {
            throw new DicomException("Missing Rows or Columns");
        }
        int bitsAllocated = dcm.getI(475);
        // Defaults when attributes are absent: bits stored equal bits allocated, high bit
        // bitsStored - 1, one sample per pixel, planar configuration 0 unless there is more than
        // one sample, and one frame; signed only for a present, nonzero value.
        int bitsStored = dcm.get(476) != null ? dcm.getI(476) : bitsAllocated;
        int spp = dcm.get(461) != null ? dcm.getI(461) : 1;
        PixelMatrix pm = newInstance(bitsAllocated, dcm.get(478) != null && dcm.getI(478) != 0,
                bitsStored, dcm.get(477) != null ? dcm.getI(477) : bitsStored - 1,
                EnumPMI.getConstant(dcm.getS(462)), spp,
                spp > 1 && dcm.get(463) != null ? dcm.getI(463) : 0);
        pm.init(dcm.getI(466), dcm.getI(467), dcm.get(464) != null ? dcm.getI(464) : 1,
                (byte[]) dcm.get(1184));
        // getSample(i) for i below getNumberOfSamples reads bytes below frameSize *
        // numberOfFrames, so this check keeps every sample within the array; extra trailing bytes
        // are allowed.
        if (pm.pixelData.length < pm.frameSize * pm.numberOfFrames) {
            throw new DicomException("Pixel Data too short: " + pm);
        }
        // Spacing comes from the first of the two attributes holding exactly two values; if
        // neither does, pixelSpacing stays null.
        int spacing = dcm.getSize(470) == 2 ? 470 : dcm.getSize(308) == 2 ? 308 : 0;
        if (spacing != 0) {
            pm.pixelSpacing = new float[] {
                ((Float) dcm.get(spacing, 0)).floatValue(),
                ((Float) dcm.get(spacing, 1)).floatValue() };
        }
        if (dcm.getSize(473) == 2) {
            pm.aspectRatio = new int[] { dcm.getI(473, 0), dcm.getI(473, 1) };
        }
        // Representative Frame Number (0028,6010) is not in the dictionary, so it comes as bytes.
        Object rfn = dcm.get_ge(0x0028, 0x6010);
        // The two bytes are read low byte first, e.g. 0x03 0x00 gives frame 3; other lengths or an
        // out-of-range number keep the default 1.
        if (rfn instanceof byte[] && ((byte[]) rfn).length == 2) {
            int n = (((byte[]) rfn)[0] & 0xff) | ((((byte[]) rfn)[1] & 0xff) << 8);
            if (n >= 1 && n <= pm.numberOfFrames) {
                pm.representativeFrameNumber = n;
            }
        }
        // getRGB indexes all three 8-bit palettes, so a palette color matrix without any one of
        // them is rejected here.
        if (pm.isPaletteColor()) {
            PaletteColorLUTs luts = new PaletteColorLUTs(dcm);
            pm.redPalette = luts.getRedPaletteColorLUTData8Bit();
            pm.greenPalette = luts.getGreenPaletteColorLUTData8Bit();
            pm.bluePalette = luts.getBluePaletteColorLUTData8Bit();
            if (pm.redPalette == null || pm.greenPalette == null || pm.bluePalette == null) {
                throw new DicomException("Missing Palette Color Lookup Table");
            }
        }
        return pm;
    }

    private static PixelMatrix newInstance(int bitsAllocated, boolean signed, int bitsStored,
            int highBit, int pmi, int samplesPerPixel, int planarConfiguration)
            throws DicomException {
        PixelMatrix pm;
        if (bitsAllocated == 8) {
            pm = signed ? (PixelMatrix) new SignedByte() : new UnsignedByte();
        } else if (bitsAllocated == 16) {
            pm = signed ? (PixelMatrix) new SignedShort() : new UnsignedShort();
        } else {
            throw new DicomException(bitsAllocated + " bits allocated not supported");
        }
        // The high bit must lie inside the allocated bits and leave room for the stored bits below
        // it: 16 allocated, 12 stored, high bit 11 passes; high bit 10 fails since 11 < 12.
        if (bitsStored < 1 || highBit >= bitsAllocated || highBit + 1 < bitsStored) {
            throw new DicomException("Bits Stored " + bitsStored + ", High Bit " + highBit);
        }
        pm.bytesAllocated = bitsAllocated >> 3;
        pm.signed = signed;
        pm.bitsStored = bitsStored;
        pm.highBit = highBit;
        // For 16/12/11: shift 0, mask 0xfff, signShift 20; bitsStored is at most 16 here, so the
        // shifts stay below 32.
        pm.shift = highBit + 1 - bitsStored;
        pm.mask = (1 << bitsStored) - 1;
        pm.signShift = 32 - bitsStored;
        pm.pmi = pmi;
        pm.samplesPerPixel = samplesPerPixel;
        pm.planarConfiguration = planarConfiguration;
        return pm;
    }

    private void init(int rows, int columns, int numberOfFrames, byte[] pixelData) {
        this.rows = rows;
        this.columns = columns;
        this.numberOfFrames = numberOfFrames;
        this.pixelData = pixelData;
        // Example: 512 x 512, 16-bit RGB gives planeSize 524288 and frameSize 1572864 bytes.
        planeSize = rows * columns * bytesAllocated;
        frameSize = planeSize * samplesPerPixel;
    }

    /**
     * Same sample format, palettes and pixel spacing, with new dimensions; the spacing and the
     * aspect ratio follow the change of the pixel size.
     */
    private PixelMatrix derive(int rows, int columns, int numberOfFrames, byte[] data)
            throws DicomException {
        // bytesAllocated << 3 restores bits allocated, so the result has the same subclass and
        // sample format as this matrix.
        PixelMatrix pm = newInstance(bytesAllocated << 3, signed, bitsStored, highBit, pmi,
                samplesPerPixel, planarConfiguration);
        pm.init(rows, columns, numberOfFrames, data);
        // rescaleFrame yields a single frame, so unless the frame count stays the same the
        // representative frame falls back to 1.
        if (numberOfFrames == this.numberOfFrames) {
            pm.representativeFrameNumber = representativeFrameNumber;
        }
        pm.redPalette = redPalette;
        pm.greenPalette = greenPalette;
        pm.bluePalette = bluePalette;
        // Spacing grows as the pixel count shrinks: rows 512 to 256 turn a row spacing of 0.5 into
        // 1.0.
        if (pixelSpacing != null) {
            pm.pixelSpacing = new float[] {
                pixelSpacing[0] * this.rows / rows,
                pixelSpacing[1] * this.columns / columns };
        }
        // The ratio is scaled by the change of pixel height against pixel width and reduced by the
        // gcd; 1:1 at 512 x 512 rescaled to 256 x 512 gives v = 262144, h = 131072, hence 2:1.
        // Longs keep the products from overflowing int.
        long v = (long) aspectRatio[0] * this.rows * columns;
        long h = (long) aspectRatio[1] * this.columns * rows;
        long gcd = gcd(v, h);
        pm.aspectRatio = new int[] { (int) (v / gcd), (int) (h / gcd) };
        return pm;
    }

    /**
     * Euclid's algorithm; for two positive values it returns their positive greatest common
     * divisor.
     */
    private static long gcd(long a, long b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    /**
     * 8-bit unsigned matrix of the same size with one sample per pixel (or three, planar
     * configuration 0, for RGB).
     */
    private PixelMatrix derive8(int pmi, byte[] data) throws DicomException {
        // Always 8 bits allocated and stored, high bit 7, unsigned, planar configuration 0, with
        // the sample count EnumPMI gives for the target interpretation; spacing and aspect ratio
        // are the same arrays as this matrix's, and palettes are not carried.
        PixelMatrix pm = newInstance(8, false, 8, 7, pmi, EnumPMI.SAMPLES[pmi], 0);
        pm.init(rows, columns, numberOfFrames, data);
        pm.pixelSpacing = pixelSpacing;
        pm.aspectRatio = aspectRatio;
        pm.representativeFrameNumber = representativeFrameNumber;
        return pm;
    }

    /**
     * A caller may pass a reused buffer, but only of exactly len bytes; null allocates one, any
     * other length throws IllegalArgumentException.
     */
    private byte[] checkDest(byte[] dest, int len) {
        if (dest == null) {
            return new byte[len];
        }
        if (dest.length != len) {
            throw new IllegalArgumentException("dest.length[" + dest.length + "] != " + len);
        }
        return dest;
    }

    /**
     * Largest size within maxRows x maxColumns with the proportions of this matrix; never larger
     * than this matrix.
     */
    public Dimension adjustRescaleDimension(int maxRows, int maxColumns) {
        // The scale is capped at 1, so the matrix is never enlarged: 512 x 256 into 256 x 256 uses
        // min(0.5, 1.0) = 0.5 and gives 256 x 128; each side is at least 1.
        double scale = Math.min(1., Math.min((double) maxRows / rows,
                (double) maxColumns / columns));
        return new Dimension(Math.max(1, (int) Math.round(rows * scale)),
                Math.max(1, (int) Math.round(columns * scale)));
    }

    /**
     * All frames rescaled to rows x columns, into dest if not null.
     */
    public PixelMatrix rescale(int rows, int columns, byte[] dest) throws DicomException {
        // The resampled bytes from RescalePixelData keep this sample format, so derive can wrap
        // them with the same frame count.
        return derive(rows, columns, numberOfFrames,
                new RescalePixelData(this, rows, columns).rescale(dest));
    }

    /**
     * One frame (0-based) rescaled to rows x columns, into dest if not null.
     */
    public PixelMatrix rescaleFrame(int frameIndex, int rows, int columns, byte[] dest)
            throws DicomException {
        // The result has one frame, so derive resets the representative frame number to 1.
        return derive(rows, columns, 1,
                new RescalePixelData(this, rows, columns).rescaleFrame(frameIndex, dest));
    }

    /**
     * Every sample through lut, as 8-bit MONOCHROME2.
     */
    public PixelMatrix preformatGrayscale(LUT.Byte1 lut, byte[] dest) throws DicomException {
        // One output byte per sample in pixel data order; LUT.index clamps samples outside the
        // table to its first or last entry.
        dest = checkDest(dest, getNumberOfSamples());
        for (int i = 0; i < dest.length; ++i) {
            dest[i] = lut.lookupByte(getSample(i));
        }
        return derive8(EnumPMI.MONOCHROME2, dest);
    }

    /**
     * Color to 8-bit MONOCHROME2, the mean of red, green and blue.
     */
    public PixelMatrix convertToGrayscale(byte[] dest) throws DicomException {
        // Reads through getRGB, so only palette color or RGB matrices convert; anything else
        // throws DicomException.
        int ppf = getPixelsPerFrame();
        dest = checkDest(dest, ppf * numberOfFrames);
        for (int f = 0, i = 0; f < numberOfFrames; ++f) {
            for (int p = 0; p < ppf; ++p) {
                int rgb = getRGB(f, p);
                // Integer mean of the three 8-bit channels: (200, 100, 0) gives 100.
                dest[i++] = (byte) (((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) / 3);
            }
        }
        return derive8(EnumPMI.MONOCHROME2, dest);
    }

    /**
     * Color to 8-bit PALETTE COLOR with a palette of 8 red, 8 green and 4 blue levels.
     */
    public PixelMatrix convertToPaletteColor(byte[] dest) throws DicomException {
        int ppf = getPixelsPerFrame();
        dest = checkDest(dest, ppf * numberOfFrames);
        for (int f = 0, i = 0; f < numberOfFrames; ++f) {
            for (int p = 0; p < ppf; ++p) {
                int rgb = getRGB(f, p);
                // Packs the top 3 bits of red, 3 of green and 2 of blue as RRRGGGBB: 0xff8040
                // gives 0xe0 | 0x10 | 0x01 = 0xf1.
                dest[i++] = (byte) ((rgb >> 16 & 0xe0) | (rgb >> 11 & 0x1c) | (rgb >> 6 & 0x03));
            }
        }
        PixelMatrix pm = derive8(EnumPMI.PALETTE_COLOR, dest);
        pm.redPalette = new byte[256];
        pm.greenPalette = new byte[256];
        pm.bluePalette = new byte[256];
        for (int i = 0; i < 256; ++i) {
            // Each index is unpacked and its levels spread over 0..255: 0xf1 maps to red 7 * 255 /
            // 7 = 255, green 4 * 255 / 7 = 145, blue 1 * 255 / 3 = 85.
            pm.redPalette[i] = (byte) ((i >> 5) * 255 / 7);
            pm.greenPalette[i] = (byte) ((i >> 2 & 7) * 255 / 7);
            pm.bluePalette[i] = (byte) ((i & 3) * 255 / 3);
        }
        return pm;
    }

    /**
     * 0xRRGGBB of pixel p of frame f of an RGB or PALETTE COLOR matrix, 8 bits per color.
     */
    private int getRGB(int f, int p) throws DicomException {
        // For palette color the sample is the palette index, clamped by palette() to the table
        // length.
        int ppf = getPixelsPerFrame();
        if (isPaletteColor()) {
            int i = getSample(f * ppf + p);
            return (palette(redPalette, i) << 16) | (palette(greenPalette, i) << 8)
                    | palette(bluePalette, i);
        }
        if (!isRGB()) {
            throw new DicomException("Cannot convert " + this);
        }
        // Frame f starts at three samples per pixel; planar configuration 0 interleaves R, G, B
        // per pixel (step 1), otherwise each color is a plane of ppf samples (step ppf).
        int i = f * ppf * 3;
        int step = planarConfiguration == 0 ? 1 : ppf;
        i += planarConfiguration == 0 ? p * 3 : p;
        // Samples wider than 8 bits keep their top 8 bits: 12 bits stored gives down = 4.
        int down = Math.max(0, bitsStored - 8);
        return ((getSample(i) >> down & 0xff) << 16) | ((getSample(i + step) >> down & 0xff) << 8)
                | (getSample(i + 2 * step) >> down & 0xff);
    }

    /**
     * Clamps the index, so a negative signed sample takes entry 0 and a large one the last entry.
     */
    private static int palette(byte[] palette, int i) {
        return palette[i < 0 ? 0 : i >= palette.length ? palette.length - 1 : i] & 0xff;
    }

    /**
     * One frame (0-based) as image: monochrome as TYPE_BYTE_GRAY (samples scaled to 8 bits,
     * MONOCHROME1 inverted), RGB and PALETTE COLOR as TYPE_INT_RGB.
     */
    public BufferedImage createBufferedImage(int frame) throws IOException {
        int ppf = getPixelsPerFrame();
        try {
            // Scales the whole possible value range, not the actual sample range, to 0..255:
            // unsigned 12-bit samples 4095 and 2048 become 255 and 127; MONOCHROME1 is then
            // inverted.
            if (isMonochrome()) {
                BufferedImage bi = new BufferedImage(columns, rows, BufferedImage.TYPE_BYTE_GRAY);
                byte[] gray = new byte[ppf];
                int min = getMinVal();
                int range = getMaxVal() - min;
                for (int p = 0; p < ppf; ++p) {
                    // The long product keeps (sample - min) * 255 from overflowing for 16-bit
                    // ranges.
                    int v = (int) ((getSample(frame * ppf + p) - min) * 255L / range);
                    gray[p] = (byte) (pmi == EnumPMI.MONOCHROME1 ? 255 - v : v);
                }
                bi.getRaster().setDataElements(0, 0, columns, rows, gray);
                return bi;
            }
            // Non-monochrome frames go through getRGB; a DicomException for an unconvertible
            // matrix is rethrown as IOException with its message.
            BufferedImage bi = new BufferedImage(columns, rows, BufferedImage.TYPE_INT_RGB);
            int[] rgb = new int[ppf];
            for (int p = 0; p < ppf; ++p) {
                rgb[p] = getRGB(frame, p);
            }
            bi.setRGB(0, 0, columns, rows, rgb, 0, columns);
            return bi;
        } catch (DicomException e) {
            throw new IOException(e.getMessage());
        }
    }

    public int getRepresentativeFrameNumber() {
        return representativeFrameNumber;
    }

    public boolean isMonochrome() {
        return EnumPMI.isGrayscale(pmi);
    }

    public boolean isRGB() {
        return pmi == EnumPMI.RGB;
    }

    public boolean isPaletteColor() {
        return pmi == EnumPMI.PALETTE_COLOR;
    }

    public boolean isColorByPlane() {
        return planarConfiguration == 1;
    }

    public String getPhotometricInterpretation() {
        return EnumPMI.toString(pmi);
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getNumberOfFrames() {
        return numberOfFrames;
    }

    /**
     * Counts pixels, not samples; multiply by the samples per pixel for the sample count.
     */
    public int getPixelsPerFrame() {
        return rows * columns;
    }

    public int getNumberOfSamples() {
        return rows * columns * numberOfFrames * samplesPerPixel;
    }

    /** Smallest value the stored bits can hold. */
    public int getMinVal() {
        // From bitsStored alone: signed 12 bits gives -2048..2047, unsigned 12 bits 0..4095.
        return signed ? -(1 << (bitsStored - 1)) : 0;
    }

    /** Largest value the stored bits can hold. */
    public int getMaxVal() {
        return signed ? (1 << (bitsStored - 1)) - 1 : mask;
    }

    /** {min, max} of the samples. */
    public int[] calcMinMax() {
        // Start values let the first sample set both ends; with no samples the result stays
        // {Integer.MAX_VALUE, Integer.MIN_VALUE}.
        int[] mm = { Integer.MAX_VALUE, Integer.MIN_VALUE };
        for (int i = 0, n = getNumberOfSamples(); i < n; ++i) {
            int v = getSample(i);
            if (v < mm[0]) mm[0] = v;
            if (v > mm[1]) mm[1] = v;
        }
        return mm;
    }

    public byte[] getPixelData() {
        return pixelData;
    }

    /** {row spacing, column spacing} in mm, or null. */
    public float[] getPixelSpacing() {
        return pixelSpacing;
    }

    /** {vertical, horizontal}. */
    public int[] getAspectRatio() {
        return aspectRatio;
    }

    public byte[] getRedPalette() {
        return redPalette;
    }

    public byte[] getGreenPalette() {
        return greenPalette;
    }

    public byte[] getBluePalette() {
        return bluePalette;
    }

    public String toString() {
        return getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1)
                + "[" + rows + "x" + columns + "x" + numberOfFrames + ", "
                + getPhotometricInterpretation() + ", samples=" + samplesPerPixel
                + ", bits=" + (bytesAllocated << 3) + "/" + bitsStored + "/" + highBit + "]";
    }
}
