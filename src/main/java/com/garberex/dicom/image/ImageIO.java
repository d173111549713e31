/*
 * Reads image size, sample layout, frame count and photometric interpretation from a DicomImage,
 * and derives a compression mode from the transfer syntax in its file meta information.
 * getImageProducer then either hands a mode-8196 frame straight to the default Toolkit, or calls
 * getFrame for an unpacked byte[] or int[] pixel array. That array is paired with a color model
 * chosen by photometric interpretation and bits allocated. maxPixelValue is shared across frames:
 * once scanned from one frame, it is kept for later ones. setImageProducer feeds a producer to a
 * DICOMImageConsumer and waits on this object while that consumer is not ready.
 */
package com.garberex.dicom.image;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.codec.Compression;

import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.util.Vector;

/**
 * This class provides multiframe support for the DICOM ImageConsumer.
 */
public class ImageIO
{
    DicomImage source;
    int        columns,
               rows,
               bitsAllocated,
               bitsStored,
               frameCount,
               maxPixelValue,
               planarConfiguration,
               pixelMask;
    //General Picture Information
    String     photometricInterpretation;
    boolean    ready = false;
    
    /**
     * Zero means getFrame slices pixel data raw; any other value is passed to
     * Compression.decompressFrame, except 8196, which getImageProducer hands to the Toolkit first.
     */
    int        compressionType;//Compression Information!

    /** Determines the compressiontype. */
    void setCompressionType(int compressionType)
    {
        // Constants 8193 to 8195, and the value 0 used when no transfer syntax is found, all end
        // up as 0, the raw path; every other constant is kept as given.
        switch(compressionType) {
            //these transfer syntaxes are read as uncompressed data
            case 8193:
            case 8194:
            case 8195:
                this.compressionType = 0;
                break;
            default:
                this.compressionType = compressionType;
                break;
        }
    }
    
