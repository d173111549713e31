package com.dordarex.dicom.framework;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.network.Acknowledge;
import com.garberex.dicom.network.Request;
import com.garberex.dicom.network.Response;
import com.garberex.dicom.network.ResponsePolicy;

/**
 * Accepts the given abstract syntaxes in implicit VR little endian from the
 * given calling titles (null: any) to the given called title (null: any),
 * with the given max PDU size and operation windows.
 */
public class SimpleAcceptancePolicy implements IAcceptancePolicy
{
   public SimpleAcceptancePolicy(String calledTitle, String[] callingTitles,
      int[] asids, int maxPduSize, int maxOperationsInvoked,
      int maxOperationsPerformed)
   {
      _calledTitle = calledTitle;
      _callingTitles = callingTitles;
      _asids = asids;
      _maxPduSize = maxPduSize;
      _maxOperationsInvoked = maxOperationsInvoked;
      _maxOperationsPerformed = maxOperationsPerformed;
   }

   public Response prepareResponse(VerboseAssociation assoc, Request rq)
      throws IllegalValueException
   {
      // ResponsePolicy checks titles and abstract syntaxes; a rejection is returned unchanged.
      Response rsp = ResponsePolicy.prepareResponse(rq, _calledTitle,
         _callingTitles, _asids, 8193, true);
      if (!(rsp instanceof Acknowledge))
         return rsp;

      Acknowledge ack = (Acknowledge)rsp;
      // Set after ResponsePolicy, so this value is the one in the Acknowledge.
      ack.setMaxPduSize(_maxPduSize);
      // 0 means no limit: the smaller nonzero value wins, as in Acceptor
      int maxInvoke = rq.getMaxOperationsInvoked();
      int maxPerform = rq.getMaxOperationsPerformed();
      // Requested 10 with ours 4 gives 4. Requested 0 with ours 4 gives 4. Requested 10 with ours
      // 0 gives 10. Only both 0 gives 0, which means no limit.
      ack.setMaxOperationsInvoked(maxInvoke == 0 || _maxOperationsInvoked != 0
         && _maxOperationsInvoked < maxInvoke ? _maxOperationsInvoked : maxInvoke);
      ack.setMaxOperationsPerformed(maxPerform == 0 || _maxOperationsPerformed != 0
         && _maxOperationsPerformed < maxPerform ? _maxOperationsPerformed : maxPerform);
      return ack;
   }

   // ---------------- Data Members -----------------------------
   private final String _calledTitle;
   private final String[] _callingTitles;
   private final int[] _asids;
   private final int _maxPduSize;
   private final int _maxOperationsInvoked;
   private final int _maxOperationsPerformed;
}
