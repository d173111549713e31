package com.dordarex.dicom.media;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.dordarex.dicom.util.DicomObjectFilterPath;
import com.dordarex.dicom.util.DicomObjectPath;
import com.dordarex.dicom.util.IDicomObjectFilter;
import com.dordarex.dicom.util.UIDUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  DicomDir is a specialized DicomObject for Directory Records.
 *  <P>
 *  It allows to read, write, update and maintain DICOM Directory
 *  Records from / to media.
 *
 *  @see com.dordarex.dicom.media.FileSet
 */
public class DicomDir extends DicomObject {

// Constructors ----------------------------------------------------

    /** Empty Constructor for Parsing. */
    public DicomDir() {
    }

    /** Constructor with mandatory File-set UID. */
    public DicomDir(String fileSetID, String fileSetUID)
            throws DicomException {
        set(38, fileSetID);
        setFileMetaInformation( new FileMetaInformation(
                                    "1.2.840.10008.1.3.10",
                                    fileSetUID,
                                    "1.2.840.10008.1.2.1"
                                ));
        reset();
    }

    /** Reset an existing DicomDir to initial state. */
    public void reset() throws DicomException {
        set(44, null);
        set(41, new Long(0L));
        set(42, new Long(0L));
        set(43, new Integer(0));
        _records.clear();
    }

    /** Constructor with a newly created File-set UID. */
    public DicomDir(String fileSetID)
            throws DicomException {
        this(fileSetID, UIDUtils.createUID());
    }

// Public --------------------------------------------------------

    /** Answers for File-set ID as Attribute Value as passed to the constructor
      * or read from a Stream.
      * @return File-set ID or null if unknown.
      */
    public String getFileSetID() {
        return (String)get(38);
    }

    /** Answers for File-set UID as Attribute Value in File Meta Information as
      * passed to the constructor of FileMetaInformation or initialized
      * from the File Meta Information Sequence Element, of the DicomDir if
      * parsed from a Stream.
      * @return File-set UID or null if unknown.
      */
    public String getFileSetUID() {
        DicomObject fmi = getFileMetaInformation();
        return (fmi != null) ? (String)fmi.get(30) : null;
    }

    /**
     * Writes this DicomDir to an OutputStream with Meta-Header,
     * little endian encoding and with explicit Value Representation.
     * <P>
     * This overloaded method simplifies convenient use of DicomDir
     * on media; no need to set the TransferSyntaxUID in the
     * FileMetaInformation at hand.
     * <P>
     * The OutputStream is not closed by this method.
     *
     * @param out    where to write; must not be null.
     *
     * @exception IOException    thrown by out while writing.
     */
    public void write(OutputStream out)
            throws DicomException, IOException {
        // Always writes with the meta header and without group lengths; 8194 is the
        // transfer syntax constant also used by _appendDR, so record offsets match the written
        // layout.
        super.write(out, true, 8194, false, false);
    }

    /**
     * Prohibits use of DicomObject.write instead of DicomDir.write
     */
    public void write(OutputStream  out,
                      boolean       writeMetaHeader,
                      int           transferSyntax,
                      boolean       groupLength,
                      boolean       normal)
            throws DicomException {
        // Blocks the inherited five-argument write so a DicomDir cannot be written with a transfer
        // syntax other than the one its record offsets were calculated for.
        throw new DicomException("Invalid use of DicomObject.write instead DicomDir.write");
    }

    /**
     * This method must be called to get instantiated Directory Records.
     * <P>
     * @see read
     */
    public void init() {
        // Rebuilds the offset-to-record index from the parsed sequence; until this runs, _findNext
        // finds no record at any non-zero offset and throws.
        int size = getSize(44);
        // The table holds at least 64 slots even for an empty or small directory.
        _records = new Hashtable(size > 64 ? size : 64);
        for (int i=0; i<size; ++i) {
            // Key is the byte offset of record i in the sequence, the same value the link
            // attributes 41, 45 and 47 store.
            _records.put( new Long(getOffset(44, i)),
                          get(44, i) );
        }
    }

