/*
 * Turns a line-based action history into display settings on a DICOM object. read() runs parse(),
 * a line-by-line state machine that gathers each action's key/value pairs in _action and hands
 * them to storeAction(). storeAction() folds them into fields for windowing, display area,
 * rotation, flip and inversion, and fill() then writes those fields into dcmObj. Later actions
 * replace window and area values, while rotations and toggles accumulate, so the result depends on
 * the order of the actions.
 */
package com.dordarex.dicom.legacy;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

/****
  Reads a BIRNI action history ('[ WORKLH' ... ']') and stores the
  found actions into a DICOM object:
    #CENTER, #WIDTH          window center / width
    #X_OFF...#HEIGHT         displayed area selection (#SCALE)
    #ROTATE                  image rotation
    #FLIP_HOR_NUMBER,        horizontal flip
    #FLIP_VER_NUMBER         (horizontal flip plus 180 degree rotation)
    #INVERT                  presentation LUT identity / inverse

  parse '[' + '#ACTION' + <number> +
             sequence of key / float
         + ']'
****/

public class BirniHistoryReader extends BufferedReader {

	public BirniHistoryReader(InputStream in) {
		super(new InputStreamReader(in));
	}

	public void read(DicomObject dcmObj)
		throws IOException, DordarexInvalidFormatException,
					DicomException
	{
		// parse() must run first, as fill() only reads the fields it leaves behind; a format error
		// throws before dcmObj is changed.
		parse();
		fill(dcmObj);
	}

	// -- private


