/*
 * Single no-argument callback; LoadScheduler calls it once per scheduled transaction.
 */
package com.norvilix.ualib.util;

public interface LoadGenerator
{
	public void generateLoad();
}
