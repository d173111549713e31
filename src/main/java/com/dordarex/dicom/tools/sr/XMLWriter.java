/*
 * Serialises a DICOM structured-report dataset as an indented UTF-8 XML document rooted at
 * srDocument. write(DicomObject) starts at the root with id "1". From there, writeConceptName,
 * writeValue, writeRelations and writeContent recurse through the items of sequence 1451, and each
 * child gets a dotted one-based id such as "1.2.1". writeValue picks one element writer per
 * value-type string, and most of those writers end by calling writeRelations for the node's
 * children. The indentation depth is passed down as ind and rendered by nl, and text placed in
 * attributes or element bodies goes through writeEncoded.
 */
package com.dordarex.dicom.tools.sr;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/** W3C XML engine for DICOM declared data. */
public class XMLWriter extends BufferedWriter {

    /**
     * The output is encoded as UTF-8 to match the declaration that write(DicomObject) emits.
     * Because the stream is wrapped, closing this writer closes it too.
     */
    public XMLWriter(OutputStream out) throws UnsupportedEncodingException {
        super ( new OutputStreamWriter(out, "UTF8") );
    }

    /**
     * Translates XML declared DICOM dataset to W3C XML.
     */
    public synchronized void write(DicomObject dataset)
    throws IOException, DicomException {
        // This method never flushes, so the caller must flush or close the writer afterwards for
        // the buffered document to reach the stream. Being synchronized, it keeps two threads from
        // interleaving whole documents on one writer.
        write("<?xml version='1.0' encoding='UTF-8'?>");
        nl(0);
        write("<srDocument>");
        // The root gets no relationship wrapper; its concept and value go straight under
        // srDocument at depth 1.
        writeConceptName(dataset, "1", 1);
        writeValue(dataset, "1", 1);
        nl(0);
        write("</srDocument>");
    }

    private void writeConceptName(
        DicomObject dataset,
        String id,
        int ind)
    throws IOException, DicomException {
        // Without a 1322 item nothing is written, and that includes any concept modifiers among
        // the children.
        if (dataset.getSize(1322) <= 0) return;
        nl(ind); write("<concept>");
        writeCodeAttribs(
            (DicomObject)dataset.get(1322),
            ind+1);
        // Children whose relationship string is HAS CONCEPT MOD are nested inside concept.
        // writeRelations has no branch for that string, so they are not written a second time. Ids
        // use the child's position among all items.
        int size = dataset.getSize(1451);
        for (int i = 0; i < size; i++) {
            DicomObject item = (DicomObject) dataset.get(1451, i);
            if (item.getSize(1425) > 0
                && item.getS(1425).equals("HAS CONCEPT MOD")) {
                writeContent("HasConceptMod", item, id+'.'+(i+1), ind+1);
            }
        }
        nl(ind); write("</concept>");
    }

    /**
     * Writes a self-closing code element whose value, scheme and meaning attributes come from
     * fields 91, 92 and 93; each attribute is omitted when its field is empty.
     */
    protected void writeCodeAttribs(DicomObject code, int ind)
    throws IOException, DicomException {
        nl(ind); write("<code");
        if (code.getSize(91) > 0) {
            writeEncodedAttrib("value", code.getS(91));
        }
        if (code.getSize(92) > 0) {
            writeEncodedAttrib("scheme", code.getS(92));
        }
        if (code.getSize(93) > 0) {
            writeEncodedAttrib("meaning", code.getS(93));
        }
        write("/>");
    }