	private void parse()
		throws IOException, DordarexInvalidFormatException
	{
		// state 0 skips lines up to the exact line "[ WORKLH", 1 expects "#WORKS n", 2 expects "[
		// PIC_ACTION" or, once no actions remain, "] WORKLH", 3 expects "#ACTION n", and 4 takes
		// key/value lines until the action closes. Blank lines are skipped after the header.
		String		line;
		int			state   = 0,
					tkCount,
					imgCount = 0;

		for(;;) outer: {
			line = readLine();
			if ( line == null ) {
				throw new DordarexInvalidFormatException(
					(state == 0) ? "Missing Tag: [ WORKLH" : "Unexpected end of file");
			}
			_line = line;
			if ( state == 0 ) {
				if ( _line.equals("[ WORKLH") ) {
					state = 1;
				}
				continue;
			}
			StringTokenizer st = new StringTokenizer(_line);
			tkCount = st.countTokens();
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
					case 1:
						imgCount = tkToInt("#WORKS");
						state   = 2;
						break inner;

					case 2:
						// Example: "#WORKS 2" leads through two actions; after the second closes
						// the count is 0, the next non-blank line must be "] WORKLH", and reading
						// stops there with any later lines left unread.
						if ( imgCount == 0 ) {
							checkToken("]", "WORKLH");
							return;
						}
						checkToken("[", "PIC_ACTION");
						state = 3;
						break inner;

					case 3:
						_action.clear();
						_action.put("#ACTION", new Integer(tkToInt("#ACTION")));
						state = 4;
						break inner;

					case 4:
						// Only the first token is tested here, and the line must then be exactly
						// "] PIC_ACTION". Other lines must be a key and one float, and a repeated
						// key keeps its last value.
						if ( _tokens[0].equals("]") ) {
							checkToken("]", "PIC_ACTION");
							storeAction();
        					imgCount--;
							state = 2;
						} else {
							_action.put(_tokens[0], tkToFloat());
						}
						break inner;
				}
			}
		}
	}

	private void checkToken(String left, String right)
		throws DordarexInvalidFormatException
	{
		if (     _tokens.length != 2
			||  !_tokens[0].equals(left)
			||  !_tokens[1].equals(right)
		) {
			throw new DordarexInvalidFormatException(_line);
		}
  }

	private int tkToInt(String key)
		throws DordarexInvalidFormatException {
		if (    _tokens.length != 2
			||  !_tokens[0].equals(key)
		) {
			throw new DordarexInvalidFormatException(_line);
		}
		try {
			return Integer.parseInt(_tokens[1]);
		} catch( NumberFormatException e ) {
			throw new DordarexInvalidFormatException(_line);
		}
	}

	private Float tkToFloat()
		throws DordarexInvalidFormatException
	{
		if ( _tokens.length != 2 ) {
			throw new DordarexInvalidFormatException(_line);
		}
		try {
			return new Float(_tokens[1]);
		} catch( NumberFormatException e ) {
			throw new DordarexInvalidFormatException(_line);
		}
	}

	private void storeAction()
		throws DordarexInvalidFormatException 		{
		// The first matching key picks the action, so one holding both #CENTER and #SCALE changes
		// only the window. #WIDTH is a window width in one branch and an area width in the other,
		// where it is truncated toward zero (12.7 gives 12).
		if ( _action.containsKey("#CENTER") ) {
			_center = itemToFloat("#CENTER");
			_width  = itemToFloat("#WIDTH");
		} else if ( _action.containsKey("#SCALE") ) {
			_x0 = itemToFloat("#X_OFF").intValue();
			_y0 = itemToFloat("#Y_OFF").intValue();
			_dx = itemToFloat("#WIDTH").intValue();
			_dy = itemToFloat("#HEIGHT").intValue();
		} else if ( _action.containsKey("#ROTATE") ) {
			storeRotate(itemToFloat("#ROTATE").intValue());
		} else if ( _action.containsKey("#FLIP_HOR_NUMBER") ) {
			_hFlip = !_hFlip;
		} else if ( _action.containsKey("#FLIP_VER_NUMBER") ) {
			_hFlip = !_hFlip;
			_rotate += 180;
		} else if ( _action.containsKey("#INVERT") ) {
			_inverse = !_inverse;
		} else {
			Debug.out.println(
				"jdicom: BirniHistoryReader: WARNING: Unrecognized "
				+  "#ACTION "
				+ _action.get("#ACTION")
			);
		}
	}

	private void storeRotate(int angle) 	{
		// While flipped, a rotation turns the other way: a flip followed by "#ROTATE 90" leaves
		// -90, which fill() turns into 270.
		if ( _hFlip ) {
			_rotate -= angle;
		} else {
			_rotate += angle;
		}
	}

	private Float itemToFloat(String key)
		throws DordarexInvalidFormatException
	{
		Float val = (Float)_action.get(key);
		if ( val == null ) {
			throw new DordarexInvalidFormatException(
				"Missing Tag: " + key + " in #ACTION " + _action.get("#ACTION")
			);
		}
		return val;
	}

	private void fill(DicomObject dcmObj)
		throws DicomException
	{
		if ( _center != null && _width != null ) {
			DicomObject  voiLut  = new DicomObject();
			voiLut.set_ge(0x0029, 0x0010, "DORDAREX");
			voiLut.set(0x05E8, _center);
			voiLut.set(0x05E9, _width);
			dcmObj.set(0x0580, voiLut);
		}
		// Java's % keeps the sign, so -90 stays -90 until it is shifted to 270, and 450 becomes
		// 90.
		_rotate = _rotate % 360;
		if ( _rotate < 0 ) {
			_rotate += 360;
		}
		if ( _rotate != 0 || _hFlip ) {
			dcmObj.set(0x0582, Integer.valueOf("" + _rotate));
			dcmObj.set(0x0576, _hFlip ? "Y" : "N");
		}

		DicomObject  displayArea = new DicomObject();
		// Corners come from the last #SCALE action: offsets 10 and 20 with width 100 and height 50
		// give (10, 70) for the first pair and (110, 20) for the second. With no #SCALE action,
		// all four values are 0.
		displayArea.set(
			0x0583, Long.valueOf("" + _x0), 0);
		displayArea.set(
			0x0583, Long.valueOf("" + (_y0 + _dy)), 1);
		displayArea.set(
			0x0584, Long.valueOf("" + (_x0 + _dx)), 0);
		displayArea.set(
			0x0584, Long.valueOf("" + _y0), 1);
		displayArea.set(
			0x0587, "SCALE TO FIT");
		dcmObj.set(0x0585, displayArea);

		dcmObj.set(0x04D8, _inverse ? "INVERSE" : "IDENTITY");

	}

	private String			_line;
	private String[]		_tokens;

	/**
	 * Pairs of the action being read: #ACTION maps to an Integer and each key line's value to a
	 * Float, which itemToFloat() relies on.
	 */
	private Hashtable		_action   = new Hashtable();

	private Float			_center   = null,
							_width    = null;

	private int				_rotate   = 0;

	private boolean			_hFlip    = false;

	private int				_x0       = 0,
							_y0       = 0,
							_dx       = 0,
							_dy       = 0;
	private boolean			_inverse  = false;
};