    /**
     * Add a Directory Record at the Root-Level.
     */
    public void addRootDR(DicomObject add) throws DicomException {
        // The record is appended to the sequence first so its offset is known before any link
        // points to it.
        Long addOffset = _appendDR(add);
        Long first = (Long)get(41);
        // Offset 0 means no root record yet, so the new one becomes the first; otherwise it goes
        // at the end of the root chain.
        if (first.longValue() == 0L) {
            set(41, addOffset);
        } else {
            _setNextOffset(first, addOffset);
        }
        set(42, addOffset);
    }

    /**
     * Add a Directory Record at the Lower-Level
     */
    public void addLowerDR(DicomObject add, DicomObject parent) throws DicomException {
        Long addOffset = _appendDR(add);
        // Same rule one level down: a zero lower-level link on the parent means this is its first
        // child.
        Long first = (Long)parent.get(47);
        if (first.longValue() == 0L) {
            parent.set(47, addOffset);
        } else {
            _setNextOffset(first, addOffset);
        }
    }

    /**
     * Add a Root Directory Record and all remaining Directory Records
     * defined by matching paths.
     * <P>
     * Uses existing Directory Records if the filter path matches already.
     * <P>
     * This method should be used in particular for constructing
     * IMAGE or STUDY Directory Records.
     * <P>
     * Caution: called repeatedly with different filter paths this method
     *          makes it necessary to call compact() before DicomDir
     *          can be written.
     *
     * @param objectPath  add objects in full depth at the specified paths
     * @param filterPath  define the paths to be matched or skipped.
     *
     * @return            added object or null
     *                    if ambiguous findings at the highest level
     *
     * @see addRootDRpaths
     */
    public DicomObjectPath addRootDRpaths(
            DicomObjectPath objectPath,
            DicomObjectFilterPath filterPath) throws DicomException {
        // Exactly one existing match is reused, none makes the first path object a new root
        // record, and more than one is ambiguous and returns null without adding anything.
        DicomObject[] dco = listRootDRs(filterPath.first());
        DicomObject parent;
        switch (dco.length) {
        case 0:
            parent = objectPath.first();
            addRootDR(parent);
            break;
        case 1:
            parent = dco[0];
            break;
        default:
            return null;
        }
        // Recursion stops once the object path is used up; the filter path is expected to be at
        // least as long as the object path.
        objectPath = objectPath.remaining();
        return objectPath.isEmpty() ? new DicomObjectPath(parent) :
            new DicomObjectPath(parent, addLowerDRpaths(objectPath,
                                    filterPath.remaining(), parent));
    }

    /**
     * Add a lower Level Directory Record and all remaining Directory
     * Records defined by matching paths.
     * <P>
     * Uses existing Directory Records if the filter path matches already.
     * <P>
     * This method should be used in particular for constructing
     * IMAGE or STUDY Directory Records.
     * <P>
     * Caution: called repeatedly with different filter paths this method
     *          makes it necessary to call compact() before DicomDir
     *          can be written.
     *
     * @param objectPath  add object as first for specified paths
     * @param filterPath  define the paths to be matched or skipped.
     * @param parent      used if not added before
     *
     * @return            added object or null
     *                    if ambiguous findings at the highest level
     *
     * @see addLowerDRpaths
     */
    public DicomObjectPath addLowerDRpaths(
            DicomObjectPath objectPath,
            DicomObjectFilterPath filterPath,
            DicomObject parent) throws DicomException {
        // Same reuse, add or give-up rule as at the root, applied beneath parent.
        DicomObject[] dco = listLowerDRs(filterPath.first(), parent);
        DicomObject child;
        switch (dco.length) {
        case 0:
            child = objectPath.first();
            addLowerDR(child, parent);
            break;
        case 1:
            child = dco[0];
            break;
        default:
            return null;
        }
        objectPath = objectPath.remaining();
        return objectPath.isEmpty() ? new DicomObjectPath(child) :
            new DicomObjectPath(child, addLowerDRpaths(objectPath,
                                    filterPath.remaining(), child));
    }

    /**
     * Answers for last Directory Record on the Root-Level.
     */
    public DicomObject getLastDR() throws DicomException {
        // Follows the stored last-record offset directly without skipping deleted records.
        return _findNext((Long)get(42), _records, false);
    }

    /**
     * Answers for first Directory Record on the Root-Level.
     */
    public DicomObject getFirstDR(boolean validOnly) throws DicomException {
        return _findNext((Long)get(41), _records, validOnly);
    }