    protected void writeValue(DicomObject dataset, String id, int ind)
    throws IOException, DicomException {
        // A dataset with no type string, or with a type not listed below, produces no element at
        // all, so its children are dropped as well.
        if (dataset.getSize(1429) <= 0) return;
        String type = dataset.getS(1429);
        if (type.equals("CONTAINER")) {
            writeContainer(dataset, id, ind);
        } else if (type.equals("TEXT")) {
            writeText(dataset, id, ind);
        } else if (type.equals("DATETIME")) {
            writeDateTime(dataset, id, ind);
        } else if (type.equals("DATE")) {
            writeDate(dataset, id, ind);
        } else if (type.equals("TIME")) {
            writeTime(dataset, id, ind);
        } else if (type.equals("PNAME")) {
            writePname(dataset, id, ind);
        } else if (type.equals("UIDREF")) {
            writeUIDref(dataset, id, ind);
        } else if (type.equals("NUM")) {
            writeNum(dataset, id, ind);
        } else if (type.equals("CODE")) {
            writeCode(dataset, id, ind);
        } else if (type.equals("COMPOSITE")) {
            writeComposite(dataset, id, ind);
        } else if (type.equals("IMAGE")) {
            writeImage(dataset, id, ind);
        } else if (type.equals("WAVEFORM")) {
            writeWaveform(dataset, id, ind);
        } else if (type.equals("SCOORD")) {
            writeScoord(dataset, id, ind);
        } else if (type.equals("TCOORD")) {
            writeTcoord(dataset, id, ind);
        }
    }

    private void writeContainer(DicomObject dataset, String id, int ind)
    throws IOException, DicomException {
        nl(ind); write("<Container");
        // Continuity becomes an attribute only when present; the children follow one level deeper.
        if ( dataset.getSize(1430) > 0 ) {
            writeEncodedAttrib("Continuity",
                dataset.getS(1430));
        }
        write(">");
        writeRelations(dataset, id, ind+1);
        nl(ind); write("</Container>");
    }

    private void writeEncodedAttrib(String name, String value)
    throws IOException {
        write(' '); write(name); write("=\""); writeEncoded(value); write('"');
    }

    /**
     * Escapes the five XML special characters; every other character, control characters included,
     * is written unchanged.
     */
    private void writeEncoded(String str) throws IOException {
        int len = str.length();
        for (int i = 0 ; i < len ; ++i) {
            char c = str.charAt(i);
            switch(c) {
                case '<':
                    write("&lt;");
                    break;
                case '>':
                    write("&gt;");
                    break;
                case '&':
                    write("&amp;");
                    break;
                case '"':
                    write("&quot;");
                    break;
                case '\'':
                    write("&apos;");
                    break;
                default:
                    write(c);
                    break;
            }
        }
    }

    private void writeText(DicomObject dataset, String id, int ind)
    throws IOException, DicomException {
        nl(ind); write("<Text>");
        if (dataset.getSize(1327) > 0) {
            // The text body goes on its own line. It is escaped, but any line breaks inside it are
            // kept as they are.
            nl(ind+1); write("<body>"); writeEncoded(dataset.getS(1327));
            write("</body>");
        }
        writeRelations(dataset, id, ind+1);
        nl(ind); write("</Text>");
    }

    private void writeDateTime(DicomObject dataset, String id, int ind)
    throws IOException, DicomException {
        // Like Date, Time, Pname and UIDref, this element is self-closing, and the node's children
        // are not written.
        nl(ind); write("<DateTime");
        if ( dataset.getSize(1434) > 0) {
            writeDateTimeAttribs(dataset.getS(1434));
        }
        write("/>");
    }

    private void writeDateTimeAttribs(String dt) throws IOException {
        // Only the text before the first '&' is parsed; input with no such text makes nextToken
        // throw NoSuchElementException. Fixed slices give year, month, day, hour, minute and
        // second, stopping at the first one the length cannot fill. frac starts at index 15, past
        // the separator at 14. E.g. "YYYYMMDDhhmmss.ffffff" yields all seven attributes, while
        // "YYYYMM" yields only year and month.
        String str = (new StringTokenizer(dt,"&")).nextToken();
        int len = str.length();
        if (len < 4) return;
        writeEncodedAttrib("year", str.substring(0,4));
        if (len < 6) return;
        writeEncodedAttrib("month", str.substring(4,6));
        if (len < 8) return;
        writeEncodedAttrib("day", str.substring(6,8));
        if (len < 10) return;
        writeEncodedAttrib("hour", str.substring(8,10));
        if (len < 12) return;
        writeEncodedAttrib("min", str.substring(10,12));
        if (len < 14) return;
        writeEncodedAttrib("sec", str.substring(12,14));
        if (len <= 15) return;
        writeEncodedAttrib("frac", str.substring(15));
    }

