package app.scheduler;

/**
 * TaskType is types of task which need to be Executed by CSP.
 * 
 */
public enum TaskType
{
    /**
     * Each constant carries a fixed string used by toString and isNamed. Changing a string changes
     * which names match.
     */
    DA_UPLOAD_TASK("DAUploadTask"),
    /**
     * Instrumentation Task.
     */
    INSTRUMENTATION_TASK("InstrumentationTask"),

    /**
     * Instrumentation sync task.
     */
    INSTRUMENTATION_SYNC_TASK("InstrumentationSyncTask"),	
    /**
     *  Enrollment Task
     */
    ENROLLMENT_TASK("EnrollmentTask"),

    /**
     * Enrollment Data upload task.
     */
    ENROLLMENT_DATA_UPLOAD_TASK("EnrollmentDataUploadTask"),

    /**
     * Context data collection task for enrollment.
     */
    CONTEXT_ENROLLMENT_DATA_COLLECTION_TASK("ContextDataCollectionTask"),

    /**
     * Task for refreshing policy data.
     */
    POLICY_REFERSH_TASK("PolicyRefreshTask"),

    /**
     * Task for refreshing custom policy data.
     */
    CUSTOM_POLICY_REFERSH_TASK("CustomPolicyRefreshTask"),

    /**
     * Channel Task
     */
    CHANNEL_TASK("ChannelTask"),

    /**
     * Task for flushing messages
     */
    MESSAGE_FLUSH_TASK("MessageFlushTask"),
    /**
     * Task for sending message acknowledgements.
     */
    MESSAGE_ACK_TASK("MessageAckTask"),
    
    /**
     * Task for validating message channels
     */
    MESSAGE_CHANNEL_VALIDATOR_TASK("MessageChannelValidatorTask"),

    /**
     * Task for sending pending commands
     */
    PENDING_COMMANDS_TASK("PendingCommandsTask"),

    /**
     * This string has no "Task" suffix and is matched exactly as written.
     */
    GENERIC_CACHE_CALLBACK_TASK("GenericCacheCallBack");
    

    public String name;

    private TaskType(String name)
    {
        this.name = name;
    }

    /**
     * Checks whether the given string is this task's name.
     */
    public boolean isNamed(String name)
    {
        // A null name never matches. Otherwise the comparison is exact and case-sensitive.
        if(name == null)
        {
            return false;
        }
        return this.name.equals(name);
    }

    @Override
    public String toString()
    {
        return this.name;
    }
}
