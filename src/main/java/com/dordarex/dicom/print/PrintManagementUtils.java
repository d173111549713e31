/*
 * Converts image datasets into the forms a print request needs, and fills print session, film box
 * and image box attributes from a Properties map. The grayscale path checks the pixel layout, may
 * write a VOI center and width from the pixel range, builds one combined LUT through LUTFactory
 * and rewrites the pixel array and its bit attributes in place. The color paths turn palette or
 * pixel-interleaved RGB into plane-ordered 8-bit RGB, or convert between RGB and MONOCHROME2 by
 * averaging or copying samples. Most methods change the dataset they are given and return that
 * same object, so callers should not expect an untouched input.
 */
package com.dordarex.dicom.print;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.dordarex.dicom.util.EnumPMI;
import com.dordarex.dicom.util.LUT;
import com.dordarex.dicom.util.LUTFactory;
import com.dordarex.dicom.util.PixelMatrix;

import java.util.Properties;

public class PrintManagementUtils {

    /**
     * Private so the class serves only as a holder of static helpers.
     */
    private PrintManagementUtils() {}

    /**
     * Sets the attribute only if the value is neither null nor empty.
     */
    private static void set(DicomObject dataset, int tag, String value)
        throws DicomException {
        // Skipping null and empty values means a property missing from the map leaves any value
        // already in the dataset as it was.
        if (value != null && value.length() > 0) dataset.set(tag, value);
    }

    // Presentation LUT Module attributs -------------------------------------

    private static final int[] PLUTMODULE_DNAMES = {
        1239,
        1240
    };

    /**
     * Wraps the gamma LUT item as the single value of tag 1239, and rethrows a DicomException as
     * an unchecked RuntimeException carrying only the message.
     */
    public static DicomObject
    	createGammaPresentationLUT(int len, int bitDepth, double gamma) {
    	DicomObject presentationLUTModule;

	    try {
			presentationLUTModule = new DicomObject();
	        presentationLUTModule.set(1239,
	       		createGammaLUTSequenceItem(len, bitDepth, gamma));
		}
		catch (DicomException e) {
	    	e.printStackTrace(Debug.out);
	    	throw new RuntimeException(e.getMessage());
		}
        return presentationLUTModule;
    }

    public static DicomObject
    	createGammaLUTSequenceItem(int len, int bitDepth, double gamma) {
        // The length must fit an unsigned 16-bit count, the depth must be 8 to 16 bits, and gamma
        // must be 0.1 to 10; anything else fails before any work is done.
        if (len <= 0 || len > 0xFFFF)
        	throw new IllegalArgumentException("Illegal value for LUT len "
        			+ len);
        if (bitDepth < 8 || bitDepth > 16)
        	throw new IllegalArgumentException("Illegal value for LUT bitDepth "
        			+ bitDepth);
        if (gamma < 0.1 || gamma > 10.)
        	throw new IllegalArgumentException("Illegal value for LUT gamma "
        			+ gamma);
        int val;
        int lut[] = new int[len];
        // Each entry is mul * i^(1/gamma), so the last index maps to exactly 2^bitDepth and is
        // clamped to max. With len=256, bitDepth=8 and gamma=1, mul is 256/255, index 128 gives
        // 128 and index 255 gives 256, which is capped to 255.
        int max = (1 << bitDepth) - 1;
        double div = 1. / gamma;
        double mul = (1 << bitDepth) / Math.pow(len-1, div);
        for (int i = 0; i < len; i++)
	        lut[i] = Math.min(max, (int)(mul * Math.pow(i, div)));
        DicomObject presentationLUT;

        try {
			presentationLUT = new DicomObject();
	    	// Two bytes per entry with the low byte first, so 300 is stored as 0x2C, 0x01.
	    	byte[] b = new byte[len << 1];
	    	int k = 0;
	    	for (int i = 0; i < len; i++) { val = lut[i]; b[k++] = (byte) val; b[k++] = (byte) (val >> 8); }
            presentationLUT.set(509, b);
            // The three values at indexes 0, 1 and 2 of tag 506 are the entry count, 0 and the bit
            // depth, written in that order.
            presentationLUT.set(506, new Integer(len), 0);
            presentationLUT.set(506, new Integer(0), 1);
            presentationLUT.set(506, new Integer(bitDepth), 2);
            presentationLUT.set(507, "Gamma ["+gamma+"] correction LUT");
            if (Debug.DEBUG > 1) {
                Debug.out.println(
                        "jdicom: Generate Gamma LUT: len="+len+", bitDepth="+bitDepth
                                + ", gamma=" + gamma);
            }
        } catch (DicomException e) {
            e.printStackTrace(Debug.out);
            throw new RuntimeException(e.getMessage());
        }
        return presentationLUT;
    }

