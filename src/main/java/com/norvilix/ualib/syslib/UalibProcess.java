/*
 * Looks up process records by name from a PROCESS configuration section, and checks through shell
 * commands whether another copy of a process is running. The table is loaded once, on first use,
 * into a volatile static map that every lookup shares. keyBase, read during the same load, is
 * added to every queue key. isAliveOtherProcess runs whoami and then ps -ef, counting only lines
 * owned by the same user.
 */
package com.norvilix.ualib.syslib;

import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.utms.uTMS_Util.IntUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

public class UalibProcess
{
	/**
	 * Assigned only after it is fully built, so unsynchronized readers see either null or the
	 * complete table.
	 */
	private static volatile HashMap<String, String[]> processTbl = null;
	/**
	 * Monitor guarding the one-time load.
	 */
	private static Integer lock = new Integer(0);
	private static int keyBase = 0;
	
	private static void loadProcessTbl() throws FileNotFoundException, NotFoundException
	{
		synchronized(lock)
		{
			// Rechecked under the lock so that concurrent first callers load the table only once.
			if(processTbl == null)
			{
				HashMap<String, String[]> tbl = new HashMap<String, String[]>();
				
				ConfigReader reader = new ConfigReader(Environment.getSysConf());
				try {
				    reader.findSection("PROCESS");
	                String[] record;
	                while((record = reader.readRecord()) != null)
	                {
	                    // Records are keyed by their lowercased third field, and the getters
	                    // lowercase their argument, so lookups ignore case; a duplicate name keeps
	                    // the last record.
	                    tbl.put(record[2].toLowerCase(), record);
	                }
	                
	                // A NotFoundException here, after the PROCESS records were read, also moves to
	                // the fallback; records already in tbl stay and are joined by those from the
	                // process config.
	                Properties prop = reader.readSectionProperties("SHM_KEY");
	                String base = prop.getProperty("KEYBASE");
	                if (base != null) {
	                    keyBase = IntUtil.parseInt(base);
	                }
	                    
	            	uaLog.info("----------------");
				}
				catch(NotFoundException e)
				{                
	                // Fallback path: process records come from the process config file, and the
	                // key base from KEY in the system config's BASE_KEY section; keyBase is left
	                // unchanged if that section is absent.
	                reader = new ConfigReader(Environment.getProcConf());
    			    reader.findSection("PROCESS");
    			    String[] record;
    			    while((record = reader.readRecord()) != null) {
    			        tbl.put(record[2].toLowerCase(), record);
    			    }

    			    try
    			    {
    			        reader = new ConfigReader(Environment.getSysConf());
    			        Properties prop = reader.readSectionProperties("BASE_KEY");
    			        String base = prop.getProperty("KEY");
    			        if (base != null) {
    			            keyBase = IntUtil.parseInt(base);
    			        }
    			    }
    			    catch (NotFoundException ee)
    			    {
    			    }
				}
				processTbl = tbl;
			}
		}
	}
	
	public static int getProcessId(String name) throws FileNotFoundException, NotFoundException
	{
		if(processTbl == null) loadProcessTbl();
		if(processTbl == null) throw new NotFoundException("error to load process tbl");
		
		name = name.toLowerCase();
		
		String[] processRecord = processTbl.get(name);
		if(processRecord == null) throw new NotFoundException("process id not found for " + name);
		// Field 1 holds the process id and field 0 the sub id, both parsed as decimal.
		return Integer.parseInt(processRecord[1]);
	}

	public static int getProcessSubId(String name) throws FileNotFoundException, NotFoundException
	{
		if(processTbl == null) loadProcessTbl();
		if(processTbl == null) throw new NotFoundException("error to load process tbl");
		
		name = name.toLowerCase();
		
		String[] processRecord = processTbl.get(name);
		if(processRecord == null) throw new NotFoundException("process sub id not found for " + name);
		return Integer.parseInt(processRecord[0]);
	}
	
	public static int getProcessQueue(String name) throws NotFoundException, FileNotFoundException
	{
		if(processTbl == null) loadProcessTbl();
		if(processTbl == null) throw new NotFoundException("error to load process tbl");
		
		name = name.toLowerCase();
		
		String[] processRecord = processTbl.get(name);
		if(processRecord != null)
		{
			// Field 5 is parsed as hex after its first two characters are dropped: 0x1000 with
			// keyBase 16 gives 4112.
			int msgq_key = Integer.parseInt(processRecord[5].substring(2), 16);
			return msgq_key + keyBase;
		}
		else throw new NotFoundException("msg queue key not found for " + name);
	}
	
	private static void closeProcess(Process p)
	{
		// Closes the process's output and error streams before destroy, ignoring close failures.
		try { p.getOutputStream().close(); } catch (IOException e) { }
		try { p.getErrorStream().close(); } catch (IOException e) { }
		p.destroy();
	}
	
	public static boolean isAliveOtherProcess(String procName, String className) throws IOException
	{
		int classCount = 0, procCount = 0;
		boolean isAlive = false;

        InputStream in;
        InputStreamReader isr;
        BufferedReader br;
        String line, cmd;
        Runtime run = Runtime.getRuntime();
        Process p;
        
        cmd = new String("whoami");
        try {
            p = run.exec(cmd);
            in = p.getInputStream();
        } catch (IOException e1) {
            uaLog.crt("can't run exec");
            e1.printStackTrace();
            // Returns true when a command cannot be started, so a failed check reports a running
            // copy.
            return true;
        }
        isr = new InputStreamReader(in);
        br = new BufferedReader(isr);
        String whoami;
        try {
            whoami = br.readLine();
        } finally {
            closeProcess(p);
            in.close();
        }

		cmd = new String("ps -ef");
		try {
            p = run.exec(cmd);
            in = p.getInputStream();
        } catch (IOException e) {
            uaLog.crt("can't run exec");
            e.printStackTrace();
            return true;
        }
		isr = new InputStreamReader(in);
		br = new BufferedReader(isr);
		try {
		while ((line = br.readLine()) != null) {
			// Lines naming the binary under /HOME/bin count as process matches; any other line
			// counts only if it contains the class name and not grep.
			if (line.indexOf("/HOME/bin/" + procName) != -1) {
				// Only lines that start with the whoami output count.
				if (line.startsWith(whoami)) {
					procCount++;
					// The result becomes true at the second match in either counter; with at most
					// one match of each kind the method returns false.
					if (procCount == 2) {
						isAlive = true;
						break;
					}
				}
			} else {
				if (line.indexOf(className) != -1
						&& line.indexOf("grep") == -1) {
					if (line.startsWith(whoami)) {
						classCount++;
						if (classCount == 2) {
							isAlive = true;
							break;
						}
					}
				}
			}
		}
		} finally {
			closeProcess(p);
			in.close();
		}

		return isAlive;
	}
}
