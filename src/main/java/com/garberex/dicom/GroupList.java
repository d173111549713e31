package com.garberex.dicom;

import java.util.Enumeration;
import java.util.Vector;

/**
 *  <code>GroupList</code> is a list of DICOM groups, with each group listing its members.
 *  Groups are kept in an <code>IntHashtable</code> keyed by group number, each holding an
 *  <code>IntHashtable</code> of its elements.
 */

public class GroupList {
  /**
   * Maps a group number to an IntHashtable that maps element number to its VR.
   */
  private IntHashtable groups = new IntHashtable();

  /**
   *  Adds a new <code>VR</code> to the group list.
   *
   *@param  vr  the <code>VR</code> to be added.
   */
  void add(VR vr) {
    if (vr == null) {
      return;
    }
    // Element 0 (group length) is never stored. flatten builds it afresh from the current lengths.
    if (vr.element == 0) {
      return;
    }
    // Get the group hash table from the element's group ID	
    IntHashtable hashT = (IntHashtable) groups.get(vr.group);
    if (hashT == null) {
      // That group hasn't been created in the group list yet.  Create it now.
      hashT = new IntHashtable();
      groups.put(vr.group, hashT);
    }
    // add vr to the group hash table.
    hashT.put(vr.element, vr);
  }

  public void clear(){
    // Inner tables are emptied as well, so any other holder of the same table (see addGroup) sees
    // it empty.
    for(Enumeration e = groups.elements();e.hasMoreElements();){
      ((IntHashtable)e.nextElement()).clear();
    }
    groups.clear();
  }

  /**
   *  Finds <code>VR</code> with given <code>group</code> and <code>element</code>.
   *
   *@param  group    DICOM group ID
   *@param  element  DICOM element ID
   *@return          the <code>VR</code>, or <code>null</code> if not found.
   */
  VR getVR(int group, int element) {
    // find hash table for this group
    IntHashtable eg = (IntHashtable) groups.get(group);
    if (eg == null) {
      return null;
    }
    // return VR contained in group hash table at that element
    return (VR) eg.get(element);
  }

  VR lookupVR(int group, int element) {
    return getVR(group, element);
  }

  void addVR(VR vr) {
    add(vr);
  }

  VR removeVR(int group, int element) {
    return remove(group, element);
  }

  Enumeration enumerateVRs(boolean includeGrouplen, int transferSyntax, boolean undefinedLength, boolean ascending) {
    return flatten(includeGrouplen, transferSyntax, undefinedLength, ascending);
  }

  /**
   * The VRs to write; sequences and items get defined lengths, as DicomWriter writes them.
   */
  Enumeration getVRs(boolean normal, int transferSyntax, boolean groupLength, boolean ascending) {
    return flatten(groupLength, transferSyntax, false, ascending);
  }

  /**
   * Removes the <code>VR</code> with given <code>group</code> and <code>element</code>.
   *
   * @param  group    DICOM group ID
   * @param  element  DICOM element ID
   * @return          the removed <code>VR</code>, or <code>null</code> if not found.
   */
  VR remove(int group, int element) {
    // Removing the last element leaves an empty group table, so containsGroup, isEmpty and
    // numberOfGroups still count that group.
    IntHashtable hashT = (IntHashtable) groups.get(group);
    if (hashT == null) {
      return null;
    }
    return (VR) hashT.remove(element);
    
  }

  /**
   * Determine if this object contains any VR's.
   *
   *@return    True if this object is empty, false otherwise.
   */
  public boolean isEmpty() {
    return groups.isEmpty();
  }