    // Pixel Module attributs ------------------------------------------------

    private static final int[] PIXELMODULE_DNAMES = {
        461,
        462,
        466,
        467,
        473,
        475,
        476,
        477,
        478,
        1184
    };

    // LUTMode values for preformatGrayscale(...)......
    public static final int INFLATE_ALWAYS = 0;
    public static final int INFLATE_IF_NONLINEAR = 1;
    public static final int INFLATE_NEVER = 2;

    // preformatGrayscale(dataset, presentationLutModule, bitDepth, lutMode)
    public static DicomObject preformatGrayscale(DicomObject dataset,
            DicomObject presentationLutModule, int bitDepth, int lutMode)
            throws DicomException, IllegalValueException {
        return preformatGrayscale(dataset,
                presentationLutModule, bitDepth, lutMode, true);
    }

    // preformatGrayscale(dataset, presentationLutModule, bitDepth, lutMode, calcVoi)
    public static DicomObject preformatGrayscale(DicomObject dataset,
            DicomObject presentationLutModule,
            int bitDepth, int lutMode, boolean calcVoi)
            throws DicomException, IllegalValueException {

        // The requested depth is checked first; all following checks read the dataset and throw
        // DicomException or IllegalArgumentException before any attribute is changed.
        if (bitDepth < 8 || bitDepth > 16)
            throw new IllegalArgumentException("Illegal bitDepth - " + bitDepth);

        // uses PMI Monochrome1 or Monochrome2
        String pmiStr = (String) dataset.get(462);
        int pmi = EnumPMI.getConstant(pmiStr);
        if (!EnumPMI.isGrayscale(pmi))
            throw new IllegalArgumentException(
                    "Cannot preformat images with Photometric Interpretation - "
                            + pmiStr);
        // MONOCHROME1 needs inverted output
        boolean swapPhotoInter = pmi == EnumPMI.MONOCHROME1;

        // must be single-sample (GRAYSCALE)
        int samples = dataset.getI(461);
        if (samples != 1)
            throw new DicomException("Illegal Samples Per Pixel - " + samples);

        // must be 8 or 16 bits allocated
        int bitsAlloc = dataset.getI(475);
        if (bitsAlloc != 8 && bitsAlloc != 16)
            throw new IllegalArgumentException(
                    "Cannot preformat images with " + bitsAlloc
                            + " bits allocated");

        // bit depth of output image
        int outBitDepth = Math.min(bitDepth, bitsAlloc);

        // always use requested bit depth if LUT needs to be applied
        if (lutMode == INFLATE_ALWAYS
                || (lutMode == INFLATE_IF_NONLINEAR
                        && (dataset.getSize(505) > 0
                                || dataset.getSize(510) > 0
                                || presentationLutModule != null
                                        && presentationLutModule
                                                .getSize(1239) > 0))) {
            outBitDepth = bitDepth;
        }
        PixelMatrix pm = PixelMatrix.create(dataset);
        if (Debug.DEBUG > 1)
            Debug.out.println("jdicom: " + pmiStr + "-" + pm);

        // Decides whether the dataset is passed to the LUT factory as its modality argument and
        // whether rescale values are read for the VOI window.
        boolean isXRay = LUTFactory.isXRaySOPClass(dataset);
        // VOI LUT
        if (presentationLutModule == null) {
            // With 510 present, or with both 487 and 488 present, nothing is computed here and
            // existing values are kept.
            if (dataset.getSize(510) > 0) {
            }
            // else if VOI LUT Module attributes present -> nop
            else if (dataset.getSize(487) > 0
                     && dataset.getSize(488) > 0) {
            }
            // else if VOI LUT Moudle attributs not present -> calculate center
            // and width
            else if (calcVoi) {
                DicomObject voiLut = null;
                Float slope = null;
                Float intersept = null;
                // X-ray datasets take the window from the raw pixel range without a lookup table
                // or rescale, matching the null modality argument passed to the factory below.
                if (!isXRay) {
                    voiLut = (DicomObject)dataset.get(505);
                    slope = (Float)dataset.get(490);
                    intersept = (Float)dataset.get(489);
                }
                int[] mm = voiLut != null ? LUTFactory.calcMinMax(voiLut)
                        					: pm.calcMinMax();
                // The window spans the whole range: for a minimum of 100 and maximum of 900, c is
                // 500 and w is 800. With slope 2 and intercept -1024 this becomes c=-24 and
                // w=1600.
                float c = (mm[1] + mm[0]) / 2.f;
                float w = mm[1] - mm[0];
                if (slope != null && intersept != null) {
                    c = c * slope.floatValue() + intersept.floatValue();
                    w *= slope.floatValue();
                }
                // The window is written before the LUT is built, because the same dataset is the
                // factory's VOI dataset argument.
                dataset.set(487, new Float(c));
                dataset.set(488, new Float(w));
                if (Debug.DEBUG > 1) {
                    Debug.out.println(
                            "jdicom: Generate VOI LUT: c=" + c + ", w=" + w);
                }
            }
        }

        // Output samples are capped at max, for example 4095 for 12 bits or 255 for 8 bits.
        int max = (1 << outBitDepth) - 1;
        byte[] outPix;
        int len = pm.getNumberOfSamples();

        // if input bits allocated 16
        if (bitsAlloc > 8) {

            // if output bits allocated 16
            if (outBitDepth > 8) {
                // The LUT covers the matrix's own minimum to maximum sample value and maps it onto
                // 0..max; the MONOCHROME1 flag is passed here because the output is always
                // labelled MONOCHROME2 at the end.
                LUT.Short lut = LUTFactory.createShortLUT(pm.getMinVal(), pm.getMaxVal(),
                        	max, swapPhotoInter, isXRay ? null : dataset, dataset,
                        	presentationLutModule);
                if (Debug.DEBUG > 1)
                    Debug.out.println("jdicom: Apply Total LUT:" + lut);

                // Sixteen-bit output takes two bytes per sample with the low byte first.
                outPix = new byte[len << 1];
                int k = 0;
                if (pm instanceof PixelMatrix.UnsignedShort) {
                    PixelMatrix.UnsignedShort pms = (PixelMatrix.UnsignedShort) pm;
                    for (int i = 0; i < len; i++) {
                        short val = lut.lookupShort(pms.getSample(i));
                        outPix[k++] = (byte) val;
                        outPix[k++] = (byte) (val >> 8);
                    }
                } else { // pm instanceof PixelMatrix.SignedShort
                    PixelMatrix.SignedShort pms = (PixelMatrix.SignedShort) pm;
                    for (int i = 0; i < len; i++) {
                        short val = lut.lookupShort(pms.getSample(i));
                        outPix[k++] = (byte) val;
                        outPix[k++] = (byte) (val >> 8);
                    }
                }
                // Bits allocated follows the output depth, not the input, so 16-bit input with
                // 8-bit output ends as 8.
                dataset.set(475, new Integer(16));
            }

            // else (if output bits allocated 8)
            else {
                // As in every path, the modality dataset argument is dropped for X-ray. This
                // mirrors the VOI window computed above without rescale.
                LUT.Byte1 lut = LUTFactory.createByteLUT(pm.getMinVal(), pm.getMaxVal(),
                        max, swapPhotoInter, isXRay ? null
                                : dataset, dataset, presentationLutModule);
                if (Debug.DEBUG > 1)
                    Debug.out.println("jdicom: Apply Total LUT:" + lut);

                // One byte per sample for 8-bit output.
                outPix = new byte[len];
                if (pm instanceof PixelMatrix.UnsignedShort) {
                    PixelMatrix.UnsignedShort pms = (PixelMatrix.UnsignedShort) pm;
                    for (int i = 0; i < len; i++) {
                        outPix[i] = lut.lookupByte(pms.getSample(i));
                    }
                } else { // pm instanceof PixelMatrix.SignedShort
                    PixelMatrix.SignedShort pms = (PixelMatrix.SignedShort) pm;
                    for (int i = 0; i < len; i++) {
                        outPix[i] = lut.lookupByte(pms.getSample(i));
                    }
                }
                dataset.set(475, new Integer(8));
            }
        }

        // else (if input bits allocated 8)
        else

        {
            // if output bits allocated 16
            if (outBitDepth > 8) {
                // Eight-bit input widened to more than 8 bits, which happens only when the inflate
                // test above chose the requested depth.
                LUT.Short lut = LUTFactory.createShortLUT(pm.getMinVal(), pm.getMaxVal(),
                        max, swapPhotoInter, isXRay ? null : dataset, dataset,
                        presentationLutModule);
                if (Debug.DEBUG > 1)
                    Debug.out.println("jdicom: Apply Total LUT:" + lut);

                outPix = new byte[len << 1];
                int k = 0;
                if (pm instanceof PixelMatrix.UnsignedByte) {
                    PixelMatrix.UnsignedByte pmb = (PixelMatrix.UnsignedByte) pm;
                    for (int i = 0; i < len; i++) {
                        short val = lut.lookupShort(pmb.getSample(i));
                        outPix[k++] = (byte) val;
                        outPix[k++] = (byte) (val >> 8);
                    }
                } else { // (pm instanceof PixelMatrix.SignedByte)
                    PixelMatrix.SignedByte pmb = (PixelMatrix.SignedByte) pm;
                    for (int i = 0; i < len; i++) {
                        short val = lut.lookupShort(pmb.getSample(i));
                        outPix[k++] = (byte) val;
                        outPix[k++] = (byte) (val >> 8);
                    }
                }
                dataset.set(475, new Integer(16));
            }

            // else (output bits allocated 8)
            else

            {
                // Both input and output are 8 bits, so the LUT maps the byte range straight into
                // 0..255.
                LUT.Byte1 lut = LUTFactory.createByteLUT(pm.getMinVal(), pm.getMaxVal(),
                        max, swapPhotoInter, isXRay ? null : dataset, dataset,
                        presentationLutModule);
                if (Debug.DEBUG > 1)
                    Debug.out.println("jdicom: Apply Total LUT:" + lut);
                outPix = new byte[len];
                if (pm instanceof PixelMatrix.UnsignedByte) {
                    PixelMatrix.UnsignedByte pmb = (PixelMatrix.UnsignedByte) pm;
                    for (int i = 0; i < len; i++) {
                        outPix[i] = lut.lookupByte(pmb.getSample(i));
                    }
                } else { // (pm instanceof PixelMatrix.SignedByte)
                    PixelMatrix.SignedByte pmb = (PixelMatrix.SignedByte) pm;
                    for (int i = 0; i < len; i++) {
                        outPix[i] = lut.lookupByte(pmb.getSample(i));
                    }
                }
                dataset.set(475, new Integer(8));
            }
        }

        // Inversion for MONOCHROME1 is left to the LUT, so the result is relabelled MONOCHROME2,
        // high bit is depth minus 1 and the representation is 0 (unsigned), e.g. 12 bits gives
        // high bit 11.
        dataset.set(462, "MONOCHROME2");
        dataset.set(476, new Integer(outBitDepth));
        dataset.set(477, new Integer(outBitDepth - 1));
        dataset.set(478, new Integer(0));
        dataset.set(1184, outPix);

        return dataset;
    }
    
