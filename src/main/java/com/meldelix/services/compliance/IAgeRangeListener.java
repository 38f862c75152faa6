package com.meldelix.services.compliance;

/**
 * Callback for the age range flow. It receives the action the player completed.
 */
public interface IAgeRangeListener {
   /**
    * Invoked when a compliance gate response has been received.
    * 
    * @param action this is the action for player completing Age Range
    */
   void onResponseReceived(final String action);
}
