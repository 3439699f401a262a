/*
 * Stream record for a dependent object, found in container c by t and id.
 */
package com.norvilix.serialize;

import java.io.Serializable;

public class DR	implements Serializable {
	private static final long serialVersionUID = 612730425984755609L;
	R c;
	
	String t;
	long id;
}
