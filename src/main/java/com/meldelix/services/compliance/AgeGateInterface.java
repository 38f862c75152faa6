/*
 * Receives each JSON string the Unity adapter sends back to its host.
 */
package com.meldelix.services.compliance;

interface AgeGateInterface {
	void SendData(String response);
}