    private void writeDate(DicomObject dataset, String id, int ind)
    throws IOException, DicomException {
        nl(ind); write("<Date");
        if (dataset.getSize(1323) > 0) {
            String str = dataset.getS(1323);
            int len = str.length();
            // The nested checks emit year, month and day only as far as the string is long enough.
            if (len >= 4) {
                writeEncodedAttrib("year", str.substring(0,4));
                if (len >= 6) {
                    writeEncodedAttrib("month", str.substring(4,6));
                    if (len >= 8) {
                        writeEncodedAttrib("day", str.substring(6,8));
                    }
                }
            }
        }
        write("/>");
    }

    private void writeTime(DicomObject dataset, String id, int ind)
    throws IOException, DicomException {
        nl(ind); write("<Time");
        if (dataset.getSize(1324) > 0) {
            String str = dataset.getS(1324);
            int len = str.length();
            // Time follows the same pattern, e.g. "hhmmss.fff" gives hour, min, sec and a frac
            // from index 7 on; a string of exactly 7 characters gets no frac.
            if (len >= 2) {
                writeEncodedAttrib("hour", str.substring(0,2));
                if (len >= 4) {
                    writeEncodedAttrib("min", str.substring(2,4));
                    if (len >= 6) {
                        writeEncodedAttrib("sec", str.substring(4,6));
                        if (len > 7) {
                            writeEncodedAttrib("frac", str.substring(7));
                        }
                    }
                }
            }
        }
        write("/>");
    }

    /**
     * Attribute names for the name components, in the order the components appear between carets.
     */
    private static final String[] PNAME_ATTRB = {
        "last", "first", "middle", "prefix", "suffix"
    };

    private void writePname(DicomObject dataset, String id, int ind)
    throws IOException, DicomException {
        nl(ind); write("<Pname");
        if (dataset.getSize(1325) > 0) {
            StringTokenizer tk =
                new StringTokenizer(dataset.getS(1325), "^", true);
            // The tokenizer also returns the carets themselves. Each pass takes one component and
            // then consumes the caret after it. A token that is itself a caret marks an empty
            // component: its attribute is skipped, but its position still counts. E.g. "A^^C"
            // writes last="A" and middle="C", and "^B" writes first="B". Components beyond the
            // fifth are ignored.
            for (int i = 0; tk.hasMoreTokens() && i < PNAME_ATTRB.length; i++) {
                String s = tk.nextToken();
                if (s.equals("^")) continue;
                writeEncodedAttrib(PNAME_ATTRB[i], s);
                if (!tk.hasMoreTokens()) break;
                tk.nextToken();
            }
        }
        write("/>");
    }

    private void writeUIDref(DicomObject dataset, String id, int ind)
    throws IOException, DicomException {
        nl(ind); write("<UIDref");
        if (dataset.getSize(1435) > 0) {
            writeEncodedAttrib("value", dataset.getS(1435));
        }
        write("/>");
    }

    private void writeNum(DicomObject dataset, String id, int ind)
    throws IOException, DicomException {
        nl(ind); write("<Num");
        // Only the first 1440 item is written: its value becomes an attribute, and its unit, if
        // any, becomes a nested code inside unit. The open tag is closed in both branches so that
        // the value attribute can still be added first.
        if (dataset.getSize(1440) > 0) {
            DicomObject item =
                (DicomObject) dataset.get(1440);
            if (item.getSize(1329) > 0) {
                writeEncodedAttrib("value", item.getS(1329));
            }
            write(">");
            nl(ind+1); write("<unit>");
            if (item.getSize(1321) > 0) {
                writeCodeAttribs(
                    (DicomObject)item.get(1321),
                    ind+2);
            }
            nl(ind+1); write("</unit>");
        } else {
            write(">");
        }
        writeRelations(dataset, id, ind+1);
        nl(ind); write("</Num>");
    }

