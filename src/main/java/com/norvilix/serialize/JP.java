/*
 * Holds a constructor name pn, read back as that class prototype from the scope.
 */
package com.norvilix.serialize;

import java.io.Serializable;

public class JP implements Serializable {
	private static final long serialVersionUID = 9012795357896487690L;
	
	String pn;
	String mn;
}
