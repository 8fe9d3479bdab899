package app.messaging.registry;

import android.content.Context;

import app.logging.Logger;
import app.scheduler.ScheduledTask;
import app.scheduler.TaskStatus;
import app.scheduler.TaskType;

import java.util.List;

/**
 * Resends acknowledgements for messages the store still lists as unacked.
 */
public class MessageAckTask  extends ScheduledTask 
{
	public Context context;
	/**
	 * Static, so setFrequency on any instance changes it for all of them. It is reset to -1 after
	 * a fully successful run.
	 */
	public static long frequency = -1;
	
	public MessageAckTask(Context context)
	{
		this.context = context;
	}
	
	public void setFrequency(long frequency)
	{
		MessageAckTask.frequency = frequency;
	}
	
	@Override
	public String getName()
	{
		return "MessageAckTask";
	}
	
	@Override
	public TaskStatus execute()
	{
		Logger.debug("MessageAckTask", "MessageAckTask::Execute()");
		// Clears any manual delay so getFrequency falls back to frequency after this run.
		setDelaySeconds(-1);

		boolean result = true;
		CspMessageStore msgStore = getMessageStore();
		List<String> unackedMessages = msgStore.getUnackedMessages();
		//Pickup the unacked messages from the locally maintained acked list and
		// repush the same to the server for updates.
		for (String msgId : unackedMessages) {
			//Resend the ack to the partner Service.
			boolean ack = MsgUtils.ackMessage(context, msgId, MessageStatus.Acknowledged.toString(), null);
			// A failed ack does not stop the loop; the remaining messages are still tried.
			if(ack){
				msgStore.updateAckStatus(msgId,true);
			}
			else {
				// Set result to false so the ack is retried.
				result = false;
			}
		}	
		
		if(result)
		{
			// A run with no unacked messages also counts as success.
			frequency = -1;
			return TaskStatus.TaskSucceeded;
		}
		else
		{
			Logger.error("MessageAckTask", "execute(): msgStore:updateAckStatus() failed");
			// After a failure, the task is retried at the configured ack frequency.
			frequency = MsgUtils.getAckFrequency(context);
			return TaskStatus.TaskFailed;
		}
	}
	
	@Override
	public long getFrequency() 
	{
		Logger.debug("MessageAckTask", "MessageAckTask::GetFrequency()");
		long manualFrequency = getDelaySeconds();
		
		// A manual delay, including 0, overrides the static frequency.
		if(manualFrequency >= 0)
		{
			Logger.debug("MessageAckTask", "Returning manually set frequency as : " 
					+ manualFrequency);
			return manualFrequency;
		}
		else
		{
			return frequency;
		}
	}
	
	@Override
	public TaskType getTaskType()
	{
		return TaskType.MESSAGE_ACK_TASK;
	}

	public CspMessageStore getMessageStore() {
		return new CspMessageStore(context);
	}
}
