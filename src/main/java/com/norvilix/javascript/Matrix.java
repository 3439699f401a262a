package com.norvilix.javascript;

import org.mozilla.javascript.ScriptableObject;

/**
 * The script class "Matrix", defined in every global object by ScriptFramework.newGlobalObject.
 */
public class Matrix extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	public Matrix() {
	}

	@Override
	public String getClassName() {
		return "Matrix";
	}
}
