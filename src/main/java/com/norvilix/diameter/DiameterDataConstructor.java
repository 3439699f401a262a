/*
 * Single-method supplier of DiameterData objects through newDiameterData.
 */
package com.norvilix.diameter;

interface DiameterDataConstructor {
	DiameterData newDiameterData();
}
