/*
 * Callback that DBFailOverConnections.markConnectionProblem forwards to when a listener is set.
 */
package com.norvilix.dbif;

public interface DBConnectionProblemListener {
	void markConnectionProblem();
}
