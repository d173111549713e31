package com.dordarex.dicom.framework;

/**
 * A single final response with the given status and no data set.
 */
public class SingleResponse implements IMultiResponse
{
   /**
    * Status 0, and no data set, for a request that matches nothing.
    */
   public static final SingleResponse NO_MATCH = new SingleResponse(0);

   public SingleResponse(int status)
   {
      _status = status;
   }

   /**
    * Returns the same status on every call, so it is the only and final response. rsp is never
    * filled in.
    */
   public int nextResponse(DimseExchange assoc, DicomMessage rsp)
   {
      return _status;
   }

   public void cancel()
   {
   }

   // ---------------- Data Members -----------------------------
   private final int _status;
}