    //Takes the image data apart 
    Object getFrame(int nbr)
    {
    	// Compressed frames are read as item nbr + 1 of element 1184, so frame 0 comes from item
    	// 1. A decode or read failure is printed only when Debug.DEBUG is above 0, and it yields
    	// null, which getImageProducer turns into a DicomException.
    	if (compressionType != 0) {
    		try {
                return Compression.decompressFrame(
                        compressionType,
                        (byte[]) source.get(1184, 
                                            nbr + 1),
                        columns,
                        rows,
                        null);
            }
            catch (DicomException de) {
                if ((Debug.DEBUG > 0) ) {
                    de.printStackTrace();
                }
            }
            catch (IOException ioe) {
                if ((Debug.DEBUG > 0) ) {
                    ioe.printStackTrace();
                }
            }
    		return null;
        }
    	else {		
            byte[] newdata;
            // A single frame uses the whole element array as is, without copying or checking its
            // length.
            if(frameCount == 1){
                newdata = (byte[])source.get(1184);	
            }
            else if (bitsAllocated > 8) {
                // Tested before the RGB case, so any sample wider than 8 bits is sliced at
                // bitsAllocated / 8 bytes per pixel; e.g. 512 x 512 at 16 bits is 524288 bytes per
                // frame, and frame 2 starts at byte 1048576.
                newdata = 
                    new byte[(columns * rows * bitsAllocated) / 8];     
                System.arraycopy(
                    source.get(1184), 
                    (columns * rows * nbr * bitsAllocated) / 8, 
                    newdata, 
                    0, 
                    (columns * rows * bitsAllocated) / 8);
            }
            else if (
                photometricInterpretation.equals("RGB")) 
            { 
                // 8-bit RGB frames take three bytes per pixel.
                newdata = new byte[columns * rows * 3];
                System.arraycopy(
                    source.get(1184), 
                    (columns * rows * nbr) * 3, 
                    newdata, 
                    0, 
                    (columns * rows * 3));
            }
            else {
                // 8-bit single-sample data takes one byte per pixel.
                newdata = new byte[columns * rows];
                System.arraycopy(
                    source.get(1184), 
                    (columns * rows * nbr), 
                    newdata, 
                    0, 
                    (columns * rows));
            }		
            
            //Build Image according to the image-properties!
            if(photometricInterpretation.equals("PALETTE COLOR")) {
                // Palette indices stay raw bytes; the IndexColorModel built from the LUTs maps
                // them to colors.
                return newdata;
            }
            else if(photometricInterpretation.startsWith("MONOCHROME")) {
                if(bitsAllocated == 8) {
                    return newdata;	
                }
                else if(bitsAllocated == 16) {
                    int[] data16 = new int[columns * rows];
                    for(int i = 0; i < (columns * rows);i++) {
                        // Samples are little endian and masked to bitsStored bits: bytes 0x34,
                        // 0x12 give 0x1234, and with 12 bits stored the mask leaves 0x234 = 564.
                        data16[i]  = UnsignedBytes.toUnsigned(newdata[2 * i]);
                        data16[i] += (UnsignedBytes.toUnsigned(newdata[2 * i + 1]) << 8);
                        data16[i] &= pixelMask;
                    }
                    return data16;
                }
                else if(bitsAllocated == 24) {
                    int[] data24 = new int[columns * rows];
                    for(int i = 0; i < (columns * rows);i++) {
                        data24[i]  = UnsignedBytes.toUnsigned(newdata[3 * i]);
                        data24[i] += (UnsignedBytes.toUnsigned(newdata[3 * i + 1]) << 8);
                        data24[i] += (UnsignedBytes.toUnsigned(newdata[3 * i + 2]) << 16);
                        data24[i] &= pixelMask;
                    }
                    return data24;
                }
                else if (bitsAllocated == 32) {
                    int[] data32 = new int[columns * rows];
                    for(int i = 0; i < (columns * rows);i++) {
                        data32[i]  = UnsignedBytes.toUnsigned(newdata[4 * i]);
                        data32[i] += (UnsignedBytes.toUnsigned(newdata[4 * i + 1]) << 8);
                        data32[i] += (UnsignedBytes.toUnsigned(newdata[4 * i + 2]) << 16);
                        data32[i] += (UnsignedBytes.toUnsigned(newdata[4 * i + 3]) << 24);
                        data32[i] &= pixelMask;
                    }
                    return data32;
                }
                else{
                	// Other depths fall through to the null at the end of the method.
                	System.out.println("BA: " + bitsAllocated);  
                }
            }
            else if (
                photometricInterpretation.equals("RGB"))
            {
                int[] data = new int[columns * rows];
                // Planar configuration 0 interleaves R, G, B per pixel; any other value reads
                // three consecutive planes of columns * rows bytes. Both pack 0xRRGGBB to match
                // the DirectColorModel masks in getImageProducer.
                if(planarConfiguration == 0) {
                    for(int i = 0; i < (columns * rows);i++) {
                        data[i]  = UnsignedBytes.toUnsigned(newdata[3 * i]) << 16;
                        data[i] += UnsignedBytes.toUnsigned(newdata[3 * i + 1]) << 8;
                        data[i] += UnsignedBytes.toUnsigned(newdata[3 * i + 2]);		 
                    }
                }
                else{
                    for(int i = 0; i < (columns * rows);i++) {
                        data[i]  = UnsignedBytes.toUnsigned(newdata[i]) << 16;
                        data[i] += UnsignedBytes.toUnsigned(newdata[(columns * rows) + i]) << 8;
                        data[i] += UnsignedBytes.toUnsigned(newdata[2 * (columns * rows) + i]);		 
                    }
                }
                return data;
            }
            return null;
        }
    }

    /** Reads the LUT */
    byte[] readLut(int lut, int descriptor)
        throws DicomException
    {
        // Descriptor value 0 is the entry count and value 1 is the first input value mapped. The
        // result always has 256 one-byte slots holding the top byte of each 16-bit LUT value, e.g.
        // 0x8000 becomes 0x80.
        int entries = source.getI(descriptor, 0);	
        int firstMapped = source.getI(descriptor, 1);
        
        byte[] table = new byte[256];
        int range;
        
        //LUT data stored as one byte array of 16 bit little endian entries
        if((range = source.getSize(lut)) == 1) {
            byte[] temp = (byte[])source.get(lut);
            if(temp == null || temp.length < 2) {
                throw new DicomException("Invalid LUT data");
            }
            int first = UnsignedBytes.toUnsigned(temp[0]) + (UnsignedBytes.toUnsigned(temp[1]) << 8);
            // Slots below firstMapped take the first LUT value, e.g. firstMapped 16 fills slots 0
            // to 15 this way and the LUT fills from slot 16 on.
            for(int j = 0;j < firstMapped && j < table.length;j++) {
                table[j] = (byte)(first >> 8);
            }
            // Copying stops at the entry count, the end of the 256-slot table or the end of the
            // data, whichever comes first, so oversized descriptors stay inside both arrays.
            for(int i = 0;i < entries && i + firstMapped >= 0 && i + firstMapped < table.length
                    && 2 * i + 1 < temp.length;i++){
                table[i + firstMapped] = (byte)((UnsignedBytes.toUnsigned(temp[2 * i]) + (UnsignedBytes.toUnsigned(temp[2 * i + 1]) << 8)) >> 8);
            }
            return table;
        }
        
        //LUT data stored as separate values
        int first = source.getI(lut, 0);
        int k;
        for(k = 0;k < firstMapped && k < table.length;k++) {
            table[k] = (byte)(first >> 8);
        }
        for(int i = 0;i < entries && i < range && i + firstMapped >= 0 && i + firstMapped < table.length;i++) {
            table[i + firstMapped] = (byte)(source.getI(lut, i) >> 8);
        }
        return table;
    }
    
