/*
 * Callback for reload- commands; any exception it throws makes the server reply "system error".
 */
package com.norvilix.mmc_server;

import com.norvilix.ualib.syslib.MML_Message;

public interface ReloadMMCEventListener {
	public void executeReload(MML_Message message) throws Exception;
}