    /**
     * Answers for first Directory Record on the Root-Level.
     */
    public DicomObject getFirstDR() throws DicomException {
        return getFirstDR(true);
    }

    /**
     * Answers for next Directory Record with same parent.
     */
    public DicomObject getNextDR(DicomObject dr, boolean validOnly) throws DicomException {
        // A zero next-link ends the chain, and _findNext then returns null.
        return _findNext((Long)dr.get(45), _records, validOnly);
    }

    /**
     * Answers for next valid Directory Record with same parent.
     */
    public DicomObject getNextDR(DicomObject dr) throws DicomException {
        return getNextDR(dr, true);
    }

    /**
     * Answers for first lower Directory Record.
     */
    public DicomObject getLowerDR(DicomObject dr, boolean validOnly) throws DicomException {
        return _findNext((Long)dr.get(47), _records, validOnly);
    }

    /**
     * Answers for first valid lower Directory Record.
     */
    public DicomObject getLowerDR(DicomObject dr) throws DicomException {
        return getLowerDR(dr, true);
    }

    /**
     * Answers for array of DicomObject's for each Root Record.
     */
    public DicomObject[] listRootDRs(boolean validOnly) throws DicomException {
        // With validOnly, records marked deleted are skipped both at the start and while walking
        // the chain.
        return listNextDRs( getFirstDR(validOnly), validOnly );
    }

    /**
     * Answers for array of DicomObject's for each valid Root Record.
     */
    public DicomObject[] listRootDRs() throws DicomException {
        return listRootDRs(true);
    }

    /**
     * Answers for array of DicomObject's for each Root Record
     * matching specified filter.
     */
    public DicomObject[] listRootDRs(IDicomObjectFilter filter, boolean validOnly) throws DicomException {
        return listNextDRs( filter, getFirstDR(validOnly), validOnly );
    }

    /**
     * Answers for array of DicomObject's for each valid Root Record
     * matching specified filter.
     */
    public DicomObject[] listRootDRs(IDicomObjectFilter filter) throws DicomException {
        return listRootDRs(filter, true);
    }

    /**
     * Answers for array of DicomObject's for each child Directory Record.
     */
    public DicomObject[] listLowerDRs(DicomObject dr, boolean validOnly) throws DicomException {
        return listNextDRs( getLowerDR(dr, validOnly), validOnly );
    }

    /**
     * Answers for array of DicomObject's for each valid child Directory Record.
     */
    public DicomObject[] listLowerDRs(DicomObject dr) throws DicomException {
        return listLowerDRs(dr, true);
    }

    /**
     * Answers for array of DicomObject's for each valid child Directory Record
     * matching specified filter.
     */
    public DicomObject[] listLowerDRs(IDicomObjectFilter filter, DicomObject dr, boolean validOnly)
            throws DicomException {
        return listNextDRs( filter, getLowerDR(dr, validOnly), validOnly );
    }

    /**
     * Answers for array of DicomObject's for each valid child Directory Record
     * matching specified filter.
     */
    public DicomObject[] listLowerDRs(IDicomObjectFilter filter, DicomObject dr) throws DicomException {
        return listLowerDRs(filter, dr, true);
    }

    /**
     * Answers for array of DicomObject's for each Directory Record
     * starting at dr and following it on the same level.
     */
    public DicomObject[] listNextDRs(DicomObject dr, boolean validOnly) throws DicomException {
        return listNextDRs(null, dr, validOnly);
    }

    /**
     * Answers for array of DicomObject's for each valid Directory Record
     * starting at dr and following it on the same level.
     */
    public DicomObject[] listNextDRs(DicomObject dr) throws DicomException {
        return listNextDRs(dr, true);
    }