    /**
     * Returns the largest masked value, or 0 for an empty or all-zero array.
     */
    int findMaxPixelValue(int[] pixel)
    {
        int max = 0;
        for(int i = 0;i < pixel.length;i++){
            if((pixel[i] & pixelMask)> max) {
                max =  (pixel[i] & pixelMask);
            }
        }
        return max;
    }
    
    int findMaxPixelValue(byte[] pixel)
    {
        int max = 0;
        // 8-bit data reports 255 without scanning; depths other than 8, 16 and 32 report 0.
        if(bitsAllocated == 8) 
            max = 255;
        else if(bitsAllocated == 16) {
            int pixelValue = 0;
            for(int i = 0;i < (pixel.length / 2);i++) {
                pixelValue  = UnsignedBytes.toUnsigned(pixel[2 * i]);
                pixelValue += UnsignedBytes.toUnsigned(pixel[2 * i + 1]) << 8;
                if((pixelValue & pixelMask)> max) max = (pixelValue & pixelMask);
            }
        }
        else if(bitsAllocated == 32) {
            int pixelValue = 0;
            for(int i = 0;i < (pixel.length / 4);i++) {
                pixelValue  = UnsignedBytes.toUnsigned(pixel[4 * i]);
                pixelValue += UnsignedBytes.toUnsigned(pixel[4 * i + 1]) << 8;
                pixelValue += UnsignedBytes.toUnsigned(pixel[4 * i + 2]) << 16;
                pixelValue += UnsignedBytes.toUnsigned(pixel[4 * i + 3]) << 24;
                if((pixelValue & pixelMask)> max) max = (pixelValue & pixelMask);
            }
        }
        return max;
    }
    

    /** constructor
      * Fill the fields of this object. Read the data from the
      * data set.
      */
     
    public ImageIO(DicomImage source) 
        throws DicomException
    {
        this.source = source;
        
        // Each element number is read into the field it is assigned to. A getI result of
        // Integer.MAX_VALUE is replaced below: by one frame, and by maxPixelValue 0, which makes
        // getImageProducer scan for the maximum.
        columns    = this.source.getI(467);
        rows       = this.source.getI(466);
        bitsAllocated = this.source.getI(475);	
        bitsStored = this.source.getI(476);
        // The shift is done in long so that 32 stored bits gives all ones (-1 as int); an int
        // shift 1 << 32 would yield 1 and a mask of 0.
        pixelMask = (int) ((1L << bitsStored) - 1);
        planarConfiguration = this.source.getI(463);
        photometricInterpretation = this.source.getS(462);
        if (photometricInterpretation != null) {
        	// Trimmed so the equals checks later match even with trailing padding.
        	photometricInterpretation = photometricInterpretation.trim();
        }
        frameCount = this.source.getI(464);
        if (frameCount == Integer.MAX_VALUE) 
        	frameCount = 1;
        maxPixelValue = this.source.getI(480);
        if (maxPixelValue == Integer.MAX_VALUE) 
        	maxPixelValue = 0;
        
        try {
            String tsUID;
            // Any failure reading the meta information leaves tsUID null, which selects the raw
            // path.
            try {
            	tsUID = this.source.getFileMetaInformation().getS(
                            31);
            }
            catch (Exception e) {
            	tsUID = null;
            }
            int tsUIDConstant = 0;
            if (tsUID != null) {
            	// An unrecognised UID raises UnknownUIDException, rethrown as DicomException so
            	// construction fails.
            	tsUIDConstant = 
                    UID.getUIDEntry(tsUID).getConstant();
            }
            setCompressionType(tsUIDConstant);
        }
        catch(UnknownUIDException uuide) {
            throw new DicomException(
                        "ImageIO not possible: " + uuide.getMessage());
        }
    }
    
    //IMAGE PRODUCER *************************************************************

    /** ImageProducer for the first frame! */
    public ImageProducer getImageProducer()
        throws DicomException
    {
        return getImageProducer(0);
    }

