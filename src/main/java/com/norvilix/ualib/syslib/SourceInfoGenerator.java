/*
 * Supplies a source information string on request from any implementation.
 */
package com.norvilix.ualib.syslib;

public interface SourceInfoGenerator
{
	public String getSourceInfo();
}
