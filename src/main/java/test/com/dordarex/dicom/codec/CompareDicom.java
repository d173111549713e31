/*
 * Compares the pixel data of two DICOM files, or of same-named files in two directories, and
 * prints each differing position and an error count. main sends a single pair, or each directory
 * entry, to compare. compare parses both files and masks each byte, so that only the stored bits
 * take part in the comparison. Those bits are taken from the first file's bits allocated, bits
 * stored and high bit values.
 */
package test.com.dordarex.dicom.codec;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.dordarex.dicom.legacy.DordarexInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Utility class for comparing pixels data of two dicom files or directorys.
 *
 */
public final class CompareDicom {
    
    public static void main(String[] args) {
        // parse the command line
        if (args.length != 2) {
            System.out.println("Usage: CompareDicom <File1> <File2>");
            System.out.println("or     CompareDicom <Dir1>  <Dir2>");
            return;
        }
        try {
            File in = new File(args[0]);
            // Only the first argument decides the mode. In directory mode a failure on one entry
            // is printed and the loop moves on to the next name.
            boolean isDir = in.isDirectory();
            File out = new File(args[1]);
            if (!isDir) {
                compare(in, out);
                return;
            }
            if (!out.isDirectory()) {
                throw new IOException("Error accessing directory " + out);
            }
            String[] names = in.list();
            for (int i = 0; i < names.length; ++i) {
                try {
                    compare(new File(in, names[i]), new File(out, names[i]));
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void compare(File f1, File f2) throws IOException, DicomException {
        DicomObject d1 = new DicomObject();
        DicomObject d2 = new DicomObject();

        DordarexInputStream in = new DordarexInputStream(new FileInputStream(f1));
        try {
            in.read(d1, true);
        } finally {
            in.close();
        }
        
        DordarexInputStream in2 = new DordarexInputStream(new FileInputStream(f2));
        try {
            in2.read(d2, true);
        } finally {
            in2.close();
        }

        // pixel data
        byte[] b1 = (byte[]) d1.get(1184);
        byte[] b2 = (byte[]) d2.get(1184);
        
        // bits allocated, bits stored, high bit
        int allc = d1.getI(475);
        int stor = d1.getI(476);
        int high = d1.getI(477);
        int errc = 0;
                        
        int mask32 = (1 << stor) - 1;
        // Addition binds tighter than the shift, so the shift count is 1 + high - stor. For
        // example, stor 12 and high 11 give 0xFFF shifted by 0, so m0 becomes 0xFF and m1 becomes
        // 0x0F.
        int mask16 = (mask32 << 1 + high - stor);
        
        byte m0 = (byte)(mask16 & 0xff);
        byte m1 = (byte)((mask16 >>> 8) & 0xff);

        if (allc == 8) {
            for (int i = 0; i < b1.length; i++) {
                if ((b1[i] & m0) != (b2[i] & m0)) {
                    System.out.println("*Error index:" + i + " "+ b1[i] +"-"+ b2[i]);
                    ++errc;
                }
            }
        } else if (allc == 16) {
            // Each 16-bit sample is read low byte first: byte i is masked with m0 and byte i+1
            // with m1, and the reported index is the byte offset of the sample. Bits-allocated
            // values other than 8 or 16 skip the comparison and report 0 errors.
            for (int i = 0; i + 1 < b1.length; i += 2) {
                if (((b1[i] & m0) != (b2[i] & m0)) || 
                    ((b1[i + 1] & m1) != (b2[i + 1] & m1))) {
                    System.out.println("*Error index:" + i + " "+ b1[i] +"-"+ b2[i]);
                    ++errc;
                }
            }
        }
        System.out.println("Error#: "+errc+" von:"+b1.length);
    }
}
