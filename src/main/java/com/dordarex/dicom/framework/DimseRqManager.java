/*
 * Keeps a two-level table from command field to SOP class UID to listener, filled through the
 * public reg methods and read by the package-private lookup and isRegistered. Each reg method
 * fixes its command field and hands over to reg, which creates the inner table the first time that
 * command is registered.
 */
package com.dordarex.dicom.framework;

import java.util.Hashtable;

/**
 * Tells DimseExchange which IDimseRqListener performs a request, by command
 * field and SOP class UID.
 */
public class DimseRqManager
{
   /**
    * Each regXxxScp passes its own fixed command field to reg; registering the same cuid again for
    * that command replaces the earlier listener.
    */
   public void regCEchoScp(String cuid, IDimseRqListener listener)
   {
      reg(0x0030, cuid, listener);
   }

   public void regCStoreScp(String cuid, IDimseRqListener listener)
   {
      reg(0x0001, cuid, listener);
   }

   public void regCFindScp(String cuid, IDimseRqListener listener)
   {
      reg(0x0020, cuid, listener);
   }

   public void regCMoveScp(String cuid, IDimseRqListener listener)
   {
      reg(0x0021, cuid, listener);
   }

   public void regNEventReportScp(String cuid, IDimseRqListener listener)
   {
      reg(0x0100, cuid, listener);
   }

   public void regNSetScp(String cuid, IDimseRqListener listener)
   {
      reg(0x0120, cuid, listener);
   }

   public void regNActionScp(String cuid, IDimseRqListener listener)
   {
      reg(0x0130, cuid, listener);
   }

   public void regNCreateScp(String cuid, IDimseRqListener listener)
   {
      reg(0x0140, cuid, listener);
   }

   public void regNDeleteScp(String cuid, IDimseRqListener listener)
   {
      reg(0x0150, cuid, listener);
   }

   /**
    * Returns null if nothing is registered for the command and SOP class.
    */
   IDimseRqListener lookup(int commandField, String cuid)
   {
      // Two lookups: a command never registered misses in the outer table, and an unknown UID
      // misses in the inner one; both give null. Hashtable throws NullPointerException for a null
      // cuid.
      Hashtable byClass = (Hashtable)_listeners.get(new Integer(commandField));
      return byClass == null ? null : (IDimseRqListener)byClass.get(cuid);
   }

   /**
    * Whether any SOP class is registered for the command.
    */
   boolean isRegistered(int commandField)
   {
      // True once any reg call for the command has run, even when lookup then misses for a given
      // UID; nothing here ever removes an entry.
      return _listeners.containsKey(new Integer(commandField));
   }

   // ---------------- Helper Methods -----------------------------
   private synchronized void reg(int commandField, String cuid,
      IDimseRqListener listener)
   {
      // Synchronized so that two first registrations of one command can't each create an inner
      // table and lose one entry. lookup reads without this lock, and each Hashtable call is
      // itself synchronized.
      Hashtable byClass = (Hashtable)_listeners.get(new Integer(commandField));
      if (byClass == null)
         _listeners.put(new Integer(commandField), byClass = new Hashtable());
      byClass.put(cuid, listener);
   }

   // ---------------- Data Members -----------------------------
   private final Hashtable _listeners = new Hashtable();
}
