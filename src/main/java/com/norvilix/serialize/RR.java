/*
 * Same pool keys as NSR, plus hint h to rebuild an object missing from the pool.
 */
package com.norvilix.serialize;

import com.norvilix.runtimeobject.RecoveryHint;

import java.io.Serializable;

public class RR implements Serializable {
	private static final long serialVersionUID = 7387852290840505814L;
		
	boolean s;
	boolean u;
	
	String cn;
	String n;
	long id;
	
	RecoveryHint h;
}