    /**
     * Leaves an existing two-value 473 unchanged and returns false. Otherwise the two spacing
     * values from 470, or from 308 when 470 lacks two values, are scaled by 1000 and truncated.
     * For 0.2 and 0.1 this gives 200 and 100 and returns true.
     */
    public static boolean setPixelAspectRatio(DicomObject dataset, 
    	boolean forcePAR) throws DicomException {
		if (dataset.getSize(473) == 2)
			return false;
		Float sx, sy;
		if (dataset.getSize(470) == 2) {
			sx = (Float)dataset.get(470, 0);
			sy = (Float)dataset.get(470, 1);
		} else if (dataset.getSize(308) == 2) {
			sx = (Float)dataset.get(308, 0);
			sy = (Float)dataset.get(308, 1);
		} else
			return false;
		int psx = (int)(sx.floatValue()*1000f);
		int psy = (int)(sy.floatValue()*1000f);
		// Equal spacings, such as 0.15 and 0.15 giving 150 and 150, are written as 1 and 1 when
		// forcePAR is set; otherwise nothing is written and false is returned.
		if (psx == psy) {
			if (forcePAR){
				psx = psy = 1;
			} else {
				return false;
			}
		}
		dataset.set(473, new Integer(psx), 0);
		dataset.set(473, new Integer(psy), 1);
		return true;
	}

