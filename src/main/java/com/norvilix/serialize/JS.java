/*
 * Holds a module-level script function name sn, read back from the scope by that name.
 */
package com.norvilix.serialize;

import java.io.Serializable;

public class JS implements Serializable {
	private static final long serialVersionUID = 8593939359877304452L;
	
	String sn;
	String mn;
}