  /**
   * Update lengths
   * 
   * @param transferSyntax Transfer syntax
   * @param undefinedLength Sequences and items counted with undefined length
   */
  private void updateLengths(int transferSyntax, boolean undefinedLength) {
        // Recomputes dataLen and headerLen of every stored VR in place. Group 0x0002 always uses
        // transfer syntax code 8194, whatever the caller passes.
        Enumeration e = groups.keys();
        while (e.hasMoreElements()) {
            Integer group = (Integer) e.nextElement();
            Enumeration e1 = ((IntHashtable)groups.get(group)).elements();
            int ts;
            if (group.intValue() == 0x0002){
                ts= 8194;
            }else{
                ts = transferSyntax;
            }
            while (e1.hasMoreElements()) {
                VR gle = (VR) e1.nextElement();
                gle.dataLen = LengthCalculator.valueLength(
                        gle.val,
                        gle.dcm_type,
                        ts, undefinedLength);
                gle.headerLen = 
                    LengthCalculator.elementHeaderLength(gle.val,
                            gle.dcm_type,
                            ts, undefinedLength); 
            }
        }
    }

  /**
   *  Enumerates the <code>VR</code>s in this object. Within each group the
   *  elements are ordered ascending by element ID; groups are ordered ascending
   *  when <code>ascending</code> is <code>true</code>. When
   *  <code>includeGrouplen</code> is <code>true</code>, a group length entry is
   *  placed in front of each group; this requires <code>ascending</code> to be
   *  <code>true</code>, otherwise an <code>IllegalArgumentException</code> is thrown.
   * 
   *@return    an enumeration of all <code>VR</code>s in this object.
   */
  public Enumeration enumerateVRs(boolean includeGrouplen, boolean ascending) {
    // Group length entries are only produced with ascending groups; the other combination is
    // rejected.
    if (includeGrouplen && !ascending) {
      throw new IllegalArgumentException();

    }else
      return flatten(includeGrouplen, 8193, true, ascending);
    
  }

  /**
   *  Returns an <code>Enumeration</code> of all <code>VR</code>s in this
   *  object. Elements within a group are always in ascending order; groups
   *  are in ascending order when <code>ascending</code> is <code>true</code>.
   *  When <code>includeGrouplen</code> is <code>true</code>, each group length
   *  entry will be placed in front of the contents of each group.
   *
   *@param  includeGrouplen  <code>true</code> if group length entries are added.
   *@param  transferSyntax   Transfer syntax
   *@param  undefinedLength  Sequences and items counted with undefined length
   *@param  ascending        Ascending order
   *@return                  an enumeration of all <code>VR</code>s in this object.
   */
  Enumeration flatten(
    boolean includeGrouplen,
    int transferSyntax,
    boolean undefinedLength,
    boolean ascending) {

    int sGlen;
    Vector v = new Vector();
    Vector groupNumbers = new Vector();
    Vector result = new Vector();
    VR glenElem;

    // includeGrouplen always recomputes the lengths first, so the sums taken below are current.
    if ((includeGrouplen) || (ascending)) {
      updateLengths(transferSyntax, undefinedLength);
    }

    for (Enumeration e = groups.keys(); e.hasMoreElements(); ) {
        groupNumbers.addElement(e.nextElement());
    }

    // Without ascending, groups come in hash table order.
    if (ascending) {
      groupNumbers = DicomUtils.bubbleSort(groupNumbers);
    }

    for (int i = 0; i < groupNumbers.size(); i++) {
      v.removeAllElements();
      sGlen = 0;
      // Group i
      int groupNumber = ((Integer)groupNumbers.elementAt(i)).intValue();
      IntHashtable grel = (IntHashtable) groups.get(groupNumber);

      if (includeGrouplen) {
        // Group length required
          int ts;
          if ( groupNumber == 0x0002){
              ts = 8194;
          }else {
              ts = transferSyntax;
          }
          
          for (Enumeration e1 = grel.elements(); e1.hasMoreElements(); ) {
              VR vr = (VR)e1.nextElement();
              // The group length is the sum of header and value lengths of the group's elements;
              // two elements of 8+4 and 8+10 bytes give 30.
              sGlen += vr.headerLen + vr.dataLen;
          }
        // Build group length element
        glenElem = new VR(groupNumber, 0x0000, 1, new Long(sGlen), 4);
        // Add group length element to result
        result.addElement(glenElem);
      } // endif

      // Elements are always sorted by element number, whatever ascending says.
      for (Enumeration r = grel.keys(); r.hasMoreElements(); ) {
          Object key =  r.nextElement();
          v.addElement(key);

      }

      v = DicomUtils.bubbleSort(v);

      for (int j = 0; j < v.size(); j++) {
        result.addElement((VR) grel.get(v.elementAt(j)));
      }
    }
    return result.elements();
  }

