/*
 * Like DR, plus class cn and hint h to rebuild a missing object.
 */
package com.norvilix.serialize;

import com.norvilix.runtimeobject.RecoveryHint;

import java.io.Serializable;

public class DRR implements Serializable {
	private static final long serialVersionUID = -4855411124074949669L;
	
		
	R c;
	String cn;
	RecoveryHint h;
	
	String t;
	long id;
}
