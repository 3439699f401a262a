/*
 * Two schemes; DiameterDictionary starts with ROUGHLY.
 */
package com.norvilix.diameter;

public enum DiameterEncodingScheme {
	STRICTLY,
	ROUGHLY;
}
