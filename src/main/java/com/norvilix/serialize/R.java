package com.norvilix.serialize;

import java.io.Serializable;

public class R implements Serializable {
	private static final long serialVersionUID = 3564722739153693849L;
	
	boolean s;
	boolean u;
	
	String cn;
	String n;
	long id;
}
