package com.norvilix.cdr;

import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.ualib.thread.LinkedBlockingQueueFixed;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * TextCdrWriter is a CdrWriter that writes records into a file.
 * A file is moved away when it gets older or larger than the configured limits. 
 * Results of Each file are placed in ${home}/${file.service}/${file.subservice}/yyyy/mm/dd/ 
 *            
 * TextCdrWriter automatically creates a log file at the first time a record is written. 
 * If a directory into which the log File is created doesn't exist,
 * it is created.
 * 
 * TextCdrWriter uses a single worker thread to write records.
 */
public class TextCdrWriter implements CdrWriter {
	/**
	 * Defaults are 30 s age, 10 MiB size (10485760 bytes) and a 1 s check interval.
	 */
	private long maxFileTimeInterval = 30000l; 
	private long maxFileSize = 10*1024*1024;
	CdrFileStorageInterface storage;
	CdrWriteListener listener;
	Writer currentWriter;
	private File currentFile;
	private Date createTimeStamp;
	private long checkTimeStamp;
	private long checkInterval = 1000l;
	private ExecutorService service;
	
	public void setCheckInterval(long checkInterval) {
		this.checkInterval = checkInterval;
	}
	
	/**
	 * Create an instance of TextCdrWriter 
	 * with the following options.
 	 * @param storage : storage that creates and moves the CDR files
	 */
	public TextCdrWriter(CdrFileStorageInterface storage){
		this.storage = storage;
	}
	
	public String getPath(){
		return storage.getPath();
	}
	
	public void setMaxFileTimeInterval(long maxFileTimeInterval) {
		this.maxFileTimeInterval = maxFileTimeInterval;
	}
	
	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}
	
	
	/**
	 * write Call Detail Record. 
	 */
	public boolean write(final String text) {
		getService().execute(new Runnable(){
			public void run() {
				try {
					Writer writer = getWriter();
					writer.write( text );
					writer.write('\n');
					writer.flush();
					
					if (listener != null){
						listener.newTextAppendedEvent(writer, text);
					}
				} catch (IOException e) {
					uaLog.major("Exception during write CDR to %s", getPath());
					uaLog.printStackTrace(e);
				}
			}
		});
		return true;
	} 


	/**
	 * The worker thread is created lazily on the first write.
	 */
	synchronized ExecutorService getService(){
		if (service == null){
			service = new ThreadPoolExecutor(1,1,0,TimeUnit.MILLISECONDS,
					new LinkedBlockingQueueFixed());
		}	
		return service;
	}
	
	public Writer getWriter() throws IOException{
		if (needNewFile()){			
			try {
				if (listener != null){
					listener.fileCloseEvent(currentWriter);
				}
				// before newFile, move the old finished file away
				storage.rename(currentFile);
				
				currentFile = storage.newFile();
				
				createTimeStamp = new Date();
			} finally {
				if (currentWriter != null){
					currentWriter.close();
					currentWriter = null;
				}
			}			
			// The file was just created empty, so PrintWriter's truncation loses nothing.
			currentWriter = new PrintWriter(currentFile);
			
			if (listener!=null){
				listener.fileCreatedEvent(currentWriter);
			}
		}
		return currentWriter;
	}
	
	private boolean needNewFile(){
		File file = currentFile;
		if (file == null) return true;
		
		// the limits are only checked once per checkInterval
		if (System.currentTimeMillis() - checkTimeStamp >= checkInterval) {
			// update check timestamp
			checkTimeStamp = System.currentTimeMillis();
			
			// check file max time interval
			if (checkTimeStamp - createTimeStamp.getTime() > maxFileTimeInterval){
				return true;
			}
		
			// check file size
			if (file.length() > maxFileSize){
				return true;
			}
		}

		return false;
	}

	@Override
	public void addListener(CdrWriteListener listener) {
		this.listener = listener;
	}

}
