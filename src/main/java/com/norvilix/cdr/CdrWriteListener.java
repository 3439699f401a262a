/*
 * Callbacks for a CDR writer's file creation, appended records and closing.
 */
package com.norvilix.cdr;

import java.io.Writer;

public interface CdrWriteListener {
	public void fileCreatedEvent(Writer writer);
	public void newTextAppendedEvent(Writer writer, String text);
	public void fileCloseEvent(Writer writer);
}