    /**
     * Answers for array of DicomObjectPath's for all Directory Records
     * at the Root Level matching specified filter paths.
     */
    public DicomObjectPath[] listRootDRpaths(DicomObjectFilterPath filterPath, boolean validOnly)
            throws DicomException {
        Vector paths = new Vector();
        // An empty filter path gives an empty result, not every root record.
        if (!filterPath.isEmpty()) {
            DicomObject[] dcos = listRootDRs(filterPath.first(), validOnly);
            filterPath = filterPath.remaining();
            for (int i=0; i<dcos.length; ++i) {
                if (!filterPath.isEmpty()) {
                    // A root record whose lower levels yield no match adds nothing, so only
                    // full-depth matches are returned.
                    DicomObjectPath[] subPaths = listLowerDRpaths(filterPath, dcos[i], validOnly);
                    if (subPaths.length > 0) {
                        for (int j=0; j<subPaths.length; ++j) {
                            paths.addElement( new DicomObjectPath(dcos[i], subPaths[j]));
                        }
                    }
                } else {
                    paths.addElement( new DicomObjectPath(dcos[i]) );
                }
            }
        }
        // Copied into an array so the return type stays typed; order follows chain order.
        DicomObjectPath[] rc = new DicomObjectPath[paths.size()];
        paths.copyInto(rc);
        return rc;
    }

    /**
     * Answers for array of DicomObjectPath's for all valid Directory Records
     * at the Root Level matching specified filter paths.
     */
    public DicomObjectPath[] listRootDRpaths(DicomObjectFilterPath filterPath)
            throws DicomException {
        return listRootDRpaths(filterPath, true);
    }

    /**
     * Answers for array of DicomObjectPath's for all Directory Records
     * beneath parent matching specified filter paths.
     */
    public DicomObjectPath[] listLowerDRpaths(DicomObjectFilterPath filterPath,
            DicomObject parent, boolean validOnly)
            throws DicomException {
        Vector paths = new Vector();
        if (!filterPath.isEmpty()) {
            DicomObject[] dcos = listLowerDRs(filterPath.first(), parent, validOnly);
            filterPath = filterPath.remaining();
            for (int i=0; i<dcos.length; ++i) {
                if (!filterPath.isEmpty()) {
                    DicomObjectPath[] subPaths = listLowerDRpaths(filterPath, dcos[i], validOnly);
                    if (subPaths.length > 0) {
                        for (int j=0; j<subPaths.length; ++j) {
                            paths.addElement( new DicomObjectPath(dcos[i], subPaths[j]));
                        }
                    }
                } else {
                    paths.addElement( new DicomObjectPath(dcos[i]) );
                }
            }
        }
        DicomObjectPath[] rc = new DicomObjectPath[paths.size()];
        paths.copyInto(rc);
        return rc;
    }

    /**
     * Answers for array of DicomObjectPath's for all valid Directory Records
     * beneath parent matching specified filter paths.
     */
    public DicomObjectPath[] listLowerDRpaths(DicomObjectFilterPath filterPath, DicomObject parent)
            throws DicomException {
        return listLowerDRpaths(filterPath, parent, true);
    }

    /**
     * Answers for array of DicomObject's for each Directory Record of next level.
     * @param first  where to start the list; may be null
     * @param validOnly  if true invalid Directory Records are skipped
     *   in the list
     * @return array of DicomObjects or of size 0 if first is null
     */
    public DicomObject[] listNextDRs(IDicomObjectFilter filter, DicomObject first, boolean validOnly)
            throws DicomException {
        Vector list = new Vector();
        // Filtering does not shorten the walk: a rejected record is still followed to its next
        // sibling.
        for (DicomObject next = first; next != null; next = getNextDR(next, validOnly)) {
            if (filter == null || filter.accept(next)) {
                list.addElement(next);
            }
        }
        DicomObject[] rc = new DicomObject[list.size()];
        list.copyInto(rc);
        return rc;
    }

    /**
     * Answers for array of DicomObject's for each Directory Record of next level.
     * @param first  where to start the list; may be null
     * @return array of DicomObjects or of size 0 if first is null
     */
    public DicomObject[] listNextDRs(IDicomObjectFilter filter, DicomObject first)
            throws DicomException {
        return listNextDRs(filter, first, true);
    }

