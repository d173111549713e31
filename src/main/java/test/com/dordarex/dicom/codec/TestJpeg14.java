/*
 * Runs a DICOM codec over one file or every file in a directory. Files whose transfer syntax
 * constant is 8193, 8194 or 8195 are compressed to 8197, all others are decompressed, and the
 * result is written to the output path. Each transform's pixel size, ratio and elapsed time feed
 * running statistics, which directory mode prints at the end.
 */
package test.com.dordarex.dicom.codec;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.codec.Compression;
import com.dordarex.dicom.legacy.DordarexInputStream;
import com.dordarex.dicom.media.FileMetaInformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Tests the JPEG codec by compressing uncompressed files and
 * decompressing compressed ones.
 *
 */
public class TestJpeg14 {

	/**
	 * Running count, minimum, maximum and total for size, ratio and time. The minimums start at
	 * the type's maximum, so the first addLog replaces them.
	 */
	private int n = 0;
	private int minSize = Integer.MAX_VALUE;
	private int maxSize = 0;
	private long sumSize = 0L;
	private float minRate = Float.MAX_VALUE;
	private float maxRate = 0f;
	private float sumRate = 0f;
	private long minDt = Long.MAX_VALUE;
	private long maxDt = 0L;
	private long sumDt = 0L;

	private void addLog(int sz, float r, long dt) {
		++n;
		minSize = Math.min(sz, minSize);
		maxSize = Math.max(sz, maxSize);
		sumSize += sz;
		minRate = Math.min(r, minRate);
		maxRate = Math.max(r, maxRate);
		sumRate += r;
		minDt = Math.min(dt, minDt);
		maxDt = Math.max(dt, maxDt);
		sumDt += dt;
	}
	
	private void writeSummary() {
		// Averages use integer division for size and time; for example, a total of 3,145,728 bytes
		// over n = 2 prints 1536kB. With n at 0 the long division throws ArithmeticException,
		// which main's outer catch prints.
		System.out.println("N="+n+", size ~"+(sumSize/n) / 1024
				+"kB ["+(minSize/1024)+"-"+(maxSize/1024)+"]");
		System.out.println("rate ~"+(sumRate/n)+" ["+minRate+"-"+maxRate+"]");
		System.out.println("time ~"+(sumDt/n)+"ms ["+minDt+"-"+maxDt+"]");
	}
	
	public static void main(String[] args) {
		// parse the command line
		if (args.length != 2) {
			System.out.println("Usage: TestJpeg14 <inFile> <outFile>");
			System.out.println("or     TestJpeg14 <inDir> <outDir>");
			return;
		}

		TestJpeg14 jpeg = new TestJpeg14();
		try {
			File in = new File(args[0]);
			File out = new File(args[1]);
			if (!in.isDirectory()) {
				jpeg.transform(in, out);
				return;
			}
			if (!out.isDirectory()) {
				throw new IOException("Error accesing directory " + out);
			}
			String[] names = in.list();
			for (int i = 0; i < names.length; ++i) {
				try {
					jpeg.transform(new File(in, names[i]), new File(out, names[i]));
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
			jpeg.writeSummary();
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	private void transform(File inFile, File outFile) 
	throws IOException, DicomException, UnknownUIDException {
		DicomObject dcmObj = new DicomObject();

		DordarexInputStream in = 
			new DordarexInputStream(new FileInputStream(inFile));
		try {
			in.read(dcmObj, true);
		} finally {
			in.close();
		}

		DicomObject fmi = dcmObj.getFileMetaInformation();
		Compression codec = new Compression(dcmObj);

		// transfer syntax constant, 8193 when there is no file meta information
		int ts = 
			fmi != null ? UID.getUIDEntry(fmi.getS(31)).getConstant() : 8193;

		int size0 = getPixelSize(dcmObj);
		// Timing starts after the first size is taken, so dt covers only the codec call and the
		// meta-information update.
		long t1 = System.currentTimeMillis();
		int size;
		float rate;
		long dt;

		switch (ts) {
			case 8193 :
			case 8194 :
			case 8195 :
				codec.compress(8197);
				// Without file meta information a new one is built and attached here, so the set
				// below always has an object to write the new transfer syntax into.
				if (fmi == null) {
					dcmObj.setFileMetaInformation(fmi = new FileMetaInformation(dcmObj,
							UID.getUIDEntry(8197).getValue()));
				}
				try {
					fmi.set(
							31,
							UID.getUIDEntry(8197).getValue());
				} catch (IllegalValueException x) {
				}
				// The logged size is the uncompressed one, and the rate is old over new; for
				// example, 1,048,576 bytes compressed to 262,144 gives 4.0.
				size = size0;
				rate = (float) size0 / getPixelSize(dcmObj);
				dt = System.currentTimeMillis() - t1;
				System.out.println(
					"compress " + inFile + " [" + rate + " : 1] takes " + dt + "ms");

				break;

			default :
				codec.decompress();
				size = getPixelSize(dcmObj);
				rate = (float) size / size0;
				dt = System.currentTimeMillis() - t1;
				System.out.println(
					"decompress "
						+ inFile
						+ " [1 : "
						+ rate
						+ "] takes "
						+ dt
						+ "ms");
		}
		addLog(size, rate, dt);
		FileOutputStream out = new FileOutputStream(outFile);
		try {
			dcmObj.write(out, true);
		} finally {
			out.close();
		}

	}

	/**
	 * @return	size of pixel fragments, at least 1
	 */
	private static int getPixelSize(DicomObject dcmObj) {
		int size = 0;
		// Sums the lengths of every fragment of the pixel data element. The floor of 1 keeps the
		// ratio divisions in transform from dividing by zero.
		for (int n = dcmObj.getSize(1184); n-- > 0;) {
			size += ((byte[]) dcmObj.get(1184, n)).length;
		}
		return size > 0 ? size : 1;
	}

}
