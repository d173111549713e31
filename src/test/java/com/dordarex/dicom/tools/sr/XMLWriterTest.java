/*
 * Builds a small SR content tree, a container root holding a text and a numeric item. It checks
 * both the XML that XMLWriter writes for it and the labels DicomObjectNode gives the same tree.
 * code() and item() fill the attributes each content item needs, and children are appended to 1451
 * in order, which fixes their ids.
 */
package com.dordarex.dicom.tools.sr;

import static org.junit.Assert.assertEquals;

import com.garberex.dicom.DicomObject;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * XML and tree view of an SR content tree built here.
 */
public class XMLWriterTest {

    private static DicomObject code(String value, String scheme, String meaning) throws Exception {
        DicomObject c = new DicomObject();
        c.set(91, value);
        c.set(92, scheme);
        c.set(93, meaning);
        return c;
    }

    /**
     * rel is null only for the root, which has no relationship.
     */
    private static DicomObject item(String rel, String type, DicomObject concept) throws Exception {
        DicomObject o = new DicomObject();
        if (rel != null)
            o.set(1425, rel);
        o.set(1429, type);
        o.set(1322, concept);
        return o;
    }

    @Test
    public void srTree() throws Exception {
        DicomObject root = item(null, "CONTAINER", code("11528-7", "LN", "Radiology Report"));
        root.set(1430, "SEPARATE");
        DicomObject text = item("CONTAINS", "TEXT", code("121071", "DCM", "Finding"));
        // The text holds <, & and quotes, which the XML must escape.
        text.set(1327, "size < 5 mm & \"stable\"");
        DicomObject num = item("CONTAINS", "NUM", code("G-D705", "SRT", "Volume"));
        DicomObject value = new DicomObject();
        value.set(1329, "12.5");
        value.set(1321, code("ml", "UCUM", "milliliter"));
        num.set(1440, value);
        // Appended in this order, the text item gets id 1.1 and the numeric item 1.2.
        root.append(1451, text);
        root.append(1451, num);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLWriter w = new XMLWriter(out);
        w.write(root);
        w.close();
        assertEquals("<?xml version='1.0' encoding='UTF-8'?>\n"
            + "<srDocument>\n"
            + "  <concept>\n"
            + "    <code value=\"11528-7\" scheme=\"LN\" meaning=\"Radiology Report\"/>\n"
            + "  </concept>\n"
            + "  <Container Continuity=\"SEPARATE\">\n"
            + "    <Contains id=\"1.1\">\n"
            + "      <concept>\n"
            + "        <code value=\"121071\" scheme=\"DCM\" meaning=\"Finding\"/>\n"
            + "      </concept>\n"
            + "      <Text>\n"
            + "        <body>size &lt; 5 mm &amp; &quot;stable&quot;</body>\n"
            + "      </Text>\n"
            + "    </Contains>\n"
            + "    <Contains id=\"1.2\">\n"
            + "      <concept>\n"
            + "        <code value=\"G-D705\" scheme=\"SRT\" meaning=\"Volume\"/>\n"
            + "      </concept>\n"
            + "      <Num value=\"12.5\">\n"
            + "        <unit>\n"
            + "          <code value=\"ml\" scheme=\"UCUM\" meaning=\"milliliter\"/>\n"
            + "        </unit>\n"
            + "      </Num>\n"
            + "    </Contains>\n"
            + "  </Container>\n"
            + "</srDocument>", out.toString("UTF-8"));

        // Rooted at id 1 with no parent, the node shows the concept meaning, type and continuity;
        // its second child joins value and unit meaning.
        DicomObjectNode node = new DicomObjectNode("1", root, null);
        assertEquals(2, node.getChildCount());
        assertEquals("(1):Radiology Report[CONTAINER] = {SEPARATE}", node.toString());
        assertEquals("(1.2)CONTAINS:Volume[NUM] = 12.5 milliliter", node.getChildAt(1).toString());
    }
}