    /**
     * Marks the Directory Record and all of its lower-level Directory
     * Records to be deleted. There is no way to revoce
     * this mark.
     *
     * <P> Should be used in combination compact to completely remove
     * the Directory Records from media.
     * <P>
     * To fix removed FileParts in associated FileSet invoke
     * delete(..) of FileSet for each returned Directory Record.
     *
     * @returns a vector of Directory Records that are marked
     *          such for removing.
     * @see com.dordarex.dicom.media.compact
     */
    public Vector deleteDR(DicomObject dr) throws DicomException {
        Vector deleted = new Vector();
        deleted.addElement(dr);
        // Children are marked before the parent, and only valid ones are visited, so records
        // already marked are not listed again.
        for (DicomObject c = getLowerDR(dr, true); c != null; c = getNextDR(c, true)) {
            Enumeration en = deleteDR(c).elements();
            while (en.hasMoreElements()) {
                deleted.addElement(en.nextElement());
            }
        }
        // A value of 0 in attribute 46 is the deleted mark that _findNext and isCompactable test
        // for.
        dr.set(46, new Integer(0));
        return deleted;
    }

    /**
     * Marks all Directory Records matching specified filter path
     * and their lower-level Directory Records to be deleted.
     * There is no way to revoce this mark.
     *
     * <P> Should be used in combination with compact() to completely
     * remove the Directory Records from media.
     * <P>
     * To remove FileParts physically in associated
     * FileSet call delete(...) of FileSet for each deleted Directory Record.
     *
     * @param  paths filter paths to Directory Records that are marked
     *         such for removing.
     * @returns a Vector of DicomObject(s) that are marked
     *          such for removing.
     * @see com.dordarex.dicom.media.compact
     */
    public Vector deleteDRs(DicomObjectFilterPath paths) throws DicomException {
        Vector deleted = new Vector();
        DicomObjectPath[] found = listRootDRpaths(paths);
        for (int x = 0; x < found.length; x++) {
            // Only the deepest record of each matched path is marked, together with everything
            // below it.
            Enumeration en = deleteDR(found[x].last()).elements();
            while (en.hasMoreElements()) {
                deleted.addElement(en.nextElement());
            }
        }
        return deleted;
    }

    /**
     * Replaces one Directory Record with an other updating
     * existing links. Before replacing the orginal Directory Record
     * is marked to be deleted. There is no way to revoce
     * this mark.
     *
     * <P> Should be used in combination with compact to completely remove
     * the Directory Records from media.
     * <P>
     * To fix removed FileParts in associated FileSet invoke
     * delete(..) of FileSet for each returned Directory Record.
     *
     * @param  dr Directory Record to replace.
     * @param  repl Directory Record to replace existing one.
     *
     * @see com.dordarex.dicom.media.compact
     */
    public void replaceDR(DicomObject dr, DicomObject repl) throws DicomException {
        // The children are moved to the replacement, so they stay reachable through it and not
        // through the marked record.
        Long lowerOffset = (Long)dr.get(47);
        dr.set(46, new Integer(0));
        dr.set(47, new Long(0));
        repl.set(47, lowerOffset);
        // The replacement is appended at the sequence end and linked in right after dr's chain
        // position or at the chain end, so validOnly walks reach it where dr used to be.
        Long replOffset = _appendDR(repl);
        Long nextOffset = (Long)dr.get(45);
        // With no next sibling, dr's own next link points to the replacement; dr is skipped as
        // deleted, so the walk lands on repl.
        if (nextOffset.longValue() == 0L) {
            dr.set(45, replOffset);
        } else {
            _setNextOffset(nextOffset, replOffset);
        }
    }

    /**
     * Delete all Directory Records. Removes all Linked Directory Records.
     */
    public void clearDRs() throws DicomException {
        // Clears only the records and links; the File-set ID and meta information are kept, unlike
        // reset, which also zeroes attribute 43.
        _records.clear();
        set(44, null);
        set(41, new Long(0L));
        set(42, new Long(0L));
    }

