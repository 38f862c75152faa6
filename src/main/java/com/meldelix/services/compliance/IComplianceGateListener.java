package com.meldelix.services.compliance;

public interface IComplianceGateListener {
   /**
    * Invoked when a compliance gate response has been received.
    * 
    * @param payload Contains the response created by the compliance gate subsystem.
    */
   void onResponseReceived(final String payload);

   /**
    * Overload for results built natively, such as the failure codes -1 and -2.
    */
   void onResponseReceived(final ComplianceGateResult complianceGateResponse);
}
