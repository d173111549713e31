/*
 * Decides whether to accept an association request and builds the reply. Optional called-title and
 * calling-title lists act as filters, where null accepts any title. Calling titles can
 * additionally be tied to one IP address or to their own sub-policy. Presentation contexts are
 * stored as an abstract-syntax list with a matching list of transfer-syntax lists, and role
 * selections as three parallel Vectors that share one index. prepareResponse checks the
 * application context, the called title, then the calling title and address. It then lets the
 * selected policy negotiate each requested context and the asynchronous-operation limits, and
 * rejects the request when no context is accepted.
 */
package com.dordarex.dicom.framework;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;
import com.garberex.dicom.network.Acknowledge;
import com.garberex.dicom.network.Reject;
import com.garberex.dicom.network.Request;
import com.garberex.dicom.network.Response;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

public class AdvancedAcceptancePolicy implements IAcceptancePolicy
{
// ---------------- Methods -----------------------------
   public String[] getCallingTitles()
   {
      // Returns a copy, so changing the array does not change the filter; null means no
      // calling-title filter is set.
      if (_callingtitles == null)
         return null;

      String[] callingtitles = new String[_callingtitles.size()];
      _callingtitles.copyInto(callingtitles);
      return callingtitles;
   }   

   public String getCalledTitle()
   {
      // With several called titles only the first added is returned; null both when unset and when
      // the list is empty.
      return _calledtitles == null || _calledtitles.size() == 0 ? null : (String)_calledtitles.elementAt(0);
   }
      
   public String[] getCalledTitles()
   {
      if (_calledtitles == null)
         return null;

      String[] calledtitles = new String[_calledtitles.size()];
      _calledtitles.copyInto(calledtitles);
      return calledtitles;
   }
      
   public void setCalledTitle(String calledtitle)
   {
      // Null removes the filter, after which any called title is accepted.
      if (calledtitle == null)
         _calledtitles = null;
      else
         setCalledTitles(new String[] { calledtitle });
   }      

   public void setCalledTitles(String[] calledtitles)
   {
      // An empty array gives an empty list, and prepareResponse then rejects every called title;
      // null instead accepts every title.
      if (calledtitles == null)
         _calledtitles = null;
      else
      {
         _calledtitles = new Vector();
         for (int i = 0; i < calledtitles.length; ++i)
            _calledtitles.addElement(calledtitles[i]);
      }
   }

   public void addCalledTitle(String calledtitle)
   {
      if (_calledtitles == null)
         _calledtitles  = new Vector();
      // Adding a title already present changes nothing, unlike setCalledTitles, which keeps
      // duplicates.
      if (_calledtitles.indexOf(calledtitle) == -1)
          _calledtitles.addElement(calledtitle);
   }   

   public boolean removeCalledTitle(String calledtitle)
   {
      // Returns false when no list exists, without creating one.
      return _calledtitles == null ? false : _calledtitles.removeElement(calledtitle);
   }      
   
   public void setCallingTitles(String[] callingtitles)
   {
      // Same rules as setCalledTitles: null accepts any calling title and an empty array rejects
      // all of them.
      if (callingtitles == null)
         _callingtitles = null;
      else
      {
         _callingtitles = new Vector();
         for (int i = 0; i < callingtitles.length; ++i)
            _callingtitles.addElement(callingtitles[i]);
      }
   }

   public void addCallingTitle(String callingtitle)
   {
      if (_callingtitles == null)
         _callingtitles  = new Vector();
      if (_callingtitles.indexOf(callingtitle) == -1)
          _callingtitles.addElement(callingtitle);
   }   

   public boolean removeCallingTitle(String callingtitle)
   {
      return _callingtitles == null ? false : _callingtitles.removeElement(callingtitle);
   }   

   public void setMaxOperationsInvoked(int max)
   {
      // 0 means no limit when negotiateAsyncOperations compares it with the requested value.
      _maxopinvoked = max;
   }

   public int getMaxOperationsInvoked()
   {
      return _maxopinvoked;
   }

   public void setMaxOperationsPerformed(int max)
   {
      _maxopperformed = max;
   }

   public int getMaxOperationsPerformed()
   {
      return _maxopperformed;
   }

   public void setMaxPduSize(int max)
   {
      // Copied into every Acknowledge this policy produces, including those negotiated by a
      // per-title sub-policy, whose own value is not used.
      _maxpdusize = max;
   }