    /**
     * Forces a ratio to be written even for square pixels, as 1:1.
     */
    public static boolean setPixelAspectRatio(DicomObject dataset) throws DicomException {
    	return setPixelAspectRatio(dataset, true);
    }
    
    /**
     * Gets a dataset with the pixel module attributs.
     *
     * @return    The dataset.
     */
    public static DicomObject getPixelModule(DicomObject dataset)
        throws DicomException {
        // Copies the listed pixel tags into a new dataset; tag 463 is added only for multi-sample
        // images.
        DicomObject pixel = new DicomObject();
        copyAttributs(dataset, pixel, PIXELMODULE_DNAMES);
        if (dataset.getI(461) > 1)
            pixel.set(463, dataset.get(463));
        return pixel;
    }

    /**
     * Gets a dataset with the presentation module attributs.
     *
     * @return    The dataset.
     */
    public static DicomObject getPresentationLUTModule(DicomObject dataset)
            throws DicomException {
        // Returns a new dataset holding only tags 1239 and 1240 as found in the source.
        DicomObject plut = new DicomObject();
        copyAttributs (dataset, plut, PLUTMODULE_DNAMES);
        return plut;
    }

    /**
     * Replaces the given attributes of the target with those of the source.
     *
     * @param source               dataset to copy from
     * @param target               dataset to copy to
     * @param tags                 attributes to copy
     * @exception DicomException   on access failure
     */
    static void copyAttributs(DicomObject source, DicomObject target,
        int[] tags) throws DicomException {
        // Each listed tag in the target is cleared before the source values are appended in index
        // order, so a tag absent from the source ends absent from the target too.
        for (int t = 0; t < tags.length; t++) {
            int tag = tags[t];
            int n = source.getSize(tag);
            target.deleteItem(tag);
            for (int i = 0; i < n; i++)
                target.append(tag, source.get(tag, i));
        }
    }

