/*
 * Reads ROI polylines and text labels from a line-based file and writes them as graphic annotation
 * items into a DICOM object. read() runs parse(), a state machine that skips top-level lines until
 * an object or text section opens and stops at "] BIRNI". Each drawing or text is filed under its
 * #CREATE key in _rois, so one ROI can gather both kinds. fill() then emits, for every key, one
 * numbered struct item and one graphic item holding its points and texts, with text corners
 * widened by the static box size.
 */
package com.dordarex.dicom.legacy;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/****
 Reads the BIRNI ROI objects ('[ OBJECT_LH') and texts ('[ TEXT_LH')
 and stores them as graphic annotations in a DICOM object.
 Text positions are extended by the bounding box dimension set with
 setBoundingBoxDimension().
****/


public class BirniROIReader extends BufferedReader {

	public BirniROIReader(InputStream in) {
		super(new InputStreamReader(in));
	}

	public void read(DicomObject dcmObj)
		throws IOException, DordarexInvalidFormatException,
					DicomException
	{
		parse();
		fill(dcmObj);
	}

	/**
	 * Static, so the size applies to every reader whose fill() runs after the call; until then
	 * both values are 0 and each text box collapses to its start point.
	 */
	public static void setBoundingBoxDimension(
		int width, int height)
	{
		_boxWidth    = width;
		_boxHeight   = height;
	}

	// -- private, statics

	private static int		_boxWidth  = 0,
							_boxHeight = 0;

	// -- private, instance

	private void parse()
		throws IOException, DordarexInvalidFormatException
	{
		int			drawCount  = 0,
					wordCount  = 0,
					state      = 0;
		Vector		draws      = null,
					texts      = null;
		int[]		start      = null;

		for(;;) outer: {
			_line = readLine();
			if ( _line == null ) {
				throw new DordarexInvalidFormatException(
					"Unexpected end of file");
			}
			if ( state == 0 ) {
				// Top-level lines other than these three are skipped; "] BIRNI" ends parsing, and
				// a stream that ends before it fails.
				if ( _line.equals("] BIRNI") ) {
					return;
				}
				if ( _line.equals("[ OBJECT_LH") ) {
					state = 1;
				} else

				if ( _line.equals("[ TEXT_LH") ) {
					state = 9;
				}
				continue;
			}
			StringTokenizer st = new StringTokenizer(_line);
			int tkCount = st.countTokens();
			if ( tkCount == 0 ) {
				continue;
			}
			_tokens  = new String[tkCount];
			for(int i = 0; i<tkCount; i++) {
				_tokens[i]  = st.nextToken();
			}


inner:
			for(;;) {
				switch(state) {
					// Any line but "[ OBJECT" or "] OBJECT_LH" is passed over here, so a line such
					// as "] OBJECT" after a drawing block is ignored.
					case 1: // [ OBJECT_LH
						if ( isToken("[", "OBJECT") ) {
							state = 2;
						} else

						if ( isToken("]", "OBJECT_LH") ) {
							state = 0;
						}
						break inner;

					case 2: // [ OBJECT
						// #IDENTIFY and #COUNT values are checked to be integers but not kept.
						tkToInt("#IDENTIFY");
						state = 3;
						break inner;

					case 3: // #COUNT
						tkToInt("#COUNT");
						state = 4;
						break inner;

					case 4: // #CREATE
						// The #CREATE value keys the ROI; an object and a text with the same key
						// share one ROI.
						String key = tkToKey("#CREATE");
						ROI roi   = getROI(key);
						draws = roi.draws;
						state = 5;
						break inner;

					case 5: // [ DRAWS
						drawCount = tkToInt("[", "DRAWS");
						state = (drawCount > 0) ? 6 : 8;
						break inner;

					case 6: // #START
						draws.addElement(tkTo2Int("#START"));
						state = 7;
						break inner;

					case 7: // #END
						// Every #START is kept, but an #END only for the last draw: draws
						// (1,1)-(5,5) and (5,5)-(9,9) store (1,1), (5,5), (9,9), one polyline of
						// n+1 points.
						int[] end = tkTo2Int("#END");
						drawCount--;
						if ( drawCount > 0 ) {
							state = 6;
						} else {
							draws.addElement(end);
							state = 8;
						}
						break inner;

					case 8: // ]
						checkToken("]", "DRAWS");
						state = 1;
						break inner;

					// Inside a text section, "[ TEXT" starts a text, "] TEXT_LH" returns to top
					// level, and "[ EDITOR_INFO" starts a block skipped up to "] EDITOR_INFO";
					// other lines, such as "] TEXT", are ignored.
					case 9: // [ TEXT_LH
						if ( isToken("[", "TEXT") ) {
							state = 10;
						} else {
							if ( isToken("]", "TEXT_LH") ) {
								state = 0;
								break inner;
							}
						}
						if ( isToken("[", "EDITOR_INFO") ) {
							state = 19;
						}
						break inner;

					case 10: // [ TEXT
						tkToInt("#IDENTIFY");
						state = 11;
						break inner;

					case 11: // #COUNT
						tkToInt("#COUNT");
						state = 12;
						break inner;

					case 12: // #CREATE
						key   = tkToKey("#CREATE");
						roi   = getROI(key);
						texts = roi.texts;
						state = 13;
						break inner;

					case 13: // [ WORDS
						wordCount = tkToInt("[", "WORDS");
						state = (wordCount > 0) ? 14 : 18;
						break inner;

					case 14: // #START
						start = tkTo2Int("#START");
						state = 15;
						break inner;

					case 15: // #TEXT
						String text = tkToText();
						// Empty texts are dropped, though their #FONT and #DIR lines are still
						// required.
						if ( text.length() > 0 ) {
							texts.addElement(new ROIText(start, text));
						}
						state = 16;
						break inner;

					case 16: // #FONT
						tkToInt("#FONT");
						state = 17;
						break inner;

					case 17: // #DIR
						tkToInt("#DIR");
						wordCount--;
						state =  (wordCount > 0) ? 14 : 18;
						break inner;

					case 18: // ]
						checkToken("]", "WORDS");
						state = 9;
						break inner;

					case 19:
						if ( isToken("]", "EDITOR_INFO") ) {
							state  = 9;
						}
						break inner;
				}
			}
		}
	}