  /* End flatten() */

  /**
   *  Copies a group from this object.
   *
   *@param  groupNr  the group number that is to be copied
   */
  public DicomObject copyGroup(int groupNr) {
    DicomObject copyGroup = new DicomObject();

    // groupNr must be a group present in this list.
    IntHashtable gt = (IntHashtable) groups.get(groupNr);
    for (Enumeration en = gt.keys(); en.hasMoreElements(); ) {
      copyGroup.add((VR)gt.get(en.nextElement()));
    }
    
    return copyGroup;
  }

  /**
   * Remove given DICOM group from this group list and return it as a stand-alone
   * <code>DicomObject</code>.
   * 
   * @param groupNr Group to remove
   * @return Removed group. If no group removed, returns null
   */
  public DicomObject removeGroup(int groupNr){

      DicomObject dst = new DicomObject();

    if (groups == null){
        return null;
    }

      IntHashtable gt = (IntHashtable) groups.get(groupNr);
      // An absent group returns null rather than an empty object.
      if (gt == null){
          return null;
      }
    for (Enumeration en = gt.keys(); en.hasMoreElements(); ) {
      dst.add((VR)gt.get(en.nextElement()));
    }
    // The group is dropped from this list only after its elements have been added to dst.
    groups.remove(groupNr);
    Runtime.getRuntime().gc();

    return dst;
  }


  /**
   * Returns whether this object contains elements belonging to a certain
   * DICOM group.
   *
   * @param grnr Group to look for.
   * @return <code>true</code> if this object contains elements belonging
   *  to the given group.
   */
  public boolean containsGroup(int grnr) {
    return (groups.containsKey(grnr));
  }
  
  /**
   * Adds a group, unless a group with the same number is already present.
   * 
   * @param group Group <code>DicomObject</code> to add. Must have at least one data element
   */
  void addGroup(DicomObject group)
  {
      // Get group nr
      int grNr = ((Integer) ((GroupList)group).groups.keys().nextElement()).intValue();
      // grNr is taken from the first key of group, so group should hold a single group. The inner
      // table is shared, not copied, so later changes through either object affect both.
      if (! containsGroup(grNr))
      {
          // Add group
          groups.put(grNr, ((GroupList)group).groups.get(grNr));
      }
  }

  /**
   * Adds groups of <tt>group</tt> to current <tt>DicomObject</tt>. If a group
   * with certain number is already in this <tt>DicomObject</tt>, it is
   * <b>not</b> ovewritten.
   *
   * @param group <tt>DicomObject</tt> to merge groups with.
   */
  public void addGroups(DicomObject group) {
    Enumeration e = ((GroupList)group).groups.keys();

    while (e.hasMoreElements()) {
      // copyGroup yields an object holding just that one group, which is what addGroup expects.
      // Groups already present here are kept.
      addGroup(group.copyGroup(((Integer) e.nextElement()).intValue()));
      
    }
  }


  /**
   * Number of DICOM groups
   * 
   * @return Number of DICOM groups in this group list
   */
  public int numberOfGroups()
  {
      return groups.size();
  }

  /**
   * Number of DICOM elements
   * 
   * @return Total number of DICOM elements in this group list
   */
  public int numberOfElements()
  {
      // Group length entries are not stored (see add), so they are not counted.
      int num = 0;
      for (Enumeration en = groups.elements() ; en.hasMoreElements() ;)
      {
          IntHashtable elements = (IntHashtable)en.nextElement();
          num+=elements.size();
      }
      return num;
  }

}