    /**
     * Computes the requested image size from the pixel spacing and the
     * number of pixels, scaled by the given magnification.
     *
     * @param dataset              the image dataset
     * @param mag                  magnification factor
     * @return                     the size, or null if no pixel spacing is present
     * @exception DicomException   on access failure
     */
    public static String getRequestedImageSize(DicomObject dataset, 
    	float mag)
        throws DicomException {
        // The second value of 470 is used, falling back to 308; when both give null no size is
        // returned.
        Float py = (Float)dataset.get(470, 1);
        if (py == null)
            py = (Float) dataset.get (308, 1);
        if (py == null)
            return null;
		// The value of 467 times that spacing times mag; for 512, 0.2 and 1.5 this is about 153.6,
		// returned as a decimal string.
		return Float.toString(dataset.getI(467)*py.floatValue()*mag);
    }

    /**
     * Delegates wholly to the create-attributes method.
     */
    public static void setFilmSession(DicomObject dataset,
    	Properties params)
        throws DicomException {
        setFilmSessionCreateAttribs(dataset, params);
    }

    /**
     * Reads Session.* keys and writes each into its tag via set, so only keys present with
     * non-empty values reach the dataset.
     */
    public static void setFilmSessionCreateAttribs(
    	DicomObject dataset,
    	Properties params)
        throws DicomException {
         set(dataset, 705, 
        	params.getProperty("Session.NumberOfCopies"));
         set(dataset, 706, 
        	 params.getProperty("Session.PrintPriority"));
         set(dataset, 707, 
        	params.getProperty("Session.MediumType"));
         set(dataset, 708, 
        	params.getProperty("Session.FilmDestination"));
         set(dataset, 709, 
        	 params.getProperty("Session.FilmSessionLabel"));
         set(dataset, 710, 
        	params.getProperty("Session.MemoryAllocation"));
         set(dataset, 756, 
        	params.getProperty("Session.OwnerID"));

    }

    /**
     * Uses the same keys and tags as the create form.
     */
    public static void setFilmSessionSetAttribs(DicomObject dataset,
    		Properties params) throws DicomException{
        setFilmSessionCreateAttribs(dataset, params);
    }

    public static void setFilmBox(DicomObject dataset, 
    		Properties params) 
    		throws DicomException {
		// Goes through the create form, which also applies the set attributes.
		setFilmBoxCreateAttribs(dataset, params);
    }

    /**
     * Writes the layout keys and then calls setFilmBoxSetAttribs, so a create request carries both
     * groups of FilmBox.* values.
     */
    public static void setFilmBoxCreateAttribs(DicomObject dataset, 
    	Properties params) 
    	throws DicomException {
         set(dataset, 713,
        		params.getProperty("FilmBox.ImageDisplayFormat"));
         set(dataset, 715,
         		params.getProperty("FilmBox.FilmOrientation"));
         set(dataset, 716,
         		params.getProperty("FilmBox.FilmSizeID"));
         set(dataset, 1363,
         		params.getProperty("FilmBox.RequestedResolutionID"));
         set(dataset, 714,
         		params.getProperty("FilmBox.AnnotationDisplayFormatID"));
		setFilmBoxSetAttribs (dataset, params);
    }