    private void writeCode(DicomObject dataset, String id, int ind)
    throws IOException, DicomException {
        nl(ind); write("<Code>");
        if (dataset.getSize(1328) > 0) {
            writeCodeAttribs((DicomObject)dataset.get(1328),
                ind+1);
        }
        writeRelations(dataset, id, ind+1);
        nl(ind); write("</Code>");
   }

    private void writeComposite(DicomObject dataset, String id, int ind)
    throws IOException, DicomException {
        nl(ind); write("<Composite>");
        // Writes one self-closing refComposite per 121 item, carrying whichever UIDs that item
        // has.
        int n = dataset.getSize(121);
        for (int i = 0; i < n; i++) {
            nl(ind+1); write("<refComposite");
            writeSOPAttrib(
                (DicomObject)dataset.get(121, i));
            write("/>");
        }
        writeRelations(dataset, id, ind+1);
        nl(ind); write("</Composite>");
    }

    /**
     * Adds classUID and instanceUID from fields 115 and 116 when present; the caller opens and
     * closes the tag.
     */
    private void writeSOPAttrib(DicomObject item)
    throws IOException, DicomException {
        if (item.getSize(115) > 0) {
            writeEncodedAttrib("classUID", item.getS(115));
        }
        if (item.getSize(116) > 0) {
            writeEncodedAttrib("instanceUID", item.getS(116));
        }
    }

    private void writeImage(DicomObject dataset, String id, int ind)
    throws IOException, DicomException {
        nl(ind); write("<Image>");
        int n = dataset.getSize(121);
        for (int i = 0; i < n; i++) {
            nl(ind+1); write("<refImage");
            DicomObject item = (DicomObject)dataset.get(121, i);
            writeSOPAttrib(item);
            write(">");
            // Each image reference lists its frame numbers from 117 first, then the items of its
            // own 121 sequence as refPresentation.
            int fm = item.getSize(117);
            for (int j = 0; j < fm; ++j) {
                nl(ind+2); write("<frameNo");
                writeEncodedAttrib("value", item.getS(117,j));
                write("/>");
            }
            int pm = item.getSize(121);
            for (int j = 0; j < pm; ++j) {
                nl(ind+2); write("<refPresentation");
                writeSOPAttrib((DicomObject)item.get(121, j));
                write("/>");
            }
            nl(ind+1); write("</refImage>");
        }
        writeRelations(dataset, id, ind+1);
        nl(ind); write("</Image>");
    }

    private void writeWaveform(DicomObject dataset, String id, int ind)
    throws IOException, DicomException {
        nl(ind); write("<Waveform>");
        int n = dataset.getSize(121);
        for (int i = 0; i < n; i++) {
            nl(ind+1); write("<refWaveform");
            DicomObject item = (DicomObject)dataset.get(121, i);
            writeSOPAttrib(item);
            write(">");
            // Values of this element are read as pairs, with the even index giving M and the odd
            // one C. Halving with a shift drops an unpaired last value, e.g. 5 values give 2
            // channels.
            int m = item.getSize_ge(0x0040, 0xA0B0)>>1;
            for (int j = 0; j < m; ++j) {
                nl(ind+2); write("<channel");
                writeEncodedAttrib("M", item.getS_ge(0x0040, 0xA0B0, (j<<1)));
                writeEncodedAttrib("C", item.getS_ge(0x0040, 0xA0B0, (j<<1)+1));
                write("/>");
            }
            nl(ind+1); write("</refWaveform>");
        }
        writeRelations(dataset, id, ind+1);
        nl(ind); write("</Waveform>");
    }

    private void writeScoord(DicomObject dataset, String id, int ind)
    throws IOException, DicomException {
        nl(ind); write("<Scoord");
        if (dataset.getSize(1396) > 0) {
            writeEncodedAttrib("type", dataset.getS(1396));
        }
        write(">");
        // Graphic data is taken as column and row pairs in the same way, so 6 values give 3
        // graphicData points and an odd trailing value is ignored.
        int n = dataset.getSize(1395)>>1;
        for (int i = 0; i < n; ++i) {
            nl(ind+1); write("<graphicData");
            writeEncodedAttrib("column", dataset.getS(1395, (i<<1)));
            writeEncodedAttrib("row", dataset.getS(1395, (i<<1)+1));
            write("/>");
        }
        writeRelations(dataset, id, ind+1);
        nl(ind); write("</Scoord>");
    }

