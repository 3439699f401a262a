/*
 * Marker type shared by the string and number factor wrappers.
 */
package com.norvilix.javascript;

public interface jsMatchedRuleFactor {

}
