/*
 * Streams bytes into a Swing text Document. Bytes are collected in a 1024-byte buffer, and on
 * flush they are appended as a string with the given attributes. When the text would grow past
 * maxlen, characters are first removed from the start, so older output is dropped to keep the
 * document bounded.
 */
package com.dordarex.dicom.ui;

import java.io.IOException;
import java.io.OutputStream;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class DocumentOutputStream
    extends OutputStream
{

    public DocumentOutputStream( Document doc,
                                 int maxlen,
                                 AttributeSet attr )
    {
        this.doc = doc;
        this.maxlen = maxlen;
        this.attr = attr;
    }
    
    public DocumentOutputStream( Document doc,
                                 int maxlen )
    {
        this(doc, maxlen, null);
    }
    
    public DocumentOutputStream( Document doc )
    {
        this(doc, Integer.MAX_VALUE, null);
    }
    
    public final void write(int b)
        throws IOException
    {
        // A full buffer flushes itself. Shorter output reaches the document only after an explicit
        // flush.
        buf[pos] = (byte)b;
        if (++pos == buf.length)
        {
            flush();
        }
    }

    public void flush()
        throws IOException
    {
        try
        {
            // This is the number of leading characters to drop. For example, a 990-character
            // document, maxlen 1000 and 30 buffered bytes give 20.
            int len = doc.getLength() - maxlen + pos;
            if (len > 0)
            {
                doc.remove(0, Math.min(len, doc.getLength()));
            }
            // Bytes become characters through the platform default charset.
            doc.insertString(doc.getLength(), new String(buf, 0, pos), attr);
        }
        catch (BadLocationException ex)
        {
            throw new IOException(ex.getMessage());
        }
        pos = 0;
    }

  
    public void write(byte buf[], int off, int len)
        throws IOException
    {
        // Writes byte by byte so that every full buffer triggers a flush.
        while (len-- > 0)
        {
            write(buf[off++]);
        }
    }
    
// Private ---------------------------------------------------

    private byte buf[] = new byte[1024];
    private int pos = 0;
    private Document doc;
    private AttributeSet attr;
    private int maxlen;
}