    /**
     * Writes only FilmBox.* keys that are present and non-empty; tags 717, 718, 721, 722 and 724
     * are shared with the image box method but read from their own keys.
     */
    public static void setFilmBoxSetAttribs(DicomObject dataset, 
    		Properties params)
         throws DicomException {
         set(dataset, 717,
        		params.getProperty("FilmBox.MagnificationType"));
         set(dataset, 718,
         		params.getProperty("FilmBox.SmoothingType"));
         set(dataset, 719,
         		params.getProperty("FilmBox.BorderDensity"));
         set(dataset, 720,
         		params.getProperty("FilmBox.EmptyImageDensity"));
         set(dataset, 721,
         		params.getProperty("FilmBox.MinDensity"));
         set(dataset, 722,
         		params.getProperty("FilmBox.MaxDensity"));
         set(dataset, 723,
         		params.getProperty("FilmBox.Trim"));
         set(dataset, 724,
         		params.getProperty("FilmBox.ConfigurationInformation"));
         set(dataset, 1236,
         		params.getProperty("FilmBox.Illumination"));
         set(dataset, 1237,
         		params.getProperty("FilmBox.ReflectedAmbientLight"));
    }

    public static void setImageBox(DicomObject dataset,
    		Properties params) 
    		throws DicomException {
        // Delegates wholly to the set-attributes method.
        setImageBoxSetAttribs(dataset, params);
    }

    /**
     * Reads ImageBox.* keys; a RequestedImageSize value could come from getRequestedImageSize, as
     * it is a string.
     */
    public static void setImageBoxSetAttribs(DicomObject dataset, 
    		Properties params) 
    		throws DicomException {
        set(dataset, 730,
				params.getProperty ("ImageBox.Polarity"));
        set(dataset, 717,
				params.getProperty("ImageBox.MagnificationType"));
        set(dataset, 718,
				params.getProperty("ImageBox.SmoothingType"));
        set(dataset, 721,
				params.getProperty("ImageBox.MinDensity"));
        set(dataset, 722,
				params.getProperty("ImageBox.MaxDensity"));
        set(dataset, 724,
				params.getProperty("ImageBox.ConfigurationInformation"));
        set(dataset, 1362,
				params.getProperty("ImageBox.RequestedDecimateCropBehavior"));
        set(dataset, 731,
				params.getProperty("ImageBox.RequestedImageSize"));
    }

	// Referenced Presentation LUT Module -------------------------------------

    /**
     * Appends a reference to the given Presentation LUT instance.
     *
     * @param dataset              the dataset to extend
     * @param plutUID              SOP instance UID of the Presentation LUT
     * @exception DicomException   on access failure
     */
    public static void addReferencedPresentationLUT(DicomObject dataset,
        String plutUID)
        throws DicomException, IllegalValueException {
        // The item pairs the class UID from UID.toString(4145) under 115 with the given instance
        // UID under 116; append adds to 1241, so repeated calls build up several references.
        DicomObject item = new DicomObject();
        item.set (115,
            UID.toString(4145));
        item.set (116, plutUID);
        dataset.append(1241, item);
    }

    // Referenced Image Overlay Module -------------------------------------

    /**
     * Appends a reference to the given Image Overlay Box instance.
     *
     * @param dataset              the dataset to extend
     * @param overlayUID           SOP instance UID of the Image Overlay Box
     * @exception DicomException   on access failure
     */
    public static void addReferencedImageOverlayBox(DicomObject dataset,
    		String overlayUID) throws DicomException, IllegalValueException {
        // Same shape as the presentation LUT reference, with tags 62 and 63 and the list under
        // 734.
        DicomObject item = new DicomObject();
        item.set (62,
                  UID.toString(4160));
        item.set (63, overlayUID);
        dataset.append (734, item);
    }

