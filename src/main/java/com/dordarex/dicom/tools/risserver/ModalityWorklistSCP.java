package com.dordarex.dicom.tools.risserver;

import com.dordarex.dicom.framework.DicomMessage;
import com.dordarex.dicom.framework.DimseExchange;
import com.dordarex.dicom.framework.IDimseRqListener;
import com.dordarex.dicom.framework.IMultiResponse;
import com.garberex.dicom.DDict;
import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.TagValue;
import com.garberex.dicom.UnknownUIDException;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Modality Worklist C-FIND SCP: answers each worklist item of the
 * repository that matches the identifier with a pending response, then a
 * final one; a C-CANCEL ends it with status 0xFE00.
 */
public class ModalityWorklistSCP implements IDimseRqListener
{
    // Attributes ----------------------------------------------------
    private Repository _repository;

    // Constructors --------------------------------------------------
    public ModalityWorklistSCP( Repository repository )
    {
        this._repository = repository;
    }

    // IDimseRqListener implementation -------------------------------
    public void handleRQ( DimseExchange assoc, int msgId, String sopClassUID,
        DicomMessage rq ) throws IOException, DicomException,
        IllegalValueException, UnknownUIDException
    {
        // The files are listed once per request; items added while responses are sent are not
        // seen.
        assoc.sendResponses( rq, 0x8020,
            new Responses( this._repository.listWorklistFiles(), rq.getDataset() ) );
    }

    public boolean handleCancelRQ( DimseExchange assoc, int msgId )
    {
        return assoc.cancelResponses( msgId );
    }

    // Private -------------------------------------------------------
    /**
     * Answers the return keys of item, or null if item does not match
     * the keys: a key without value matches anything, a sequence key if
     * one of the items matches its item, a date or time key with a '-'
     * is a range, '*' and '?' are wildcards except in UIDs, dates and
     * times; a key of several values matches any of them.
     */
    private static DicomObject _match( DicomObject keys, DicomObject item )
        throws DicomException
    {
        DicomObject ret = new DicomObject();
        for (Enumeration en = keys.enumerateVRs( false, true ); en.hasMoreElements(); )
        {
            TagValue key = (TagValue) en.nextElement();
            int g = key.getGroup();
            int e = key.getElement();
            int type = DDict.getTypeCode( g, e );
            int n = item.getSize_ge( g, e );
            // A sequence key with an item keeps only the sub items that match it, and rejects item
            // if none does. An empty sequence key falls through and copies the whole sequence.
            if (type == 10 && key.size() > 0)
            {
                // 10: sequence, the items that match the item of the key
                DicomObject keyItem = (DicomObject) key.getValue( 0 );
                for (int i = 0; i < n; ++i)
                {
                    DicomObject sub = _match( keyItem, (DicomObject) item.get_ge( g, e, i ) );
                    if (sub != null)
                        ret.append_ge( g, e, sub );
                }
                if (ret.getSize_ge( g, e ) <= 0)
                    return null;
                continue;
            }
            if (key.size() > 0 && !_matchValue( keys, item, g, e, type ))
                return null;
            // Set to null first so the return key is present even when the item lacks it; the loop
            // then copies all of the item's values.
            ret.set_ge( g, e, null );
            for (int i = 0; i < n; ++i)
                ret.set_ge( g, e, item.get_ge( g, e, i ), i );
        }
        return ret;
    }

    private static boolean _matchValue( DicomObject keys, DicomObject item,
        int g, int e, int type ) throws DicomException
    {
        // 11: DA, 12: TM, 28: DT, 2: UI
        boolean dateTime = type == 11 || type == 12 || type == 28;
        for (int k = 0; k < keys.getSize_ge( g, e ); ++k)
        {
            String key = keys.getS_ge( g, e, k ).trim();
            int dash = key.indexOf( '-' );
            for (int i = 0; i < item.getSize_ge( g, e ); ++i)
            {
                String s = item.getS_ge( g, e, i ).trim();
                if (dateTime && dash >= 0)
                {
                    // range; the upper bound is compared to as many characters
                    String hi = key.substring( dash + 1 );
                    // An empty lower bound ("-1000") compares as "" and so accepts anything up to
                    // the upper bound. An empty upper bound ("0800-") has no limit. The value is
                    // cut to the length of the upper bound, so for key "0800-10" the time "104500"
                    // matches, since "10" equals "10".
                    if (s.compareTo( key.substring( 0, dash ) ) >= 0
                        && (hi.length() == 0 || s.substring( 0,
                            Math.min( s.length(), hi.length() ) ).compareTo( hi ) <= 0))
                        return true;
                }
                else if (dateTime || type == 2 ? key.equals( s )
                    : _wildcard( key, 0, s, 0 ))
                    return true;
            }
        }
        return false;
    }

    /**
     * Answers if s from si on matches pattern from pi on, where '*' stands
     * for any characters and '?' for one.
     */
    private static boolean _wildcard( String pattern, int pi, String s, int si )
    {
        for (; pi < pattern.length(); ++pi, ++si)
        {
            char c = pattern.charAt( pi );
            if (c == '*')
            {
                // i runs up to s.length() so '*' can match no characters or all the rest.
                for (int i = si; i <= s.length(); ++i)
                    if (_wildcard( pattern, pi + 1, s, i ))
                        return true;
                return false;
            }
            if (si >= s.length() || c != '?' && c != s.charAt( si ))
                return false;
        }
        // All of s must be used: "A?C" matches "ABC" but not "AC" or "ABCD".
        return si == s.length();
    }

    /**
     * The responses: one per matching worklist item.
     */
    private class Responses implements IMultiResponse
    {
        private File[] _files;
        private DicomObject _keys;
        private int _next = 0;
        /**
         * volatile so a cancel set from another thread is seen by the loop in nextResponse.
         */
        private volatile boolean _canceled = false;

        Responses( File[] files, DicomObject keys )
        {
            this._files = files;
            this._keys = keys;
        }

        public int nextResponse( DimseExchange assoc, DicomMessage rsp )
            throws DicomException
        {
            while (!this._canceled && this._next < this._files.length)
            {
                // Advanced before reading, so a file that fails is skipped, not retried on the
                // next call.
                File file = this._files[this._next++];
                try
                {
                    DicomObject ret = _match( this._keys, _repository.read( file ) );
                    if (ret != null)
                    {
                        rsp.setDataset( ret );
                        return 0xFF00;
                    }
                }
                catch (Exception ex)
                {
                    Debug.out.println( "Skip worklist item " + file + ": " + ex );
                }
            }
            // The cancel flag is checked after the loop as well, so a cancel during the last item
            // still ends with 0xFE00.
            return this._canceled ? 0xFE00 : 0;
        }

        public void cancel()
        {
            this._canceled = true;
        }
    }
}