	private boolean isToken(String left, String right) {
		return (    _tokens.length == 2
			&&  _tokens[0].equals(left)
			&&  _tokens[1].equals(right)
		);
	}

	private void checkToken(String left, String right)
		throws DordarexInvalidFormatException
	{
		if ( ! isToken(left, right) ) {
			throw new DordarexInvalidFormatException(_line);
		}
	}

	private String tkToKey(String key)
		throws DordarexInvalidFormatException
	{
		if (    _tokens.length != 2
			||  !_tokens[0].equals(key)
		) {
			throw new DordarexInvalidFormatException(_line);
		}
		return _tokens[1];
	}

	private int tkToInt(String key)
		throws DordarexInvalidFormatException
	{
		if (    _tokens.length != 2
			||  !_tokens[0].equals(key)
		) {
			throw new DordarexInvalidFormatException(_line);
		}
		try {
			return Integer.parseInt(_tokens[1]);
		} catch (NumberFormatException e) {
			throw new DordarexInvalidFormatException(_line);
		}
	}

	private int tkToInt(String left, String right)
		throws DordarexInvalidFormatException
	{
		if (     _tokens.length != 3
			||  !_tokens[0].equals(left)
			||  !_tokens[1].equals(right)
		) {
			throw new DordarexInvalidFormatException(_line);
		}
		try {
			return Integer.parseInt(_tokens[2]);
		} catch (NumberFormatException e) {
			throw new DordarexInvalidFormatException(_line);
		}
	}

	private int[] tkTo2Int(String key)
		throws DordarexInvalidFormatException
	{
		if (    _tokens.length != 3
			||  !_tokens[0].equals(key)
		) {
			throw new DordarexInvalidFormatException(_line);
		}
		try {
			return new int[] {Integer.parseInt(_tokens[1]),
					  Integer.parseInt(_tokens[2])};
		} catch( NumberFormatException e ) {
			throw new DordarexInvalidFormatException(_line);
		}
	}


