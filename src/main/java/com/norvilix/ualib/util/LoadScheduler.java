package com.norvilix.ualib.util;

import com.norvilix.ualib.syslib.uaLog;

public class LoadScheduler implements Runnable
{
	LoadGenerator	generator;
	int				targetTps;
	volatile boolean	stopFlag = false;
	
	int				remainsTransaction;
	
	final int		timeSlice = 50;		// ms
	long			remainsResetTime;
	
	int				transactionPerTimeSlice;
	
	int numLoadInOneSeconds;
	
	public LoadScheduler(LoadGenerator generator, int targetTps)
	{
		this.generator = generator;
		this.targetTps = targetTps;
		// With targetTps 100 each slice runs ceil(100/17) = 6 transactions. Below 17 tps each
		// slice runs one transaction until the second's budget is spent.
		int numTimeSlice = 17;
		if (numTimeSlice < 0)
			numTimeSlice = 1;
		this.transactionPerTimeSlice = (targetTps + numTimeSlice - 1) / numTimeSlice;
		if (this.transactionPerTimeSlice == 0)
			this.transactionPerTimeSlice = targetTps;
	}
	
	public void stopLoad()
	{
		stopFlag = true;
	}
	
	@Override
	public void run()
	{
		
		long currentTime;

		remainsTransaction = targetTps;
		remainsResetTime = System.currentTimeMillis();
		
		while (!stopFlag)
		{
			currentTime = System.currentTimeMillis();
			
			// 초가 바뀌면 남은 transaction 수와 카운터를 초기화한다
			if (remainsResetTime / 1000 != currentTime / 1000)
			{
				uaLog.info("tps = %s", numLoadInOneSeconds);
				remainsResetTime = currentTime;
				remainsTransaction = targetTps;
				numLoadInOneSeconds = 0;
			}
			
			// Once remainsTransaction reaches 0, the rest of the second only sleeps.
			for (int i=0;i<transactionPerTimeSlice;i++)
			{
				if (remainsTransaction > 0)
				{
					remainsTransaction--;
					numLoadInOneSeconds++;
					generator.generateLoad();
				}
			}
			
			// time slice의 남은 시간 동안 대기한다
			long endTime = System.currentTimeMillis();
			// Sleeps only for what is left of the 50 ms slice; a slice that took longer starts the
			// next one at once.
			if (currentTime + timeSlice > endTime)
			{
				try {
					Thread.sleep(currentTime + timeSlice - endTime);
				} catch (InterruptedException e) {
					uaLog.printStackTrace(e);
				}
			}
		}
	}
}
