/*
 * Prints a readable listing of a DICOM file whose path is given on the command line. If the file
 * starts with the bytes MAGIC, its text header lines are copied to the output first, up to and
 * including the line ENDINFO. Otherwise the stream is rewound and parsing starts at the first
 * byte. The DICOM object's elements are then dumped, followed by the pixel data length when it is
 * positive.
 */
package com.dordarex.dicom.tools;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Dump {

// Attributes ---------------------------------------------------------------

   private final DataInputStream in;

// Static -------------------------------------------------------------------

	public static void main(String[] args) throws Exception {
      if (args.length != 1) {
         System.err.println("Usage: java -jar dcmdump.jar < file>");
		   System.exit(1);
      }
      DataInputStream in = new DataInputStream(
         new BufferedInputStream(
         new FileInputStream(args[0])));
      try {
         new Dump(in).dump(System.out);
      } finally {
      	try { in.close(); } catch (IOException ignore) {}
      }         
	}

// Constructor --------------------------------------------------------------

   public Dump(DataInputStream in) {
      this.in = in;
   }

// Methods ------------------------------------------------------------------

   public void dump(OutputStream out)
   throws IOException, DicomException {
      byte[] magic = new byte[5];
      // Marking before the probe lets reset rewind the five bytes when they are not the header
      // tag; the buffered stream underneath supports mark. A file shorter than five bytes fails
      // here with an EOFException from readFully.
      in.mark(magic.length);
      in.readFully(magic);
      if (magic[0] == 'M' && magic[1] == 'A' && magic[2] == 'G'
         && magic[3] == 'I' && magic[4] == 'C'
      ) {
         dumpEncapsHeader(out);
      } else {
         in.reset();
      }
      DicomObject dicomObj = new DicomObject();
      dicomObj.read(in, false);
      dicomObj.dumpVRs(out, true);
      int pixDataLength = dicomObj.getPixelDataLength();
      if (pixDataLength > 0) {
         out.write(
            ("Pixel Data Length: " + pixDataLength + "\n").getBytes()
         );
      }
   }

   private void dumpEncapsHeader(OutputStream out)
   throws IOException {
      final DataOutputStream encapsOut = new DataOutputStream(out);
      // The tag was already consumed by the probe, so it is echoed here; the first readLine then
      // returns the rest of that line, so a first line "MAGIC-A" prints unchanged.
      encapsOut.writeBytes("MAGIC");
      String line;
      do {
         line = in.readLine();
         encapsOut.writeBytes(line);
         encapsOut.writeBytes("\n");         
      } while (!"ENDINFO".equals(line));
   }
}
