package app.scheduler;

/**
 * Enum for task status
 * 
 */
public enum TaskStatus
{
    /**
     * Task succeeded
     */
    TaskSucceeded,
    /**
     * Network error
     */
    NetworkError,
    /**
     * Task Cancelled
     */
    TaskCancelled,
    /**
     * Database error in task
     */
    TaskDBError,
    /**
     * Task failed
     */
    TaskFailed,
    /**
     * Task remove
     */
    TaskRemove

};
