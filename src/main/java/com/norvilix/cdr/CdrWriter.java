package com.norvilix.cdr;

/**
 * An instance of CdrWriter is used for write Cdr results to disk.
 */
	public interface CdrWriter {
		/**
		 * write Cdr to disk
		 * 
		 * @param text Cdr that You want to write
		 */
		boolean write(String text);
		
		/**
		 * add listener that is invoked "new text" events 
		 */
		void addListener(CdrWriteListener listener);
		
		/**
		 * May be null until the first record has created a file.
		 */
		String getPath();
		
	}