   public int getMaxPduSize()
   {
      return _maxpdusize;
   }
   
   public int getScuRole(int abstractsyntaxid) throws IllegalValueException
   {
      // Returns -1 when no role selection was set for the syntax; an unknown id makes
      // UID.getUIDEntry raise the declared IllegalValueException.
      int roleidx = _asroles.indexOf(UID.getUIDEntry(abstractsyntaxid));
      return roleidx == -1 ? -1 : ((Integer)_scuroles.elementAt(roleidx)).intValue();
   }

   public int getScpRole(int abstractsyntaxid) throws IllegalValueException
   {
      int roleidx = _asroles.indexOf(UID.getUIDEntry(abstractsyntaxid));
      return roleidx == -1 ? -1 : ((Integer)_scproles.elementAt(roleidx)).intValue();
   }

   public int getAbstractSyntaxes()
   {
      return _abstractsyntaxes.size();
   }
   
   public UIDEntry getAbstractSyntax(int idx)
   {
      return (UIDEntry)_abstractsyntaxes.elementAt(idx);
   }
   
   /**
    * idx is a position in the abstract-syntax list, from 0 to getAbstractSyntaxes() - 1, not a UID
    * id.
    */
   public int getTransferSyntaxes(int idx)
   {
      return ((Vector)_transfersyntaxes.elementAt(idx)).size();
   }

   public UIDEntry getTransferSyntax(int idx, int tsidx)
   {
      return (UIDEntry)((Vector)_transfersyntaxes.elementAt(idx)).elementAt(tsidx);
   }
   
   public void addPresentationContext(int abstractsyntaxid, int[] transfersyntaxids)
      throws IllegalValueException
   {
      UIDEntry abstractsyntax = UID.getUIDEntry(abstractsyntaxid);
      // All ids are resolved before any list is touched, so an unknown id leaves the presentation
      // contexts unchanged.
      UIDEntry[] transfersyntax = new UIDEntry[transfersyntaxids.length];
      for (int i = 0; i < transfersyntaxids.length; ++i)
         transfersyntax[i] = UID.getUIDEntry(transfersyntaxids[i]);

      // A syntax already present keeps its position and gets the new transfer syntaxes appended,
      // duplicates included; list order is the acceptance preference.
      int absidx = _abstractsyntaxes.indexOf(abstractsyntax);
      Vector tslist;
      if (absidx == -1)
      {
         _abstractsyntaxes.addElement(abstractsyntax);
         _transfersyntaxes.addElement(tslist = new Vector());
      }
      else
         tslist = (Vector)_transfersyntaxes.elementAt(absidx);

      for (int i = 0; i < transfersyntax.length; ++i)
         tslist.addElement(transfersyntax[i]);
   }

   public void setScuScpRoleSelection(int abstractsyntaxid, int scurole, int scprole)
      throws IllegalValueException
   {
      UIDEntry abstractsyntax = UID.getUIDEntry(abstractsyntaxid);
      // _asroles, _scuroles and _scproles are kept at equal length, and one index names a syntax
      // and its two roles, so an existing entry is overwritten in place.
      int roleidx = _asroles.indexOf(abstractsyntax);
      if (roleidx != -1)
      {
         _scuroles.setElementAt(new Integer(scurole), roleidx);
         _scproles.setElementAt(new Integer(scprole), roleidx);
      }
      else
      {
         _asroles.addElement(abstractsyntax);
         _scuroles.addElement(new Integer(scurole));
         _scproles.addElement(new Integer(scprole));
      }
   }

   public void setPolicyForCallingTitle(String callingtitle, AdvancedAcceptancePolicy policy)
   {
      // Hashtable rejects null keys and values with a NullPointerException.
      _aetSpecificPolicy.put(callingtitle, policy);
   }
  
   public AdvancedAcceptancePolicy removePolicyForCallingTitle(String callingtitle)
   {
      return (AdvancedAcceptancePolicy)_aetSpecificPolicy.remove(callingtitle);
   }
   
   public void setIpCheckForCallingTitle(String callingtitle, InetAddress ipaddress)
   {
      // A request with this calling title is then accepted only from this exact address.
      _ipcheck.put(callingtitle, ipaddress);
   }
  
