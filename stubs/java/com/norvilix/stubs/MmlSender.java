package com.norvilix.stubs;

import com.norvilix.ualib.syslib.Environment;
import com.norvilix.ualib.syslib.IXPC_Message;
import com.norvilix.ualib.syslib.MML_Message;
import com.norvilix.ualib.syslib.MessageQueue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for the operator's MML console, which is not part of this project. Builds an MML_Message
 * for a command of $UASYS_HOME/data/mmc_table.txt (the table stubs/mmc_platform.c loads into
 * MMC_TABLE), sends it to the block's queue, waits on its own queue (sys.conf [PROCESS] MMLSEND)
 * for the reply and prints it.
 *
 *   MmlSender BLOCK COMMAND [PARAMETER=VALUE ...]
 *
 * A value that is an enum label of the parameter goes as its int, a number as an int, anything
 * else as a string.
 */
public class MmlSender {

	/** Builds the request for a command of the table, parameters at their table index. */
	public static MML_Message build(String command, String... nameValues) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(Environment.dataDir() + "/mmc_table.txt"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] cols = line.replaceAll("#.*", "").trim().split("\\s+");
				if (cols.length < 2 || !cols[1].equals(command)) continue;
				MML_Message msg = new MML_Message(1, 0);
				msg.getHeader().setMsgId(Integer.parseInt(cols[0]));
				for (String nameValue : nameValues) {
					String name = nameValue.substring(0, nameValue.indexOf('='));
					String value = nameValue.substring(name.length() + 1);
					int idx = 2;
					while (idx < cols.length && !cols[idx].split(":")[0].equals(name)) idx++;
					if (idx == cols.length) throw new IllegalArgumentException("no parameter " + name + " in " + command);
					List<String> labels = cols[idx].contains(":") ? Arrays.asList(cols[idx].split(":")[1].split(",")) : Arrays.<String>asList();
					if (labels.contains(value)) msg.setInt(idx - 2, labels.indexOf(value));
					else if (value.matches("-?\\d+")) msg.setInt(idx - 2, Integer.parseInt(value));
					else msg.setStr(idx - 2, value);
				}
				return msg;
			}
			throw new IllegalArgumentException("no command " + command + " in mmc_table.txt");
		} finally {
			in.close();
		}
	}

	/** Sends the request to the block's queue and returns the reply, or null after timeoutMs. */
	public static MML_Message call(String block, MML_Message request, long timeoutMs) throws Exception {
		final MessageQueue own = MessageQueue.getMessageQueueFromSysConf("MMLSEND");
		MessageQueue dst = MessageQueue.getMessageQueueFromSysConf(block);
		IXPC_Message header = request.getHeader();
		header.setSrcQid(own.getMsg_qid());
		header.setDstQid(dst.getMsg_qid());
		request.send();

		final ByteBuffer buf = ByteBuffer.allocate(30000);
		Thread reader = new Thread() {
			public void run() {
				own.readMessage(buf);
			}
		};
		reader.setDaemon(true);
		reader.start();
		reader.join(timeoutMs);
		if (reader.isAlive()) return null;
		buf.order(ByteOrder.nativeOrder());
		return new MML_Message(buf);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: MmlSender BLOCK COMMAND [PARAMETER=VALUE ...]");
			System.exit(1);
		}
		MML_Message reply = call(args[0], build(args[1], Arrays.copyOfRange(args, 2, args.length)), 10000);
		if (reply == null) {
			System.out.println("no reply in 10 s");
			System.exit(1);
		}
		System.out.println("result = " + reply.getHeader().getResult());
		for (int i = 0; i < reply.getNPara(); i++) {
			System.out.println(reply.getObject(i));
		}
		System.exit(0);
	}
}