    /**
     * Answers if this DicomDir needs compaction.
     */
    public boolean isCompactable() throws DicomException {
        for (Enumeration en = _records.elements(); en.hasMoreElements(); ) {
            DicomObject dr = (DicomObject)en.nextElement();
            // Any record marked deleted means compact() would change the sequence.
            if (dr.getI(46) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compacts this DicomDir removing all superfluous Directory Records.
     * <P> Sets all links between Directory Records and finds them gap free
     * in the Directory Record Sequence of DicomDir.
     *
     * @see com.dordarex.dicom.media.deleteDR
     * @see com.dordarex.dicom.media.deleteDRs
     * @see com.dordarex.dicom.media.replaceDR
     */
    public void compact() throws DicomException {
        // rebuild the root level from the valid records, then re-link their children
        DicomObject root = getFirstDR(true);
        // The old index is kept so old link offsets can still be resolved while records are
        // re-appended at new offsets.
        Hashtable original = _records;
        _records = new Hashtable(179);
        // Must come after _records is swapped, since clearDRs clears the current table and the old
        // one is still needed.
        clearDRs();
        Long nextOffset;
        Vector roots = new Vector();
        while (root != null) {
            roots.addElement(root);
            addRootDR(root);
            // The old next link is read before it is reset to 0, because addRootDR on the
            // following record writes the new link.
            nextOffset = (Long)root.get(45);
            root.set(45, new Long(0));
            root = _findNext(nextOffset, original, true);
        }
        // Children are re-linked only after all roots are appended, so the root records come first
        // in the new sequence.
        for (Enumeration en = roots.elements(); en.hasMoreElements(); ) {
            root = (DicomObject)en.nextElement();
            _compactChilds(root, original);
        }
    }

// MT-Safe-Media-Access ------------------------------------------

    public synchronized int addReadLock() {
        // Readers wait only for writers, so any number may read at once; interrupts are ignored
        // and the wait continues.
        while (_writeLock > 0) try {
            wait();
        } catch (InterruptedException ie) {
        }
        return ++_readLock;
    }

    public synchronized int addWriteLock() {
        // A writer waits until no reader or writer holds the lock. Nothing orders waiters, so a
        // steady flow of readers can keep a writer waiting.
        while (_writeLock > 0 || _readLock > 0) try {
            wait();
        } catch (InterruptedException ie) {
        }
        return ++_writeLock;
    }

    public synchronized int releaseReadLock() {
        // There is no check against release without a matching add; an extra release makes the
        // count negative.
        --_readLock;
        notifyAll();
        return _readLock;
    }

    public synchronized int releaseWriteLock() {
        --_writeLock;
        notifyAll();
        return _writeLock;
    }

// Private -------------------------------------------------------

    private Hashtable _records = new Hashtable(179);

    private int _readLock = 0;
    private int _writeLock = 0;

    private Long _appendDR(DicomObject dr) throws DicomException {
        // The record's offset depends on its index, so the size before put is exactly its index:
        // appending a third record uses index 2.
        append(44, dr);
        Long offset = new Long(calculateOffset( 44,
                                                _records.size(),
                                                8194,
                                                false,
                                                false ));
        _records.put(offset, dr);
        return offset;
    }

    private void _setNextOffset(Long offset, Long add) throws DicomException {
        DicomObject node = null;
        for (;;) {
            // Walks the chain from offset to its last node and links add there, so each add costs
            // time proportional to the chain length.
            node = (DicomObject)_records.get(offset);
            if (node == null) {
                // A broken link means the sequence and index disagree, for example when init() was
                // not called after read.
                throw new DicomException("No Directory Record at offset " + offset);
            }
            offset = (Long)node.get(45);
            if (offset.longValue() == 0) break;
        }
        node.set(45, add);
    }

    private void _compactChilds(DicomObject dr, Hashtable original) throws DicomException {
        Long offset = (Long)dr.get(47);
        // The old child link is cleared before re-adding, so addLowerDR starts a fresh child
        // chain.
        dr.set(47, new Long(0));
        for (DicomObject child = _findNext(offset, original, true);
                child != null; child = _findNext(offset, original, true)) {
            addLowerDR(child, dr);
            // Depth-first: each child's subtree is appended before its next sibling, and the
            // sibling offset is read from the old link before it is zeroed.
            _compactChilds(child, original);
            offset = (Long)child.get(45);
            child.set(45, new Long(0));
        }

    }

    private DicomObject _findNext(Long offset, Hashtable records,
                                  boolean validOnly) throws DicomException {
        if (offset.longValue() == 0L) return null;
        DicomObject dr = (DicomObject)records.get(offset);
        if (dr == null) {
            throw new DicomException("No Directory Record at offset " + offset);
        }
        // Deleted records are skipped by recursing along the next link; a long run of deleted
        // siblings means deep recursion.
        if (validOnly && dr.getI(46) == 0) {
            offset = (Long)dr.get(45);
            return _findNext(offset, records, validOnly);
        } else {
            return dr;
        }
    }

}
