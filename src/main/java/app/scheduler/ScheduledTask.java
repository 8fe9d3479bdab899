package app.scheduler;

import app.core.BasePolicyClient;
import app.error2.ErrorInfo;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Any task that needs to be performed as per a frequency needs to extend this
 * class.
 */

public abstract class ScheduledTask extends BasePolicyClient {
	public int executionCount = 0;
	public int pendingRetries = 0;
	public TaskType taskType;
	/**
	 * Stays -1 until a retry path sets a delay.
	 */
	public long delaySeconds = -1;
	public long lastExecutionTime = 0;
	public ErrorInfo errorInfo;
	/**
	 * A single lock is shared by all tasks and guards only writes to delaySeconds. getDelaySeconds
	 * reads the field without taking it.
	 */
	public static ReentrantLock updateLock = new ReentrantLock(true);

	public ScheduledTask() {
		setOperation("scheduletask = ");
		setModule("scheduler");
	}

	public ErrorInfo getErrorInfo() {
		return errorInfo;
	}

	public void setExecutionCount(int executionCount) {
		this.executionCount = executionCount;
	}

	public void setLastExecutionTime(long lastExecutionTime) {
		this.lastExecutionTime = lastExecutionTime;
	}

	public void setErrorInfo(ErrorInfo errorInfo) {
		this.errorInfo = errorInfo;
	}

	public void setDelaySeconds(long delaySeconds) {
		try {
			updateLock.lock();
			this.delaySeconds = delaySeconds;
		} finally {
			updateLock.unlock();
		}
	}

	/** Abstract method to get the name of a task. */
	public abstract String getName();

	/** Abstract method to execute a task. */
	public abstract TaskStatus execute();

	/**
	 * Abstract method to get the frequency for a task.
	 * 
	 * @return frequency in seconds for the task
	 */
	public abstract long getFrequency();

	public long getLastExecutionTime() {
		return lastExecutionTime;
	}

	public int getExecutionCount() {
		return executionCount;
	}

	public long getDelaySeconds() {
		return delaySeconds;
	}

	public TaskType getTaskType() {
		return taskType;
	}

	/**
	 * A non-retryable task always reports 1 and leaves the counter unchanged.
	 */
	public int incrementPendingRetries() {
		if (isRetryable()) {
			return ++pendingRetries;
		}
		return 1;
	}

	/**
	 * The counter never goes below 0. A non-retryable task always returns 0, so removeTask drops
	 * it on the first request.
	 */
	public int decrementPendingRetries() {
		if (isRetryable() && pendingRetries > 0) {
			return --pendingRetries;
		}
		return 0;
	}

	public boolean isReschedulable() {
		return true;
	}

	public boolean isRetryable() {
		return true;
	}
}