   public InetAddress removeIpCheckForCallingTitle(String callingtitle)
   {
      return (InetAddress)_ipcheck.remove(callingtitle);
   }
   public void removeIpChecks()
   {
      _ipcheck.clear();
   }   

   public Response prepareResponse(VerboseAssociation assoc, Request rq)
      throws IllegalValueException 
   {
      // The checks run in a fixed order and the first failure decides which Reject is returned.
      if (rq.isPrivateApplicationContext()) 
      {
         return APPLICATIONCONTEXTNAME_NOT_SUPPORTED;
      }
      
      if (_calledtitles != null && _calledtitles.indexOf(rq.getCalledTitle()) == -1) 
      {
         return CALLED_AETITLE_NOT_RECOGNIZED;
      }

      String callingTitle = rq.getCallingTitle();
      // Looked up before the title check, so a request whose calling title has a registered
      // address but comes from another host is rejected even when no title list exists.
      InetAddress ia = (InetAddress)_ipcheck.get(callingTitle);
      if (_callingtitles != null && _callingtitles.indexOf(callingTitle) == -1
         || ia != null && !ia.equals(assoc.socket().getInetAddress())) 
      {
         return CALLING_AETITLE_NOT_RECOGNIZED;
      }

      // A sub-policy only negotiates contexts and operation limits; the title, address and
      // PDU-size checks above always use this object.
      AdvancedAcceptancePolicy policy = 
         (AdvancedAcceptancePolicy)_aetSpecificPolicy.get(callingTitle);
      if (policy == null)
         policy = this;

      Acknowledge ack = new Acknowledge();
      ack.setCalledTitle(rq.getCalledTitle());
      ack.setCallingTitle(rq.getCallingTitle());
      ack.setMaxPduSize(_maxpdusize);

      int count = policy.negotiate(rq, ack);
      // A request with no acceptable context, including one that lists no contexts, is rejected
      // rather than acknowledged empty.
      return count > 0 ? (Response)ack : NO_REASON_GIVEN;
   }
   
// ---------------- Helper Methods -----------------------------   
   private int negotiate(Request rq, Acknowledge ack)
      throws IllegalValueException
   {
      int count = 0;
      // Each requested context adds one entry to the Acknowledge, accepted or refused, and count
      // holds the accepted ones.
      for (int i = 0, n = rq.getPresentationContexts(); i < n; i++)
      {
         if (negotiateTransferSyntax(rq, ack, i)) count++;
      }
      
      // Operation limits are negotiated only when at least one context was accepted.
      if (count == 0) return 0;
      
      negotiateAsyncOperations(rq, ack);
      return count;
   }
   
   private boolean negotiateTransferSyntax(Request rq, Acknowledge ack, int pcidx)
      throws IllegalValueException
   {
      // Check for fatal errors:       
      UIDEntry abstractsyntax = rq.getAbstractSyntax(pcidx);
      // Abstract syntaxes are matched with equals on the UIDEntry objects.
      int absidx = _abstractsyntaxes.indexOf(abstractsyntax);
      if (absidx  == -1)
      {
         // Unknown abstract syntax: send a result value
         // "abstract syntax not supported" (3) in
         // a Presentation Context Acceptance.
         ack.addPresentationContext(rq.getPresentationContextID(pcidx),
            3,
            8193);
         return false;
      }
                 
      int reqSCU = rq.getScuRole(abstractsyntax);
      int reqSCP = rq.getScpRole(abstractsyntax);
      // -1 means the request carries no role-selection item for this syntax, and default roles
      // apply without a role entry in the reply.
      if (reqSCU != -1)
      { // Check for SCU/SCP Role Selection Negotiation
         // Without a local entry only the SCU role is offered: SCU 1, SCP 0.
         int scuRole = 1, scpRole = 0;
         int roleIdx = _asroles.indexOf(abstractsyntax);
         if (roleIdx != -1) {    
            scuRole = ((Integer)_scuroles.elementAt(roleIdx)).intValue();
            scpRole = ((Integer)_scproles.elementAt(roleIdx)).intValue();          
         }
         // Roles are granted only when both sides allow them; with local SCU 1, SCP 1 and
         // requested SCU 0, SCP 1, the grant is SCU 0, SCP 1.
         int scuGranted = scuRole & reqSCU;
         int scpGranted = scpRole & reqSCP;
         if (scuGranted == 0 && scpGranted == 0)
         {
            // If both SCU/SCP role selection is not supported, send a
            // result value "abstract syntax not supported" (3) in
            // a Presentation Context Acceptance.
            ack.addPresentationContext(rq.getPresentationContextID(pcidx),
               3,
               8193);
            return false;
         }
         ack.setScuScpRoleSelection(abstractsyntax.getConstant(), scuGranted, scpGranted);
     }

      int count = rq.getTransferSyntaxes(pcidx);
      Vector transfersyntaxes = (Vector)_transfersyntaxes.elementAt(absidx);
      // The local list drives the outer loop, so its order decides; with local [A, B] and
      // requested [B, A], A is chosen.
      for (int i = 0, n = transfersyntaxes.size(); i < n; i++)
      {
         for (int j = 0; j < count; j++)
         {
            UIDEntry transfersyntax =
               (UIDEntry)transfersyntaxes.elementAt(i);
            if (transfersyntax.equals(rq.getTransferSyntax(pcidx, j)))
            {
               ack.addPresentationContext(rq.getPresentationContextID(pcidx),
                  0, transfersyntax.getConstant());
               return true;
            }
         }         
      }
      // No matching transfer syntax: "transfer syntaxes not supported" (4)
      ack.addPresentationContext(rq.getPresentationContextID(pcidx),
         4,
         8193);
      return false;
   }
   