	/**
	 * Rescale the {@link LUTFactory#createLUT(DicomObject) generic LUT} as defined
	 * by the LUT Descriptor attribute to one with 2<sup>bitDepth</sup> entries.
	 * The given (input) LUT is modified to represent the desired LUT.
	 * @param dataset DICOM dataset with a LUT .
	 * @param bitDepth the desired bit depth.
	 * @return the modified LUT.
	 */
    public static DicomObject rescaleLUTtoFitBitDepth(DicomObject dataset,
    		int bitDepth) throws DicomException {
		// Tag 506 must hold exactly three values; only its first value, the entry count, is
		// compared and later changed.
		if (dataset.getSize(506) != 3)
				throw new DicomException("Missing or Invalid LUT Descriptor");
		// For bitDepth 12 this is 4096 entries; a LUT already of that length is returned
		// untouched.
		int len = 1 << bitDepth;
		if (len == dataset.getI(506, 0))
			return dataset;
		// The factory result is cast to LUT.Short, so a LUT of another kind throws
		// ClassCastException here.
		LUT.Short lut = (LUT.Short)LUTFactory.createLUT (dataset);
		lut = (LUT.Short)lut.rescaleLength(len);
        if (Debug.DEBUG > 1) Debug.out.println(
	            "jdicom: Rescaled LUT to Fit Bit Depth: " + lut);
        // Only the count at index 0 is rewritten; the other two descriptor values stay as they
        // were.
        dataset.set(506, new Integer(len), 0);
        dataset.deleteItem(509);
		// The old 509 bytes are deleted and replaced by 2*len bytes, low byte first, e.g. 8192
		// bytes for 4096 entries.
		byte[] b = new byte[len << 1];
		int k = 0;
		for (int i = 0; i < len; i++) {
			int val = lut.lookupShort(i);
			b[k++] = (byte) val;
			b[k++] = (byte) (val >> 8);
		}
        dataset.set(509, b);
        return dataset;
    }

    /**
     * RGB must be unsigned 8-bit and is only reordered when not already by plane; palette color
     * becomes 8-bit planar RGB; any other interpretation throws.
     */
    public static DicomObject preformatColor(DicomObject dataset)
            throws DicomException {
        PixelMatrix pm = PixelMatrix.create(dataset);
        if (pm.isRGB()) {
            if (!(pm instanceof PixelMatrix.UnsignedByte))
                throw new UnsupportedOperationException("RGB with " + pm);
            return pm.isColorByPlane() ? dataset : fromPixelToPlane(dataset);
        }
        if (!pm.isPaletteColor())
            throw new IllegalArgumentException("Photometric Interpretation "
                    + pm.getPhotometricInterpretation());

        // Holds three planes of one frame, red then green then blue, each getPixelsPerFrame()
        // bytes long.
        byte[] b = new byte[pm.getPixelsPerFrame()*3];
        fillPaneFromPalette(pm, pm.getRedPalette(),   b, 0);
        fillPaneFromPalette(pm, pm.getGreenPalette(), b, 1);
        fillPaneFromPalette(pm, pm.getBluePalette(),  b, 2);
        // The new attributes describe three unsigned 8-bit samples in planar order (463 = 1),
        // matching the buffer just filled.
        dataset.set(461, new Integer(3));
        dataset.set(462, "RGB");
        dataset.set(463, new Integer(1));
        dataset.set(475, new Integer(8));
        dataset.set(476, new Integer(8));
        dataset.set(477, new Integer(7));
        dataset.set(1184, b);
        if (Debug.DEBUG > 1)
            Debug.out.println(
                    "jdicom: Convert pixel data from PALETTE COLOR to RGB");
        return dataset;
    }

    /**
     * Turns RGBRGB order into three planes: for two pixels, r0 g0 b0 r1 g1 b1 becomes r0 r1 g0 g1
     * b0 b1.
     */
    private static DicomObject fromPixelToPlane(DicomObject dataset)
            throws DicomException {
        byte[] rgbP = (byte[]) dataset.get(1184);
        byte[] rgbL = new byte[rgbP.length];
        // Assumes the array length is a multiple of three; any leftover bytes are not copied and
        // stay zero.
        int len = rgbP.length/3;
        int i = 0, il = 0, ig = len, ib = 2*len;
        for (int p = 0; p < len; p++) {
            rgbL[il++] = rgbP[i++];
            rgbL[ig++] = rgbP[i++];
            rgbL[ib++] = rgbP[i++];
        }
        dataset.set(463, new Integer(1));
        dataset.set(1184, rgbL);
        if (Debug.DEBUG > 1)
            Debug.out
                    .println("jdicom: Convert Planar Configuration from pixel to plane");
        return dataset;
    }

