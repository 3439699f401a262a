/*
 * Publicly exposes Rhino internals: the current script source position, and whether a function is
 * an interpreted one.
 */
package org.mozilla.javascript;

public class GuraContext {
	public static String getSourcePositionFromStack(int[] lineno) {
		// Rhino writes the line number into lineno[0] and returns the source name.
		return Context.getSourcePositionFromStack(lineno);
	}
	
	public static boolean isInterpretedFunction(Function f) {
		if (f instanceof InterpretedFunction){
            return true;
        } else {
        	return false;
        }
	}
}