   private void negotiateAsyncOperations(Request rq, Acknowledge ack)
   {
      int reqMaxOperationsInvoked = rq.getMaxOperationsInvoked();
      int reqMaxOperationsPerformed = rq.getMaxOperationsPerformed();
      // Same rule as the setter's comment: 0 on either side means no limit, otherwise the smaller
      // value is sent. For example, requested 4 with local 2 gives 2, and requested 2 with local 0
      // gives 2.
      ack.setMaxOperationsInvoked(
         reqMaxOperationsInvoked == 0 || _maxopinvoked != 0 &&
            _maxopinvoked < reqMaxOperationsInvoked ?
            _maxopinvoked : reqMaxOperationsInvoked);
      ack.setMaxOperationsPerformed(
         reqMaxOperationsPerformed == 0 || _maxopperformed != 0 &&
            _maxopperformed < reqMaxOperationsPerformed ?
            _maxopperformed : reqMaxOperationsPerformed);
   }   
   
// ---------------- Data Members -----------------------------
   private Vector _calledtitles = null;
   private Vector _callingtitles = null;
   /**
    * Keys are calling titles; values are the policies that negotiate contexts for that title.
    */
   private final Hashtable _aetSpecificPolicy = new Hashtable();
   private final Hashtable _ipcheck = new Hashtable();
   /**
    * Parallel to _transfersyntaxes: the element at index i there is the Vector of transfer
    * syntaxes for the abstract syntax at index i here.
    */
   private final Vector _abstractsyntaxes = new Vector();
   private final Vector _transfersyntaxes = new Vector();   
   private int _maxopinvoked = 1;
   private int _maxopperformed = 1;
   private int _maxpdusize = 0;
   private final Vector _asroles = new Vector();
   private final Vector _scuroles = new Vector();
   private final Vector _scproles = new Vector();
      
   /**
    * Shared static instances, returned as they are by every call and every policy object.
    */
   public static final Reject APPLICATIONCONTEXTNAME_NOT_SUPPORTED =
      new Reject(Reject.REJECTED_PERMANENT, Reject.DICOM_UL_SERVICE_USER,
                 Reject.USER_APPLICATIONCONTEXTNAME_NOT_SUPPORTED);
   public static final Reject CALLED_AETITLE_NOT_RECOGNIZED =
      new Reject(Reject.REJECTED_PERMANENT, Reject.DICOM_UL_SERVICE_USER,
                 Reject.USER_CALLED_AETITLE_NOT_RECOGNIZED);
   public static final Reject CALLING_AETITLE_NOT_RECOGNIZED =
      new Reject(Reject.REJECTED_PERMANENT, Reject.DICOM_UL_SERVICE_USER,
                 Reject.USER_CALLING_AETITLE_NOT_RECOGNIZED);
   public static final Reject NO_REASON_GIVEN =
      new Reject(Reject.REJECTED_PERMANENT, Reject.DICOM_UL_SERVICE_USER,
                 Reject.USER_NO_REASON_GIVEN);
}