	/**
	 * Returns the rest of the line after "#TEXT" and one separator character, keeping inner
	 * spaces. For example, "#TEXT Hello  world" gives "Hello  world", and a bare "#TEXT" gives an
	 * empty string through the Math.min bound.
	 */
	private String tkToText()
		throws DordarexInvalidFormatException
	{
		if (! _tokens[0].equals("#TEXT") ) {
			throw new DordarexInvalidFormatException(_line);
		}
		return _line.substring(Math.min(
			_line.indexOf("#TEXT") + 6, _line.length()
		));
	}

	private ROI getROI(String key) {
		ROI roi = (ROI)_rois.get(key);
		if ( roi == null ) {
			roi = new ROI();
			_rois.put(key, roi);
		}
		return roi;
	}

	private void fill(DicomObject dcmObj)
		throws DicomException
	{
		dcmObj.set(0x0039, "ISO_IR 100"); // Specific Char Set
		// Hashtable enumeration order is unspecified, so item numbers need not follow the order of
		// keys in the file.
		Enumeration keys = _rois.keys();
		while( keys.hasMoreElements() ) {
			String key = (String)keys.nextElement();
			ROI    roi = (ROI)_rois.get(key);

			DicomObject  struct  = new DicomObject();
			dcmObj.append(0x0577,
						 struct);
			// The count taken after appending is the new item's 1-based position, so the third key
			// gets 3.
			int            number  = dcmObj.getSize(
						0x0577);
			struct.set(0x0566, key);
			struct.set(0x0578, new Integer(number));
			struct.set(0x057A, "BIRNI_ROI");
			DicomObject  graphic = new DicomObject();
			dcmObj.append(0x0565, graphic);
			graphic.set(0x0566, key);
			fillDraws(graphic, roi.draws);
			fillTexts(graphic, roi.texts);
		}
	}

	private void fillDraws(DicomObject dcmObj, Vector draws)
		throws DicomException
	{
		// An ROI with no points gets no polyline item and one with no texts gets no text items,
		// but fill() still adds its graphic item.
		int size = draws.size();
		if ( size == 0 ) {
			return;
		}
		DicomObject box  = new DicomObject();
		dcmObj.append(0x056C, box);

		box.set(0x0569, "PIXEL");
		box.set(0x0571, new Integer(2));     // nr of dimensions
		box.set(0x0572, new Integer(size));  // number of points
		// Points are flattened into one list, x then y: points (1,2) and (3,4) give 1, 2, 3, 4
		// with a count of 2.
		for(
			Enumeration dd = draws.elements();
			dd.hasMoreElements();
		)
		{
			int[] pt = (int[])dd.nextElement();
			box.append(0x0573, new Float(pt[0]));
			box.append(0x0573, new Float(pt[1]));
		}
		box.set(0x0574, "POLYLINE");
		box.set(0x0575, "N");
	}

	private void fillTexts(DicomObject dcmObj, Vector texts)
		throws DicomException
	{
		if ( texts.size() == 0 ) {
			return;
		}

		for(
			Enumeration dd  = texts.elements();
			dd.hasMoreElements();
		)
		{
			DicomObject box  = new DicomObject();
			dcmObj.append(0x056B, box);

			box.set(0x0567, "PIXEL");
			ROIText text = (ROIText)dd.nextElement();
			box.set(0x056A, text.text);
			int[] pt = text.start;

			// Corner pairs: a start of (10, 20) with a box of 50 by 12 gives (10, 32) for the
			// first pair and (60, 20) for the second.
			box.set(0x056D,
						new Float(pt[0]), 0);
			box.set(0x056D,
						new Float(pt[1] + _boxHeight), 1);
			box.set(0x056E,
						new Float(pt[0] + _boxWidth), 0);
			box.set(0x056E,
						new Float(pt[1]), 1);

			box.set(0x0581, "LEFT");
		}
	}

	private String			_line;
	private String[]		_tokens;

	private Hashtable		_rois = new Hashtable();

	/**
	 * Per-key store: draws holds int[2] points and texts holds ROIText entries.
	 */
	private static final class ROI {
		public final Vector draws        = new Vector();
		public final Vector texts        = new Vector();
	};

	private static final class ROIText {
		public final int[]  start;
		public final String text;

		public ROIText(int[] start, String text) {
			this.start   = start;
			this.text    = text;
		}
	};
};
