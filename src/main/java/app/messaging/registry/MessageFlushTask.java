/*
 * Deletes stored messages older than the moment the task runs, on a schedule interval held in a
 * static field that every instance shares.
 */
package app.messaging.registry;

import android.content.Context;

import app.logging.Logger;
import app.scheduler.ScheduledTask;
import app.scheduler.TaskStatus;
import app.scheduler.TaskType;

public class MessageFlushTask  extends ScheduledTask
{
	/**
	 * Static, so setFrequency on any instance changes the interval that all instances report; it
	 * stays -1 until something sets it.
	 */
	public static long frequency = -1;
	public Context context = null;
	
	public MessageFlushTask(Context context)
	{
		this.context = context;
	}
	
	public void setFrequency(long frequency)
	{
		MessageFlushTask.frequency = frequency;
	}
	
	@Override
	public String getName()
	{
		return "MessageFlushTask";
	}
	
	@Override
	public TaskStatus execute()
	{
		Logger.debug("MessageFlushTask", "Executing message flush task");
		
		// Without a context no message store can be built, so the run fails.
		if (context == null)
		{
			return TaskStatus.TaskFailed;
		}
		
		CspMessageStore msgStore = getMessageStore();
		// Current time is the cut-off for flushing old messages.
		String currenttime = String.valueOf(System.currentTimeMillis());
		msgStore.flushOldMessages(currenttime);
		
		return TaskStatus.TaskSucceeded;
	}
	
	@Override
	public long getFrequency() 
	{
		Logger.debug("MessageFlushTask", "MessageFlushTask::getFrequency()");
		return frequency;
	}
	
	@Override
	public TaskType getTaskType()
	{
		return TaskType.MESSAGE_FLUSH_TASK;
	}

	public CspMessageStore getMessageStore() {
		return new CspMessageStore(context);
	}
}
