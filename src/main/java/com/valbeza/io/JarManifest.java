/*
 * Reads and writes a JAR manifest as a header section of "attribute: value" lines, a blank line,
 * and then one section per entry. Parsing reads one character token at a time through a one-token
 * pushback plus a separate raw pushback, so that CR, CRLF and LF each read as one newline and end
 * of stream stays sticky. The first parsed section becomes the header, and each later one is
 * appended to the entry list as a Properties. Writing emits the Manifest-Version line and the
 * header, then for each entry only Name, Digest-Algorithms, SHA-Digest and MD5-Digest. A shared
 * cancel flag, checked inside the loops, stops parsing or writing early, and the loops yield the
 * thread between steps.
 */
package com.valbeza.io;

import com.valbeza.util.Cancelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public  class JarManifest implements Cancelable {

    public static final String Name              = "Name";
    public static final String DigestAlgorithms  = "Digest-Algorithms";
    public static final String SHADigest         = "SHA-Digest";
    public static final String MD5Digest         = "MD5-Digest";

    public static final String ManifestVersion   = "Manifest-Version";
    public static final String ManifestVersionNumber = "1.0";

    public static final String MetaInformationPathname = "META-INF";

    static final String ManifestFilename = "MANIFEST.MF";

    /**
     * Token values compared against the ints that nextToken returns; EOF matches the -1 that
     * InputStream.read returns at end of stream.
     */
    final char Space		 = ' ';
    final char Colon		 = ':';
    final int  CarriageReturn	 = '\r';
    final int  EOL               = '\n';
    final int  EOF		 = -1;

    /**
     * Set by parsing and by writing to a zip stream; stays false for an object built with no
     * manifest.
     */
    boolean     isJar;
    InputStream in;
    /**
     * One Properties per entry section, in file order.
     */
    Vector      manifest  = new Vector();

    Properties headerSection;

    /**
     * isPushedBack holds a token that parsing wants to read again. isPushedBackRaw holds the byte
     * read after a lone CR, which has not yet been turned into a token.
     */
    boolean   isPushedBack;
    int       pushedBackToken;
    boolean   isPushedBackRaw;
    int       pushedBackTokenRaw;
    /**
     * Starts at 1 and goes up for each newline read from the stream; used in error messages.
     */
    int       lineNumber;

    boolean   canceled = false;

    public boolean isJar() {
	return isJar;
    }

    public Properties getHeader() {
	return headerSection;
    }

    void addHeader(String tag, String value) {
	if (headerSection == null)
	    headerSection = new Properties();
	headerSection.put(tag, value);
    }

    /**
     * The Vector is copied, but the Properties objects inside it are shared with this manifest.
     */
    public Vector getItems() {
        return (Vector) manifest.clone();
    }

    /**
     * Empties the entry list only; the header is kept.
     */
    public void clear() {
        manifest = new Vector();
    }

    public void addSection(Properties section) {
	if (!canceled)
	    manifest.addElement(section);
    }

    /**
     * Writes the manifest as the META-INF/MANIFEST.MF entry. isJar is set even when the manifest
     * is canceled.
     */
    public void write(ZipOutputStream out) throws Exception {
        isJar = true;
	if (!canceled) {
	    ZipEntry entry = new ZipEntry(getManifestPathname());
	    out.putNextEntry(entry);
	    PrintWriter pw = new PrintWriter(out);
	    write(pw);
	    // The version strings are compared lexicographically, so "1.1.8" comes before "1.2". On
	    // those older versions the writer is closed, which also closes the zip stream; on later
	    // ones it is only flushed, leaving the stream open for more entries.
	    if (System.getProperty("java.version").compareTo("1.2") < 0) {
		pw.close();
	    } else {
		pw.flush();
	    }
	    out.closeEntry();
	}
    }

    public void write(OutputStream os) throws Exception {
	if (!canceled) {
	    PrintWriter pw = new PrintWriter(os);
	    write(pw);
	    if (System.getProperty("java.version").compareTo("1.2") < 0) {
		pw.close();
	    } else {
		pw.flush();
	    }
	}
    }

    public void write(PrintWriter pw) throws Exception {
	if (manifest == null || canceled)
	    return;

	//First write the tag
	pw.println(ManifestVersion + Colon + Space + ManifestVersionNumber);

      //Write the optional header information
	if (headerSection != null) {
	    // Header lines come out in Properties enumeration order, which is hash order, not
	    // insertion order.
	    Enumeration e = headerSection.propertyNames();
	    while (e.hasMoreElements()) {
		String tag = (String) e.nextElement();
		String value = headerSection.getProperty(tag, "");
		pw.println(tag + Colon + Space + value);
	    }
	}

        // The blank line ends the header section, as the parser expects.
        pw.println();	//separator

	//Write all the entries
	Enumeration entries = manifest.elements();
	while (entries.hasMoreElements()) {
	    if (canceled)
		break;

	    Properties p = (Properties) entries.nextElement();

	    writeAVPair(p, Name, pw);

	    writeAVPair(p, DigestAlgorithms, pw);
	    writeAVPair(p, SHADigest, pw);
	    writeAVPair(p, MD5Digest, pw);

	    pw.println();
	    Thread.yield();
	}
    }

    /**
     * A key missing from the section is written with the text "null" as its value.
     */
    public void writeAVPair(Properties p, String key, PrintWriter pw) throws Exception {
	String value = p.getProperty(key);
	pw.println(key + Colon + Space + value);
    }

    public void parseManifest(InputStream is) throws JarException {
	isJar = true;
	lineNumber = 1;
	try {
	    in = is;

	    try {
		// The first section is always taken as the header, and every later section becomes an
		// entry.
		if (moreTokens()) {
		    headerSection = parseSection();
		}
		while (moreTokens() && !canceled) {
		    addSection(parseSection()); //copy to manifest
		    Thread.yield();
		}
	    } catch (IOException e) {
		e.printStackTrace();
		throw new JarException("Unable to parse manifest at line " + lineNumber + ": " + e);
	    }
	    in.close();
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new JarException("Manifest stream not readable: " + e);
	}
    }

    public static String getManifestPathname() {
        return MetaInformationPathname + "/" + ManifestFilename;
    }

    public static String getManifestDirname() {
        return MetaInformationPathname;
    }

    public static String getManifestFilename() {
        return ManifestFilename;
    }

    /**
     * Reads pairs until a blank line or end of stream, then skips any further blank lines and
     * pushes back the first token of the next section. For example, "Name: a\r\n\r\n\nName: b"
     * gives {Name=a} and leaves the parser at 'N'.
     */
    Properties parseSection() throws JarException, IOException {
	Properties p = new Properties();
	int next = nextToken();
	while (next != EOL && next != EOF && !canceled) {
	    pushBack(next);                 //restore
	    parseAvPair(p);
	    next = nextToken();
	    Thread.yield();
	}

        while (next == EOL && next != EOF && !canceled) {//skip blank lines
	    next = nextToken();
	    Thread.yield();
	}
	pushBack(next);                 //restore

	return p;
    }

    /**
     * The name runs up to a colon; a newline or EOF first raises "Colon expected". Exactly one
     * space must follow the colon, and any extra spaces become part of the value.
     */
    void parseAvPair(Properties p) throws JarException, IOException {
	StringBuffer name = new StringBuffer();
	int nextToken = nextToken();
	while (nextToken != Colon && nextToken != EOL && nextToken != EOF && !canceled) {
	    name.append((char) nextToken);
	    nextToken = nextToken();
	    Thread.yield();
	}
	if (!canceled) {
	    if (nextToken != Colon)
		throw new JarException("Colon expected in manifest at line " + lineNumber);

	    nextToken = nextToken();
	    if (nextToken != Space)
		throw new JarException("Space expected in manifest at line " + lineNumber);

	    //get the value which will continue across a newline
	    //until the newline is followed by a non-space char.
	    StringBuffer value = new StringBuffer();
	    boolean continuationOfValue = true;
	    nextToken = nextToken();

	    // A newline followed by a space continues the value, and that one space is dropped. For
	    // example, "SHA-Digest: abc\n def\nName" stores "abcdef" and pushes back 'N'.
	    while (continuationOfValue) {
		if (nextToken == EOL) {
		    nextToken = nextToken();
		    if (nextToken == Space) {//still in the value
			nextToken = nextToken();
		    } else {//end of av pair
			continuationOfValue = false;
			pushBack(nextToken);
			p.put(name.toString(), value.toString());
		    }
		} else if (nextToken == EOF) {
		    continuationOfValue = false;
		    p.put(name.toString(), value.toString());
		} else {
		    value.append((char)nextToken);
		    nextToken = nextToken();
		}
		Thread.yield();
	    }
	}
    }

    /**
     * Peeks at one token without consuming it; any read error counts as no more tokens.
     */
    boolean moreTokens() {
	try {
	    int nextToken = nextToken();
	    pushBack(nextToken);
	    return nextToken != EOF;
	} catch (Exception e) {
	    return false;
	}
    }

    int nextToken() throws IOException {
	int token;

	// An EOF pushback is never cleared, so every later call returns EOF without reading the stream
	// again. A pushed-back newline does not raise lineNumber a second time.
	if (isPushedBack) {
	    token = pushedBackToken;
	    if (token != EOF) {
		isPushedBack = false;
	    }
	}
	else {
	    if (isPushedBackRaw) {//the byte after a lone cr
		token = pushedBackTokenRaw;
		isPushedBackRaw = false;
	    } else
		token = in.read();
	    // A CR followed by something other than LF still becomes a newline, and the byte after it
	    // is saved for the next call. For example, "a\rb" yields 'a', newline, then 'b'.
	    if (token == CarriageReturn) {//change cr to a newline
		token = in.read();	//change cr/nl to a newline
		if (token != EOL) {//cr not followed by a newline
		    pushBackRaw(token);
		    token = EOL;
		}
	    }

	    if (token == EOL) {
		lineNumber++;
	    }

	    if (token == EOF) {//remember eof
		pushBack(token);
	    }
	}

	return token;
    }

    void pushBack(int token) {
	isPushedBack = true;
	pushedBackToken = token;
    }

    void pushBackRaw(int token) {
	isPushedBackRaw = true;
	pushedBackTokenRaw = token;
    }

    public void setCancel(boolean value) {
	canceled = value;
    }

    public boolean isCanceled() {
	return canceled;
    }

    /** Construct a <code>JarManifest</code> from a <code>ZipFile</code>
     */
    JarManifest(ZipFile jarfile) throws Exception {
      // A null zip file or one without META-INF/MANIFEST.MF leaves an empty manifest with isJar
      // false.
      if (jarfile != null) {
	String manifestName = getManifestPathname();
	ZipEntry m = jarfile.getEntry(manifestName);
        if (m != null) {
            InputStream is;

            is = new ZipEntryInputStream(jarfile, m);
            parseManifest(is);
            is.close();
        }
     }
    }

    /** Construct a <code>JarManifest</code> from a <code>File</code>
     */
    public JarManifest(File file) throws Exception {
        // Parses a standalone manifest file; parse errors are passed on to the caller.
        FileInputStream fis;
        fis = new FileInputStream(file);
        parseManifest(fis);
        fis.close();
    }

    /**
     * The stream is closed by parseManifest once parsing succeeds.
     */
    public JarManifest(InputStream is) throws JarException {
	parseManifest(is);
    }

    /**
     * Starts empty, for building a manifest with addSection and then writing it.
     */
    public JarManifest() {
    }
}
