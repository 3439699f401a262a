/*
 * Builds a Rhino NativeJavaMethod from reflected Method objects by wrapping each one in a
 * MemberBox.
 */
package org.mozilla.javascript;

import java.lang.reflect.Method;

public class GuraNativeMethod extends NativeJavaMethod {
	
	/**
	 * Static so it can run inside the super call; the boxes keep the input order, one per Method.
	 */
	static MemberBox[] getMembers(final Method[] methodarray) {
		final MemberBox[] members = new MemberBox[methodarray.length];
        for (int i=0; i != members.length; ++i) {
            members[i] = new MemberBox(methodarray[i]);
        }
		return members;
	}

	public GuraNativeMethod(Method[] methodarray) {
		super(getMembers(methodarray));
	}

	private static final long serialVersionUID = 7739693205337564247L;

}