    /** ImageProducer for frame index! */
    public ImageProducer getImageProducer(int index)
        throws DicomException
    {
        // Frames are numbered from 0 to frameCount - 1.
        if(index >= frameCount) {
            throw new DicomException("Index exceeds number of frames");
        }    
        //frame data the toolkit can decode itself
        if (compressionType == 8196) {
            return Toolkit.getDefaultToolkit().createImage(
                        (byte[])
                            source.get(
                                1184, index + 1)).
                            getSource();
        }
        
        Object data = getFrame(index);
        if( data == null) { 
            throw new DicomException("Error ocurred building ImageProducer " 
                            + index);
        }
        // MONOCHROME1 and MONOCHROME2 both map low values to black here; they differ only in the
        // 8-bit color model used.
        if(photometricInterpretation.trim().equals("MONOCHROME1")) {
            if(bitsAllocated == 8) {
                // GrayColorModel(8) covers 0..255 and builds an identity table.
                GrayColorModel gcm = new GrayColorModel(8);
                return new MemoryImageSource(
                            columns, rows, gcm, (byte[]) data, 0, columns);
            }
            else{
                //try to determine the maxPixelValue
                if(maxPixelValue == 0) {
                    // Zero means unknown, so the maximum is scanned from this frame and kept in
                    // the field for every later frame; e.g. 16 bits allocated with a largest value
                    // of 3000 ramps 0..3000 onto 0..255.
                    maxPixelValue = 
                        findMaxPixelValue((int[]) data);
                }
                GrayColorModel gcm = new GrayColorModel(
                                            bitsAllocated, 
                                            maxPixelValue);
                return new MemoryImageSource(
                                            columns, rows, gcm, (int[]) data, 
                                            0, columns);		
            }
        }
        else if(photometricInterpretation.trim().equals("MONOCHROME2")) {
            if(bitsAllocated == 8) {
                byte[] red = new byte[256];
                byte[] green = new byte[256];
                byte[] blue = new byte[256];
                for(int i = 0;i < 256;i++)
                {
                    blue[i] = green[i] = red[i] = (byte)i;
                }
                // Identity gray palette; -1 means no index is transparent.
                IndexColorModel icm = 
                    new IndexColorModel(8, 256, red, green, blue, -1);
                return new MemoryImageSource(
                                columns, rows, icm, (byte[]) data, 
                                0, columns);
            }
            else {
                if(maxPixelValue == 0) {
                    maxPixelValue = 
                        findMaxPixelValue((int[]) data);
                }
                GrayColorModel gcm = 
                    new GrayColorModel(bitsAllocated, maxPixelValue);
                return new MemoryImageSource(
                                columns, rows, gcm, (int[]) data, 
                                0, columns);
            }
        }
        else if(photometricInterpretation.trim().equals("PALETTE COLOR")) {
            // Each channel reads its LUT data element together with its matching descriptor
            // element.
            byte[] red   = readLut(498, 494);
            byte[] green = readLut(499, 495);
            byte[] blue  = readLut(500, 496);
            IndexColorModel icm = new IndexColorModel(
                                            8, 256, red, green, blue);
            return new MemoryImageSource(
                            columns, rows, icm, (byte[]) data, 0, columns);
        }
        else if(photometricInterpretation.equals("RGB")) {
            // Masks 0xFF0000, 0xFF00 and 0xFF pick red, green and blue from the values packed in
            // getFrame.
            DirectColorModel dcm = new DirectColorModel(24,16711680,65280,255);
            return new MemoryImageSource(columns,rows,dcm,(int[])data,0,columns);
        }
        // Other photometric interpretations return null without an exception.
        return null;
    }

    public Vector getImageProducers()
        throws DicomException
    {
        // One producer per frame, in order; the first failing frame throws, and no partial list is
        // returned.
        Vector imageproducers = new Vector(frameCount);
        for(int i = 0;i < frameCount;i++)
        {
            imageproducers.addElement(getImageProducer(i));
        }
        return imageproducers;
    }

    public synchronized void setImageProducer(ImageProducer image)
    {
        // The consumer is given this object. The method is synchronized because wait needs this
        // object's monitor, and the consumer is removed from the producer afterwards, even if the
        // wait was interrupted.
        DICOMImageConsumer ddc = new DICOMImageConsumer(this);
        image.startProduction(ddc);
        if(!ddc.ready) {
            try {
                wait();
            }
            catch(InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        image.removeConsumer(ddc);
    }

    /** Returns the number of ImageProducers */
    public int size()
    { 
        // Counts frames, not producers built so far.
        return frameCount; 
    }
    
    //ACCESSORS ***************************************************************

    public DicomImage getSource()
    {
        return source;
    }
    
    boolean isReady()
    {
        return ready;
    }
}
