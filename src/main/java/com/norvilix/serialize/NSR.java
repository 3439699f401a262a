/*
 * Pool lookup keys for a runtime object that has no recovery hint.
 */
package com.norvilix.serialize;

import java.io.Serializable;

public class NSR implements Serializable {
	private static final long serialVersionUID = 4914111256928328472L;
	
	boolean s;
	boolean u;
	
	String cn;
	String n;
	long id;
}
