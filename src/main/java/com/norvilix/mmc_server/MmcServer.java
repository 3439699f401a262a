/*
 * Runs the command server for one named block: the constructor finds the block's message queue or
 * throws NotFoundException, initializes MMC shared state, loads the block's script module and
 * starts heartbeats when the shared-memory library is loaded. run starts the queue thread and then
 * loops forever, beating once a second. Each received message goes to executeMmcCommand, which
 * maps its msgId to a command name, hands reload- commands to the reload listener and calls a
 * camelCase script function for the rest, always answering with either a reply or an error
 * response.
 */
package com.norvilix.mmc_server;

import com.norvilix.javascript.JavaScriptModule;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.syslib.Environment;
import com.norvilix.ualib.syslib.HeartBeat;
import com.norvilix.ualib.syslib.MMC_Shm;
import com.norvilix.ualib.syslib.MML_Message;
import com.norvilix.ualib.syslib.MessageQueue;
import com.norvilix.ualib.syslib.MessageQueueListener;
import com.norvilix.ualib.syslib.MessageQueueThread;
import com.norvilix.ualib.syslib.SharedMemory;
import com.norvilix.ualib.syslib.uaLog;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.mozilla.javascript.ScriptableObject;

public class MmcServer implements MessageQueueListener,Runnable,ReloadMMCEventListener {

	MessageQueue mq;
	MessageQueueThread mq_handler;
	String blockName;
	JavaScriptModule mmcModule;
	HashMap<String,Object> globalObject;
	ReloadMMCEventListener reloadListener;
	public MmcServer(String blockName) throws FileNotFoundException, NotFoundException{
		this.blockName = blockName;
		uaLog.LOG_open(blockName);
		mq = MessageQueue.getMessageQueueFromSysConf(blockName);
		if(mq == null){
			throw new NotFoundException("no such block "+blockName);
		}
		if(mq != null){
			mq_handler = new MessageQueueThread(mq,this);
		}
		MMC_Shm.init();
		loadMMCScript();
		if(SharedMemory.shmLibraryLoaded()){
			HeartBeat.heartInit(blockName);
		}
	}
	public void addReloadEventListner(ReloadMMCEventListener listener){
		this.reloadListener = listener;
	}
	/**
	 * The map is created on first use; until then scripts receive null as their global object.
	 */
	public void setGlobalObject(String name,Object object){
		if(globalObject == null){
			globalObject = new HashMap<String,Object>();
		}
		globalObject.put(name, object);
	}
	public void loadMMCScript() throws NotFoundException{
		// Path is UASYS_HOME/<block name lower-cased>/mmc, e.g. block ABC loads .../abc/mmc; the
		// new module replaces the old one for all later messages.
		mmcModule = new JavaScriptModule(Environment.UASYS_HOME()+"/"+blockName.toLowerCase()+"/mmc");
	}
	@Override
	public void messageReceived(ByteBuffer buf) {
		// A registered listener takes reloads instead of this server; with none, this server's
		// executeReload reloads its own script.
		executeMmcCommand(reloadListener != null ? reloadListener : this,mmcModule,globalObject,buf);
	}

	/**
	 * Works only from its arguments, with no instance state, so any listener, module and global
	 * map can be passed in.
	 */
	public static void executeMmcCommand(ReloadMMCEventListener reloadListener,JavaScriptModule mmcModule,HashMap<String,Object> globalObject, ByteBuffer buf) {
		MML_Message message = new MML_Message(buf);
		try {
			
			// An msgId missing from MMC_TABLE is answered with "unknown command".
			if(MMC_Shm.MMC_getCmdIdFromMsgId(message.getMsgId()) < 0)
				throw new NotFoundException("unknown msgId "+message.getMsgId());
			String cmd_name = MMC_Shm.MMC_getCmdName(message.getMsgId());
			// Reload commands are answered right here with "reloading successful" or "system
			// error"; the script module is not called for them.
			if(cmd_name.startsWith("reload-") && reloadListener != null){
				try{
					reloadListener.executeReload(message);
					MML_Message response = message.getResponse(1, 0);
					response.setStr(0, "reloading successful");
					response.sendMessageToDestQ();					
				}catch(Exception e){
					uaLog.printStackTrace(e);
					MML_Message response = message.getErrorResponse(-1, "system error");
					response.sendMessageToDestQ();
					
				}
			}else{
				// dash-separated command name -> camelCase script function name
				String[] splits = cmd_name.split("-");
				StringBuilder str = new StringBuilder();
				for(String split:splits){
					if(str.length() != 0){
						str.append(split.substring(0,1).toUpperCase()).append(split.substring(1));
					}else{
						str.append(split);
					}
				}

				uaLog.info("mmc cmd = "+cmd_name+" function name = "+str.toString());
				Object ret = mmcModule.callFunction(str.toString(), globalObject, message);
				// A returned MML_Message is sent as the reply. A null or NOT_FOUND result gets an
				// error reply instead; a missing function throws NotFoundException ("unknown command").
				if(ret instanceof MML_Message){
					MML_Message response = (MML_Message)ret;
					response.send();
				}
				// A non-null result that is neither a message nor NOT_FOUND gets no reply at all.
				if(ret == null || ret.equals(ScriptableObject.NOT_FOUND)){
					MML_Message response = message.getErrorResponse(-1, "system error");
					response.send();
				}
			}
		} catch (NotFoundException e) {
			uaLog.printStackTrace(e);
			MML_Message response = message.getErrorResponse(-1, "unknown command");
			response.sendMessageToDestQ();
		} catch (Exception e) {
			uaLog.printStackTrace(e);
			MML_Message response = message.getErrorResponse(-1, "system error");
			response.sendMessageToDestQ();
		}
	}
	@Override
	public void run() {
		if(mq_handler != null){
			mq_handler.start();
			while(true){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					if(SharedMemory.shmLibraryLoaded()){
						HeartBeat.heartBeat();
					}					
				} catch (NotFoundException e) {
					uaLog.printStackTrace(e);
				}

			}
		}		
	}
	public static void main(String[] args) throws FileNotFoundException, NotFoundException {
		// The block name comes from the first argument; without it the process exits with status
		// 1.
		if(args.length == 0){
			uaLog.crt("MmcServer requires block name");
			System.exit(1);
		}
		MmcServer server = new MmcServer(args[0]);
		server.run();
	}
	@Override
	public void executeReload(MML_Message message) throws Exception {
		loadMMCScript();
	}

}
