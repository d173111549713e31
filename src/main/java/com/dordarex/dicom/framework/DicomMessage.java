package com.dordarex.dicom.framework;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.UIDEntry;

/**
 * A DIMSE message: this object is the command set, the data set (if any) is
 * held beside it. Both travel on the presentation context given.
 */
public class DicomMessage extends DicomObject
{
   /**
    * Sets the command field, the SOP class of the abstract syntax (as
    * requested SOP class for N-GET/N-SET/N-ACTION/N-DELETE requests, as
    * affected SOP class otherwise; none for C-CANCEL), the message id (as
    * message id being responded to for responses and C-CANCEL) and the
    * data set type.
    */
   public DicomMessage(byte pcid, UIDEntry abstractSyntax, int commandField,
      int msgId, DicomObject dataset) throws DicomException
   {
      this(pcid, abstractSyntax);
      // 3: command field
      set(3, new Integer(commandField));
      // Responses have bit 0x8000 set. C-CANCEL (0x0FFF) lacks that bit but still carries the id
      // being responded to.
      boolean rsp = (commandField & 0x8000) != 0;
      switch (commandField)
      {
         // C-CANCEL names no SOP class.
         case 0x0FFF:
            break;
         // Only these request values use the requested SOP class. Their responses (e.g. 0x8120)
         // fall to the default and use the affected one.
         case 0x0110: case 0x0120: case 0x0130: case 0x0150:
            // 2: requested SOP class UID
            set(2, abstractSyntax.getValue());
            break;
         default:
            // 1: affected SOP class UID
            set(1, abstractSyntax.getValue());
      }
      // 4: message id, 5: message id being responded to
      set(rsp || commandField == 0x0FFF ? 5 : 4, new Integer(msgId));
      // This comes last so the data set type field is written even when dataset is null.
      setDataset(dataset);
   }

   /**
    * Writes no command fields; the caller sets them all.
    */
   DicomMessage(byte pcid, UIDEntry abstractSyntax)
   {
      _pcid = pcid;
      _abstractSyntax = abstractSyntax;
   }

   /**
    * Changes only the context and syntax. SOP class UIDs already set in fields 1 or 2 stay as they
    * were.
    */
   void setPresentationContext(byte pcid, UIDEntry abstractSyntax)
   {
      _pcid = pcid;
      _abstractSyntax = abstractSyntax;
   }

   public byte getPresentationContext()
   {
      return _pcid;
   }

   public UIDEntry getAbstractSyntax()
   {
      return _abstractSyntax;
   }

   public DicomObject getDataset()
   {
      return _dataset;
   }

   public void setDataset(DicomObject dataset) throws DicomException
   {
      _dataset = dataset;
      // 8: command data set type, 0x0101 = no data set
      set(8, new Integer(dataset == null ? 0x0101 : 0));
   }

   public void status(int status) throws DicomException
   {
      // 9: status
      set(9, new Integer(status));
   }

   public void affectedSOP(String cuid, String iuid) throws DicomException
   {
      // 1: affected SOP class UID, 13: affected SOP instance UID
      set(1, cuid);
      set(13, iuid);
   }

   public void requestedSOP(String cuid, String iuid) throws DicomException
   {
      // 2: requested SOP class UID, 14: requested SOP instance UID
      set(2, cuid);
      set(14, iuid);
   }

   // ---------------- Data Members ------------------------
   private byte _pcid;
   private UIDEntry _abstractSyntax;
   private DicomObject _dataset;
}