    private void writeTcoord(DicomObject dataset, String id, int ind)
    throws IOException, DicomException {
        nl(ind); write("<Tcoord");
        if (dataset.getSize(1436) > 0) {
            writeEncodedAttrib("type", dataset.getS(1436));
        }
        write(">");
        // Positions, offsets and date-times are listed in that order, one self-closing element
        // each; each date-time reuses writeDateTimeAttribs.
        int n = dataset.getSize(1437);
        for (int i = 0; i < n; ++i) {
            nl(ind+1); write("<position");
            writeEncodedAttrib("value", dataset.getS(1437, i));
            write("/>");
        }
        n = dataset.getSize(1438);
        for (int i = 0; i < n; ++i) {
            nl(ind+1); write("<offset");
            writeEncodedAttrib("value", dataset.getS(1438, i));
            write("/>");
        }
        n = dataset.getSize(1439);
        for (int i = 0; i < n; ++i) {
            nl(ind+1); write("<DateTime");
            writeDateTimeAttribs(dataset.getS(1439, i));
            write("/>");
        }
        writeRelations(dataset, id, ind+1);
        nl(ind); write("</Tcoord>");
    }

    private void writeRelations(DicomObject dataset, String id, int ind)
    throws IOException, DicomException {
        // The positional id is built before any skip, so numbering follows each item's index in
        // 1451 even when items with no relationship string, or with an unhandled one, are left
        // out.
        int size = dataset.getSize(1451);
        for (int i = 0; i < size; i++) {
            String contId = id + '.' + (i+1);
            DicomObject item =
                (DicomObject)dataset.get(1451, i);
            if (item.getSize(1425) <= 0) {
                continue;
            }
            String relType = item.getS(1425);
            if (relType.equals("CONTAINS")) {
                writeContent("Contains", item, contId, ind);
            } else if (relType.equals("HAS PROPERTIES")) {
                writeContent("HasProperties", item, contId, ind);
            } else if (relType.equals("HAS OBS CONTEXT")) {
                writeContent("HasObsContext", item, contId, ind);
            } else if (relType.equals("HAS ACQ CONTEXT")) {
                writeContent("HasAcqContext", item, contId, ind);
            } else if (relType.equals("INFERRED FROM")) {
                writeContent("InferredFrom", item, contId, ind);
            } else if (relType.equals("SELECTED FROM")) {
                writeContent("SelectedFrom", item, contId, ind);
            }
        }
    }

    private void writeContent(String elmName,
        DicomObject dataset,
        String id,
        int ind)
    throws IOException, DicomException  {
        // The id is written without escaping; callers only ever build it from "1" and dotted
        // one-based numbers.
        nl(ind); write("<"+elmName+" id=\""+id+"\">");
        int size = dataset.getSize(1458);
        // A child carrying 1458 values becomes only a see element pointing to another node. That
        // id always starts with "1" and appends the values from the second on, e.g. values 1, 2, 3
        // give "1.2.3". Otherwise the child is written in full, recursing into its concept and
        // value.
        if ( size > 0 ) {
            nl(ind+1); write("<see id=\"1");
            for (int i = 1; i < size; i++) {
                write("."+dataset.getS(1458, i));
            }
            write("\"/>");
        } else {
            writeConceptName(dataset, id, ind+1);
            writeValue(dataset, id, ind+1);
        }
        nl(ind); write("</"+elmName+">");
    }

    /**
     * Starts a new line and indents two spaces per level, so depth 3 gives six spaces. Callers
     * invoke it before each opening or closing tag, which puts srDocument on the line after the
     * declaration.
     */
    private void nl(int ind) throws IOException {
        write('\n');
        for (int i = 0; i < ind; ++i) write("  ");
    }
}