    /**
     * Each sample is used as an index into the palette, and the result goes to plane pane (0, 1 or
     * 2) starting at len*pane.
     */
    private static void fillPaneFromPalette(PixelMatrix pm, byte[] palette,
            byte[] rgb, int pane) throws DicomException {
        int i = 0;
        int len = pm.getPixelsPerFrame();
        int off = len*pane;
        while (i < len) {
            rgb[off++] = palette[pm.getSample(i++)];
        }
    }

	public static DicomObject colorToGrayscale(DicomObject dataset)
		throws DicomException {
        // Accepts only unsigned 8-bit RGB with three samples, so bits allocated, stored, high bit
        // and representation stay valid after conversion.
        if (dataset.getI(461) != 3)
			throw new IllegalArgumentException("SamplesPerPixel != 3");
        if (!"RGB".equals(dataset.getS(462)))
			throw new IllegalArgumentException(
								"dPhotometricInterpretation != \"RGB\"");
        if (dataset.getI(475) != 8)
			throw new IllegalArgumentException("dBitsAllocated != 8");
        if (dataset.getI(476) != 8)
			throw new IllegalArgumentException("dBitsStored != 8");
        if (dataset.getI(477) != 7)
			throw new IllegalArgumentException("dHighBit != 7");
        if (dataset.getI(478) != 0)
			throw new IllegalArgumentException("dPixelRepresentation != 0");
		// The pixel count is the product of 466 and 467.
		int len = dataset.getI(466)*dataset.getI(467);
		// offset between color samples and step between pixels
		int off = 1, step = 3;
		// A non-zero 463 means planar data, so the three samples of a pixel lie len apart and
		// consecutive pixels are 1 apart; otherwise they are adjacent and pixels are 3 apart.
		if (dataset.getI(463) != 0) {
			off = len;
			step = 1;
		}
		byte[] rgb = (byte[])dataset.get(1184);
		byte[] gray = new byte[len];
		int ir = 0, ig = ir+off, ib = ig+off;
		// Masking with 0xff reads the bytes as 0..255 before the integer average: 255, 128 and 0
		// give 383/3 = 127.
		for (int k = 0; k < len; ir+=step, ig+=step, ib+=step)
			gray[k++] = (byte) (
				  ((rgb[ir] & 0xff)
				+ (rgb[ig] & 0xff)
				+ (rgb[ib] & 0xff)) / 3);
        dataset.set(461, new Integer(1));
        dataset.set(462, "MONOCHROME2");
        // Planar order and the rescale and window tags no longer apply to the new single-sample
        // data, so they are removed.
        dataset.deleteItem(463);
        dataset.deleteItem(490);
        dataset.deleteItem(489);
        dataset.deleteItem(487);
        dataset.deleteItem(488);
        dataset.set(1184, gray);
		return dataset;
	}

	public static DicomObject grayscaleToColor(DicomObject dataset)
			throws DicomException {
		// Accepts only unsigned 8-bit MONOCHROME2 with one sample; the bit attributes carry over
		// unchanged to RGB.
		if (dataset.getI(461) != 1)
			throw new IllegalArgumentException("SamplesPerPixel != 1");
		if (!"MONOCHROME2".equals(dataset.getS(462)))
			throw new IllegalArgumentException(
					"dPhotometricInterpretation != \"MONOCHROME2\"");
		if (dataset.getI(475) != 8)
			throw new IllegalArgumentException("dBitsAllocated != 8");
		if (dataset.getI(476) != 8)
			throw new IllegalArgumentException("dBitsStored != 8");
		if (dataset.getI(477) != 7)
			throw new IllegalArgumentException("dHighBit != 7");
		if (dataset.getI(478) != 0)
			throw new IllegalArgumentException("dPixelRepresentation != 0");
		byte[] gray = (byte[]) dataset.get(1184);
		int len = gray.length;
		byte[] rgb = new byte[len*3];
		// The gray bytes are copied into all three planes, so each pixel gets equal red, green and
		// blue, stored planar as 463 = 1 states.
		System.arraycopy(gray, 0, rgb, 0,   len);
		System.arraycopy(gray, 0, rgb, len, len);
		System.arraycopy(gray, 0, rgb, 2*len, len);
		dataset.set(461, new Integer(3));
		dataset.set(462, "RGB");
		dataset.set(463, new Integer(1));
		dataset.set(1184, rgb);
		return dataset;
	}
}
