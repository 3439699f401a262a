package com.norvilix.cdr;

import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.ualib.thread.LinkedBlockingQueueFixed;
import com.norvilix.utms.uTMS_Util.DateUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * DailyCdrWriter is another CdrWriter that writes CDR records to a file whose
 * filename has prefix and suffix(e.g. date string).
 * 
 * Example:
 *   prefix:  cdr
 *   suffix:  '.'yyyyMMdd
 *   
 *   filename of a file that time is 20090101:  cdr.20090101
 *   filename of a file that time is 20091231:  cdr.20091231
 *   
 *          
 * In contrast with TextCdrWriter, the result file
 * contains all CDR record generated on a day.
 *   
 *            
 * DailyCdrWriter automatically creates a log file at the first time a record is written. 
 * If a directory into which the log File is created doesn't exist,
 * it is created.
 * 
 * DailyCdrWriter uses a single worker thread to write records.
 */
public class DailyCdrWriter implements CdrWriter {
	private Date createTimeStamp = new Date();
	private Writer currentWriter;
	private File currentFile;
	private CdrFileStorageInterface storage;
	private CdrWriteListener listener;
	/**
	 * A single thread writes records in submission order, so file switches never interleave with a
	 * write.
	 */
	private ExecutorService executor = new ThreadPoolExecutor(1, 1, 0L, 
			TimeUnit.MILLISECONDS, new LinkedBlockingQueueFixed());
	
	public DailyCdrWriter(CdrFileStorageInterface storage){
		this.storage = storage;
	}
	
	public void addListener(CdrWriteListener listener) {
		this.listener = listener;
	}
	
	public String getPath(){
		return storage.getPath();
	}
				
	/**
	 * write Call Detail Record. 
	 * 
	 */
	public boolean write(final String text) {
		// The record is written later on the worker thread. An IOException is only logged, and the
		// caller still gets true.
		executor.execute(new Runnable(){
			public void run() {
				try {
					Writer writer = getWriter();									
					writer.write(new StringBuilder(text.length() + 1)
						.append(text).append("\n").toString());
					writer.flush();
					
					if (listener != null){
						listener.newTextAppendedEvent(writer,text);
					}
				} catch (IOException e) {
					uaLog.major("Exception during write CDR to %s", getPath());
					uaLog.printStackTrace(e);
				}
			}
		});
		return true;
	} 
	
	public Writer getWriter() throws IOException{
		// The close event fires before the new file is created. The finally block closes the old
		// writer even if newFile throws.
		if (needNewFile()){
			try {
				if (listener != null){
					listener.fileCloseEvent(currentWriter);
				}
				currentFile = storage.newFile();
				createTimeStamp = new Date();
			} finally {
				if (currentWriter != null){
					currentWriter.close();
				}
			}	
			// Append mode lets a restart on the same day continue the existing daily file.
			currentWriter = new FileWriter(currentFile,true);
			
			if (listener != null){
				listener.fileCreatedEvent(currentWriter);
			}
		}
		return currentWriter;
	}
	
	private boolean needNewFile(){
		File file = currentFile;
		// On the first call currentFile is null, so a file is always opened regardless of the
		// construction timestamp.
		if (file == null) return true;
		
		long currentTime = System.currentTimeMillis();
		// Checked on every record with no interval. The first record after the day changes rolls
		// the file.
		if (DateUtil.getDay(createTimeStamp.getTime()) != DateUtil.getDay(currentTime)){
			return true;
		} 
		
		return false;
	}
	
}
