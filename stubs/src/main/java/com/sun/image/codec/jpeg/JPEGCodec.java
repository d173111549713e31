/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGCodec of the JPEG codec API that the JDK no longer
 * ships; only what com.dordarex.dicom.service.IconFactory uses. The encoding is done by the JPEG
 * writer of javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Factory of JPEG encoders and their parameters.
 */
public class JPEGCodec {

    private static final String JPEG_METADATA = "javax_imageio_jpeg_image_1.0";

    private JPEGCodec() {}

    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return new Encoder(out);
    }

    /**
     * bi is ignored here, so every image gets the same defaults; the real method tailors the
     * parameters, such as the color encoding, to the image.
     */
    public static JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage bi) {
        return new Param();
    }

    private static class Param implements JPEGEncodeParam {
        float quality = 0.75f;
        /** -1: no density set, the writer's default JFIF header is kept. */
        int densityUnit = -1;
        int xDensity = 1;
        int yDensity = 1;

        public void setQuality(float quality, boolean forceBaseline) {
            this.quality = quality;
        }

        public void setDensityUnit(int unit) {
            densityUnit = unit;
        }

        public void setXDensity(int density) {
            xDensity = density;
        }

        public void setYDensity(int density) {
            yDensity = density;
        }
    }

    private static class Encoder implements JPEGImageEncoder {
        private final OutputStream out;

        Encoder(OutputStream out) {
            this.out = out;
        }

        public void encode(BufferedImage bi) throws IOException {
            // Uses the stub's fixed defaults, quality 0.75 and no density, rather than parameters
            // derived from the image.
            encode(bi, new Param());
        }

        public void encode(BufferedImage bi, JPEGEncodeParam param) throws IOException {
            Param p = (Param) param;
            // JPEG has no palette and no alpha: such images are encoded as RGB.
            if (bi.getColorModel() instanceof IndexColorModel || bi.getColorModel().hasAlpha()) {
                BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(),
                        BufferedImage.TYPE_INT_RGB);
                rgb.createGraphics().drawImage(bi, 0, 0, null);
                bi = rgb;
            }
            Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
            if (!writers.hasNext()) {
                throw new ImageFormatException("No JPEG writer");
            }
            ImageWriter writer = (ImageWriter) writers.next();
            try {
                ImageWriteParam wp = writer.getDefaultWriteParam();
                wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                wp.setCompressionQuality(p.quality);
                IIOMetadata md = null;
                if (p.densityUnit >= 0) {
                    md = writer.getDefaultImageMetadata(new ImageTypeSpecifier(bi), wp);
                    IIOMetadataNode tree = (IIOMetadataNode) md.getAsTree(JPEG_METADATA);
                    IIOMetadataNode jfif =
                            (IIOMetadataNode) tree.getElementsByTagName("app0JFIF").item(0);
                    if (jfif != null) {
                        jfif.setAttribute("resUnits", Integer.toString(p.densityUnit));
                        jfif.setAttribute("Xdensity", Integer.toString(clamp(p.xDensity)));
                        jfif.setAttribute("Ydensity", Integer.toString(clamp(p.yDensity)));
                        md.setFromTree(JPEG_METADATA, tree);
                    }
                }
                ImageOutputStream ios = ImageIO.createImageOutputStream(out);
                writer.setOutput(ios);
                writer.write(null, new IIOImage(bi, null, md), wp);
                // closes the image stream only, not out
                ios.close();
            } finally {
                writer.dispose();
            }
        }

        /** JFIF densities are 16-bit values above 0. */
        private static int clamp(int density) {
            return Math.max(1, Math.min(0xffff, density));
        }
    }
}
