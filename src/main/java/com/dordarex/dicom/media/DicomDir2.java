/*
 * Keeps a directory object whose items under 44 are records, linked into a tree by offsets held in
 * each record: 45 points to the next record and 47 to the first lower record. New records go
 * through appendDR, which sets itemOffset and stores a negative item index as the offset of every
 * record after the first. write then encodes into memory, reads the bytes back and calls init.
 * init swaps those indices for real item offsets and rebuilds the DREntity and DRNode tree from
 * item 0. The add, find and listing methods work on that tree, and compact rebuilds tree and items
 * depth-first.
 */
package com.dordarex.dicom.media;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.GroupList;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.dordarex.dicom.util.IDicomObjectFilter;
import com.dordarex.dicom.util.UIDUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DicomDir2 extends DicomObject 
{
    public static final String DORDAREX_DICOMDIR_UID = "1.2.40.0.13.0.1.3.10";
    public static final String DORDAREX_RECORD_UID = "1.2.40.0.13.0.1.3.10.1";
    
    /**
     * Advisory lock counters, changed only by the synchronized lock methods below; no other method
     * of the class reads them.
     */
    private int readLock = 0; 
    private int writeLock = 0;
    
	/**
	 * Top-level entity. It is null until init finds records or the first addRootNode runs, and
	 * null again after reset.
	 */
	private DREntity root = null;
	/**
	 * Number of records in the item list under 44, which is also the index appendDR writes to
	 * next.
	 */
	private int size = 0;
    /**
     * Set once a record is appended with a pending index. write must then re-encode before output,
     * and init clears the flag.
     */
    private boolean itemOffset = false;
	    
    public DicomDir2() 
	{
    }
    
    public DicomDir2(String fileSetID) 
        throws DicomException, IllegalValueException 
    {
        // Generates a fresh instance UID through UIDUtils.
        this(fileSetID, UIDUtils.createUID());
    }
	
    public DicomDir2(String fileSetID, String instanceUID) 
    	throws DicomException, IllegalValueException
    {
        // Media Storage Directory Storage SOP class
        this(fileSetID, instanceUID,
                "1.2.840.10008.1.3.10",
                8194); 
    }
    
    public DicomDir2(String fileSetID, String instanceUID, 
			String sopClassUID, int ts) 
			throws DicomException, IllegalValueException
    {
        set(38, fileSetID);
        // The transfer syntax constant is turned into its UID string for the file meta
        // information.
        setFileMetaInformation(new FileMetaInformation(sopClassUID, 
	    		instanceUID, UID.getUIDEntry(ts).getValue()));
	    // Starts with no records and zeroed offsets, so the first appended record becomes the
	    // root.
	    reset();
    }
    
    /** Clears the directory record sequence and the root entity offsets. */
    public void reset() throws DicomException {
        set(44, null);
        set(41, LONG0);
        set(42, LONG0);
        set(43, new Integer(0));
	    // Dropping root here makes the next addRootNode start a new tree and set 41 again.
	    root = null;
	    size = 0;        
    }
    
    public final String getFileSetID() {
        return (String)get(38);
    }

    public final String getFileSetUID() {
        DicomObject fmi = getFileMetaInformation();
        // These getters return null when no file meta information is attached.
        return fmi != null ? (String)fmi.get(30)
                : null;
    }

    public final String getFileSetTransferSyntaxUID() {
        DicomObject fmi = getFileMetaInformation();
        return fmi != null ? (String)fmi.get(31)
                : null;
    }
    
    private int getTransferSyntax() {
        // Unlike the getters above, this expects file meta information to be present. It turns an
        // unknown transfer syntax UID into an unchecked RuntimeException carrying only the
        // message.
        String tsUid = (String)getFileMetaInformation()
                .get(31);
		try {
			return UID.getUIDEntry(tsUid).getConstant();
		} catch (UnknownUIDException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
    
	public void write(OutputStream out) throws DicomException, IOException {
		int ts = getTransferSyntax();
	       
		// re-read the encoded form so that pending item indices become real offsets
		if (itemOffset) {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// Encoding once fixes each item's position in the byte stream. Reading it back gives
			// getOffset real items to measure, and init then replaces every pending negative
			// index.
			super.write(bout, true, ts, false, false);
			super.clear();
	        super.read(new ByteArrayInputStream(bout.toByteArray()), false);
	        init();
		}
		// Calls go to super, so the overriding five-argument write below does not block them.
		super.write(out, true, ts, false, false);
	}
        
    public void write(OutputStream out, boolean withHeader, int ts,
            boolean groupLength, boolean normal)
    throws DicomException {

       // Rejects outside callers of the five-argument write, so output always passes through
       // write(OutputStream) and its offset step.
       throw new DicomException(
    		"Invalid use of DicomObject.write instead DicomDir.write");
    }
    
    /** Negative values are item indices awaiting conversion into byte offsets. */
    private Long resolveItemOffset(DicomObject o, int dname) 
        throws DicomException {
        // Zero means no reference, and positive values are kept as they are. Example: -3 becomes
        // getOffset(44, 3) and is stored back, so a second call returns it unchanged.
        Long off = (Long)o.get(dname);
        if (off.longValue() < 0) {
            off = new Long(getOffset(44, -off.intValue()));
            o.set(dname, off);
        }
        return off;
    }
    
    public void init() throws DicomException 
    {
	    this.size = getSize(44);
        // An empty or absent item list leaves the tree untouched and only zeros size.
        if (size <= 0) {
            size = 0;
            return;
        }

        // Item 0 is taken as the first top-level record. It is kept out of the map, so any
        // reference to its offset fails to resolve.
        DRNode node0 = new DRNode((DicomObject)get(44, 0));
        // Multiplication and division bind before |, so size 6 gives 8|1 = 9. The capacity is at
        // least (size-1)/0.75, enough for the map's entries under HashMap's default load factor
        // without resizing.
        int capacity = size * 4 / 3 | 1;
        HashMap nodes = new HashMap(capacity);
        // Records are keyed by their real byte offset, the same value that resolved 45 and 47
        // references hold.
        for (int i = 1; i < size; ++i) {
            nodes.put(new Long(getOffset(44, i)), 
                new DRNode((DicomObject)get(44, i)));
        }
        resolve(node0, nodes);
        // Every record must be reached from item 0 through next and lower links; leftovers mean
        // the item list and the links disagree.
        if (!nodes.isEmpty()) {
            throw new DicomException(
                "unreferenced DRs detected");
        }
        root = new DREntity(node0);
        
        // 41 and 42 may also hold pending indices set by addRootNode, so they are resolved before
        // itemOffset is cleared.
        resolveItemOffset(this, 41);
        resolveItemOffset(this, 42);
        itemOffset = false;
	}

    public DREntity getRootEntity() {
        return root;
    }
    
	/**
	 * Depth-first: the lower chain is followed before the next one. remove makes a second
	 * reference to the same offset fail as unresolved. Only lower is recursive, next is followed in
	 * the loop, so recursion depth grows with the tree depth, not with the chain length.
	 */
	private void resolve(DRNode node, HashMap nodes) throws DicomException {
	  for (; node != null; node = node.getNext()) {
	    DicomObject dro = node.getDataset();
        Long offset = resolveItemOffset(dro, 47);
        // An offset of 0 marks the absence of a lower entity, and the same holds for the next link
        // below.
        if (offset.longValue() != 0) {
            DRNode lower = (DRNode)nodes.remove(offset);
            if (lower == null) {
                throw new DicomException(
                        "cannot resolve reference to lower level DR (offset: "
                        + Long.toHexString(offset.longValue()) 
                        + "H )");
            }
            resolve(lower, nodes);
            node.setLowerEntity(new DREntity(lower));
        }
        offset = resolveItemOffset(dro, 45);
        if (offset.longValue() != 0) {
            DRNode next = (DRNode)nodes.remove(offset);
            if (next == null) {
                throw new DicomException("cannot resolve reference "
                        + "to next DR (offset: "
                        + Long.toHexString(offset.longValue()) 
                        + "H )");
            }
            node.setNext(next);
        }
	  }
    }
		
	private Long appendDR(DicomObject dro) 
    	throws DicomException {
		set(44, dro, size);
		// The record is placed at index size first. Item 0 gets its real offset at once because -0
		// would read as 0, which means no reference. Later items get -size: the third record
		// appended (size 2) stores -2, which resolveItemOffset later turns into getOffset(44, 2).
		Long offset = new Long(size > 0 ? -size : calculateOffset(44, size, getTransferSyntax(), false, false));
		++size;
        itemOffset = true;
        return offset;
	}
	
	public DRNode addRootNode(DRNode node) throws DicomException {
		Long offset = appendDR(node.getDataset());
		// The first root record also fills 41. Every root addition, the first included, overwrites
		// 42 with the newest root record's offset.
		if (root == null) {
			root = new DREntity(node);
            set(41, offset);	
		} else {
			root.add(node, offset);
		}
        set(42, offset);
        return node;
	}

	public DRNode addRootNodeIfNew(DRNode node) throws DicomException {
		DRNode exists;
		// A node that root.find matches is returned instead of being added, and callers should
		// link lower records under that returned node.
		if (root != null && (exists = root.find(node)) != null)
			return exists;
		
		addRootNode(node);
		return node; 
	}
    
	public DRNode findRootNode(String dirRecType, String dirRecKey) {
        // Gives null when the directory has no records yet.
        return root != null ? root.find(dirRecType, dirRecKey) : null;
	}

	public void addLowerNode(DRNode node, DRNode parent) 
			throws DicomException {
		// The record is appended to the item list before the parent links it, so the offset passed
		// along is the one just assigned.
		Long offset = appendDR(node.getDataset());
		parent.addLower(node, offset);
	}

	public DRNode addLowerNodeIfNew(DRNode node, DRNode parent) 
			throws DicomException {
		DRNode exists;
		// A parent without a lower entity cannot hold a match, so the node is then always added.
		if (parent.getLowerEntity() != null && 
			(exists = parent.getLowerEntity().find(node)) != null)
			return exists;
		
		addLowerNode(node, parent);
		return node; 
	}
    
	public DRNode findLowerNode(String dirRecType, String dirRecKey,
			DRNode parent) {
        return parent.getLowerEntity() != null ? 
                parent.getLowerEntity().find(dirRecType, dirRecKey) : null;
	}
   
    public int addNodePath(DRNode[] path) throws DicomException {
        // Returns how many nodes were newly added. Where a matching node already exists, it
        // replaces the entry in path, so deeper levels hang under the existing node. Example: for
        // a three-level path whose first two levels exist, the result is 1, and path[0] and
        // path[1] now hold the found nodes.
        int r = 0;
        DRNode node = addRootNodeIfNew(path[0]);
        if (node != path[0])
        	path[0] = node;
        else
            ++r;
        for (int i = 1; i < path.length; ++i) {
            node = addLowerNodeIfNew(path[i], path[i-1]);
            if (node != path[i])
            	path[i] = node;
			else
				++r;
        }
        return r;
    }
    
    private DRNode[] cloneNodePath(DRNode[] path) {
        DRNode[] dest = new DRNode[path.length];
        System.arraycopy(path, 0, dest, 0, path.length);
        return dest;
    }
    private void fillNodePathsList(DREntity entity, int i, DRNode[] path,
                String[] dirRecTypes, IDicomObjectFilter[] filter, 
                ArrayList paths) throws DicomException {
        DRNode node;
        DREntity lower;
        // i arrives as the number of levels already filled and is incremented so that path[i-1] is
        // this level. A full path is copied because path is reused for every branch. A branch that
        // ends early without a lower entity contributes nothing. Example: types {A, B} list each B
        // under each A.
        ++i;
        for (Iterator it = entity.iterator(dirRecTypes[i-1], filter != null ? filter[i-1] : null); it.hasNext();) {
            path[i-1] = node = (DRNode)it.next();
            if (i == path.length) {
                paths.add(cloneNodePath(path));
            } else if ((lower = node.getLowerEntity()) != null) {
                fillNodePathsList(lower, i, path, dirRecTypes, filter, paths);
            } 
        }
    }
        
    public ArrayList listNodePaths(String[] dirRecTypes, IDicomObjectFilter[] filter)
        throws DicomException {
        // Null types throw NullPointerException. An empty array, or a filter array of a different
        // length, throws IllegalArgumentException. A null filter passes null to each level's
        // iterator.
        if (dirRecTypes == null) {
            throw new NullPointerException();
        }
        if (dirRecTypes.length == 0) {
            throw new IllegalArgumentException();
        }
        if (filter != null && filter.length != dirRecTypes.length) {
            throw new IllegalArgumentException();
        }
        ArrayList paths = new ArrayList();
        // With no records the result is an empty list rather than null.
        if (root == null) {
            return paths;
        }
        DRNode[] path = new DRNode[dirRecTypes.length];
        fillNodePathsList(root, 0, path, dirRecTypes, filter, paths);
        return paths;
    }
    
    /**
     * Long is immutable, so one shared instance serves every zeroed offset.
     */
    static final Long LONG0 = new Long(0);
    public void compact() throws DicomException {
        // The iterator is taken before reset because reset drops root; it still walks the old
        // top-level entity. With root null this line throws NullPointerException.
        Iterator topNodes = root.iterator();
        reset();
        while (topNodes.hasNext()) {
            DRNode node = (DRNode)topNodes.next();
            DicomObject dro = node.getDataset();
            // The old links point at old item positions, so both are zeroed before the record is
            // appended again.
            dro.set(45, LONG0);
            dro.set(47, LONG0);
            DRNode newNode = new DRNode(dro);
            // Each top-level record is followed by its whole subtree, so the item list is rebuilt
            // in depth-first order.
            addRootNode(newNode);
            DREntity lowerEntity = node.getLowerEntity();
            if (lowerEntity != null) {
                compact(lowerEntity, newNode);
            }
        }
    }

    private void compact(DREntity lowerEntity, DRNode parent)
            throws DicomException {
        // This does the same rebuild for one lower entity, re-attaching each record under the new
        // parent node and recursing into its own lower entity.
        Iterator lowerNodes = lowerEntity.iterator();
        while (lowerNodes.hasNext()) {
            DRNode node = (DRNode)lowerNodes.next();
            DicomObject dro = node.getDataset();
            dro.set(45, LONG0);
            dro.set(47, LONG0);
            DRNode newNode = new DRNode(dro);
            addLowerNode(newNode, parent);
            DREntity lower = node.getLowerEntity();
            if (lower != null) {
                compact(lower, newNode);
            }
        }
        
    }
 	
	public synchronized int addReadLock() {
		// Blocks while a writer holds the lock, and several readers may hold it together. An
		// interrupt does not end the wait, because the loop checks again. Returns the new reader
		// count.
		while (writeLock > 0) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		return ++readLock;
	}

	public synchronized int addWriteLock() {
		// Waits until no reader and no writer holds the lock, so a writer is exclusive. Returns
		// the new writer count.
		while (writeLock > 0 || readLock > 0) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		return ++writeLock;
	}

	public synchronized int releaseReadLock() {
		// Each add must be paired with one release. notifyAll wakes every waiter, so readers and
		// writers alike recheck their conditions.
		--readLock;
		notifyAll();
		return readLock;
	}

	public synchronized int releaseWriteLock() {
		--writeLock;
		notifyAll();
		return writeLock;
	}

}
