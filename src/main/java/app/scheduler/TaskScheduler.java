package app.scheduler;

import app.core.BasePolicyClient;
import app.data.CspSetup;
import app.data.DataUtils;
import app.data.DeviceUtils2;
import app.telemetry.NetworkUtils;
import app.data.RandomUtils;
import app.error2.LogCode;
import app.logging.Analytics;
import app.logging.Logger;
import app.constants.CacheMode;
import app.constants.PolicyType;
import app.policy.CspPolicyClient;
import app.policy.PolicyResponse;
import app.policy.PolicySettings;
import app.policy.PolicyUtils;
import d.d.a.a.a.task.scheduler.Scheduler;
import d.d.a.a.a.task.scheduler.SchedulerManager;
import app.servicediscovery.CspServiceInfo;
import app.servicediscovery.ServiceDiscoveryClient;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * It is responsible for calculating next execution time of all the tasks
 * scheduled and schedules a run for this time. Once that time is reached it
 * executes the task which is schedule to run at the respective time.
 */
public class TaskScheduler extends BasePolicyClient {
	public static final String TAG = TaskScheduler.class.getSimpleName();
	public static ExecutorService executor;
	public static ExponentialRetry retryHandler;
	public static HashMap<String, TaskType> serviceTaskMap;
	public static HashMap<TaskType, Boolean> taskRandomized;
	public static HashMap<TaskType, Long> randomizedTimes;
	public Context context;
	public int randomizationOffset;
	public String randomizationRange;
	public String defaultRandomizationStart = "0";
	public String defaultRandomizationEnd = "4";
	public boolean randomizationNotify = false;
	//to hold the policy data to be used in case of scheduling using job scheduler
	public HashMap<String, String> policyConfig = null;

	/**
	 * This lock is static, so executeNextTask runs one pass at a time for the whole process.
	 */
	public static final ReentrantLock executeLock = new ReentrantLock(true);
	public ReentrantLock taskListLock = new ReentrantLock(true);
	/**
	 * Volatile is required for the double-checked creation in getInstance.
	 */
	public static volatile TaskScheduler instance = null;
	public static ScheduledTask nextTask = null;
	public static List<ScheduledTask> tasks = null;
	public static HashMap<String, Long> lastRunTimes = null;
	public static boolean networkAvailable = true;

	public TaskScheduler(Context context) {
		this.context = context;
		this.setOperation("scheduleapi = ");
		this.setModule("scheduler");
	}

	/**
	 * Allows access to the singleton instance
	 * 
	 * @param context
	 *            : context
	 * @return : Instance of task scheduler
	 */
	public static TaskScheduler getInstance(Context context) {
		Logger.info(TAG, "Get instance of CspTaskScheduler");
		if (instance == null) {
			Logger.info(TAG, "Instance is null. Trying to get new instance of CspTaskScheduler");

			synchronized (TaskScheduler.class) {
				Logger.info(TAG, "Inside synchronization block");
				if (instance == null) {
					Logger.info(TAG, "Inside synchronization block instance is null");
					instance = new TaskScheduler(context);
					// The shared static collections are created only together with the first
					// instance. The context passed on later calls is ignored.
					tasks = Collections.synchronizedList(new ArrayList<ScheduledTask>());
					lastRunTimes = new HashMap<>();
					// With one worker thread, async executions run one after another in the order
					// they were submitted.
					executor = Executors.newFixedThreadPool(1);
					retryHandler = new ExponentialRetry(context);
					serviceTaskMap = new HashMap<>();
					taskRandomized = new HashMap<>();
					randomizedTimes = new HashMap<>();
					Logger.info(TAG, "Done with everything");
				}
			}
		}
		return instance;
	}

	/**
	 * Finds a given task in the list of schedule tasks
	 * 
	 * @param t
	 *            : task type
	 * @return : Found task
	 */
	public ScheduledTask findTask(TaskType t) {
		taskListLock.lock();
		try {
			for (int i = 0; i < tasks.size(); i++) {
				if (t.isNamed(tasks.get(i).getTaskType().toString())) {
					return tasks.get(i);
				}
			}
		} finally {
			taskListLock.unlock();
		}
		return null;
	}

	/**
	 * 1. Network availability check <br/>
	 * 2. Compute next delay for each task<br/>
	 * 3. Execute next task<br/>
	 * 4. If next task's not null and delay is greater than 0 then schedule a
	 * task
	 * 
	 * @param context
	 *            : context
	 */
	public void executeNextTask(Context context) {
		executeLock.lock();
		try {
			if (NetworkUtils.isNetworkAvailable(context)) {
				networkAvailable = true;
				long dly = computeNextDelay();
				Logger.info(TAG, "Next task to run after " + dly + " seconds.");
				// A delay of 0 means the chosen task is due now. Due tasks keep running, with a
				// fresh computation after each, until one has to wait.
				while (nextTask != null && dly == 0) {
					executeTask(context, nextTask);
					// If the network is lost, the loop ends without scheduling a wake-up. The next
					// notify starts over.
					if (!networkAvailable) {
						// if there is no network then break out of loop
						return;
					}
					nextTask = null;
					dly = computeNextDelay();
				}
				if (nextTask != null && dly > 0) {
					// A wake-up is scheduled only for a positive delay. With no eligible task,
					// nothing is scheduled.
					this.createTaskStore().schedule(context, dly);
				}
			} else {
				Logger.error(TAG, "ExecuteNextTask() fails, network not available");
				networkAvailable = false;
				return;
			}
		} finally {
			executeLock.unlock();
		}
	}

	/**
	 * Execute a task
	 * 
	 * @param context
	 *            : context
	 * @param t
	 *            : task to be executed
	 */
	public void executeTask(Context context, ScheduledTask t) {
		if (t == null) {
			return;
		}

		Logger.info(TAG, "Launching task " + t.getName());
		TaskStatus status = t.execute();
		// The count goes up even when the task asks to be removed.
		t.setExecutionCount(t.getExecutionCount() + 1);
		if (status == TaskStatus.TaskRemove) {
			// task needs to be removed from scheduling
			removeTask(t.getTaskType());
			return;
		}

		// stop here if the network was lost during the execution
		if (!NetworkUtils.isNetworkAvailable(context)) {
			networkAvailable = false;
			Logger.error(TAG, "network not available, will not execute task" + t.getName());
			return;
		}

		// We update the last executed time only for these statuses
		if (status == TaskStatus.TaskSucceeded || status == TaskStatus.TaskFailed || status == TaskStatus.TaskDBError
				|| status == TaskStatus.NetworkError) {
			long cur_time = DeviceUtils2.getCurrentTimeSeconds();

			String taskName = t.getName();
			// persist the last execution time of the task
			TaskStore store = new TaskStore(context);
			store.storeTask(taskName, cur_time);
			lastRunTimes.put(taskName, cur_time);
		}

		if (status == TaskStatus.TaskSucceeded) {
			// reset retry count
			retryHandler.resetRetryCount(t);
			Logger.info(TAG, "executed task " + t.getName() + " successfully");
		}

		// every failure status requires exponential retry
		if (status == TaskStatus.TaskFailed || status == TaskStatus.NetworkError
				|| status == TaskStatus.TaskDBError) {
			Logger.info(TAG, "execution of task " + t.getName() + " failed");
			// attempting exponential retry
			boolean retryHandled = retryHandler.goForExponentialRetry(t.getErrorInfo(), t);
			if (!retryHandled) {
				// Fallback when the exponential retry does not apply: the delay comes from the
				// policy expiry instead of the interval list.
				long retryDelay = PolicyUtils.getExpiry(context, "YOUR_CSP_APP_ID", this) / 1000;
				Logger.info(TAG, String.format("Delaying the execution of the task by %d seconds", retryDelay));
				t.setDelaySeconds(retryDelay);
			}
		}
	}

	/**
	 * Add a task to the scheduler. Add it in the list of task for CspTaskScheduler
	 * 
	 * @param t
	 *            : task to be added
	 */
	public void addTask(ScheduledTask t) {

		if (t == null) {
			return;
		}

		Logger.info(TAG, "Adding task name :" + t.getName());

		taskListLock.lock();
		try {

			Logger.info(TAG, "Adding task after lock:" + t);
			if (tasks != null) {
				// See if we already have an existing task with same ID.
				boolean found = false;
				for (int i = 0; i < tasks.size(); i++) {
					// Tasks are matched by type name. A duplicate is not stored. Instead, the
					// existing task's pending retries go up, and removeTask needs as many calls to
					// drop it.
					if (t.getTaskType().isNamed(tasks.get(i).getTaskType().toString())) {
						tasks.get(i).incrementPendingRetries();
						found = true;
						break;
					}
				}
				if (!found) {
					this.tasks.add(t);
					Logger.info(TAG, t + " added.");
				}
			}
		} finally {
			taskListLock.unlock();
		}

		Logger.info(TAG, "Add task is completed :" + t);
	}

	/**
	 * To Map a service to a task
	 * 
	 * @param appId
	 *            : name of the service
	 * @param service
	 *            : task for that service
	 */
	public void mapServiceToTask(String appId, TaskType service) {
		// The first mapping for a name wins here. registerServiceTasks uses put and overwrites
		// existing entries.
		if (serviceTaskMap != null && !serviceTaskMap.containsKey(appId)) {
			serviceTaskMap.put(appId, service);
		}
	}

	/**
	 * To execute task asynchronously
	 * 
	 * @param context
	 *            : Context
	 */
	public void executeNextTaskAsync(final Context context) {

		Logger.debug(TAG, "executeNextTaskAsync()");

		// This check runs on the caller's thread. executeNextTask checks the network again on the
		// worker thread.
		if (!NetworkUtils.isNetworkAvailable(context)) {
			Logger.error(TAG, "ExecuteNextTaskAsync() fails, network not available");
			networkAvailable = false;
			return;
		} else {
			networkAvailable = true;
		}

		Runnable task = new Runnable() {
			@Override
			public void run() {
				// The worker thread id is attached to analytics only while this run lasts. -1
				// clears it afterwards.
				Analytics.getInstance(context).setThreadId(Thread.currentThread().getId());
				executeNextTask(context);
				Analytics.getInstance(context).setThreadId(-1);
			}
		};
		// After shutdown the request is dropped silently.
		if (executor != null && !executor.isShutdown()) {
			executor.execute(task);
		}
	}

	/**
	 * To remove a task from scheduling
	 * 
	 * @param taskId
	 *            : task id
	 */
	public void removeTask(TaskType taskId) {
		taskListLock.lock();
		try {
			for (int i = 0; i < tasks.size(); i++) {
				if (taskId.isNamed(tasks.get(i).getTaskType().toString())) {
					// Only the first matching task is considered, and it is removed only once its
					// pending retries reach 0.
					if (tasks.get(i).decrementPendingRetries() == 0) {
						tasks.remove(i);
					}
					return;
				}
			}
		} finally {
			taskListLock.unlock();
		}
	}

	public CspPolicyClient createPolicyClient(Context c) {
		return new CspPolicyClient(c, true);
	}

	/**
	 * Service discovery to get randomized tasks
	 * 
	 * @param appID
	 *            : appid for which service discovery needs to be applied
	 * @return : True if any mapped service is randomized else false
	 */
	public final boolean refreshRandomizedTasks(String appID) {
		Logger.info(TAG, "Attempting service discovery for " + "CSP" + " appId");
		ServiceDiscoveryClient client = createServiceDiscovery();

		boolean randomize = false;
		ArrayList<CspServiceInfo> data = client.getEndpoints(appID, "get");

		// Scheduler should only perform randomization for services mapped in
		// serviceTaskMap.
		if (data != null) {
			for (CspServiceInfo serviceInfo : data) {
				if (serviceInfo == null) {
					Logger.info(TAG, "Service Discovery Failed, possibly empty response");
					continue;
				}
				if (!serviceTaskMap.containsKey(serviceInfo.getServiceName())) {
					continue;
				}
				TaskType type = serviceTaskMap.get(serviceInfo.getServiceName());
				// A flag of "true" or "1" (any case) marks the task randomized. Several services
				// map to one task type, so a later non-matching flag does not clear a true. A null
				// flag does set it to false.
				if (serviceInfo.getAdditionalParams().getRandomize() != null) {
					if (serviceInfo.getAdditionalParams().getRandomize().equalsIgnoreCase("true")
							|| serviceInfo.getAdditionalParams().getRandomize().equalsIgnoreCase("1")) {
						taskRandomized.put(type, true);
						randomize = true;
					} else if (!(taskRandomized.containsKey(type) ? taskRandomized.get(type) : false)) {
						taskRandomized.put(type, false);
					}
				} else {
					taskRandomized.put(type, false);
				}
			}
		}
		return randomize;
	}

	/**
	 * the lastExecutionTimestamp will always be 0 for all the tasks on first boot.
	 * So calculate the delta as lastExecutionTimestamp = now.
	 */
	public void restoreLastRunTimes(Context context) {
		if (tasks == null) {
			return;
		}
		TaskStore store = new TaskStore(context);
		lastRunTimes = store.getLastExecutions();
		// store the 'now' time as the lastExectionTimestamp for all tasks with
		// executionTime as 0 on first boot
		long cur_time = DeviceUtils2.getCurrentTimeSeconds();
		for (ScheduledTask t : tasks) {
			String taskName = t.getName();
			// A missing or zero time is replaced by now. On first boot a task therefore waits a
			// full frequency instead of running at once.
			if (lastRunTimes.isEmpty() || !(lastRunTimes.containsKey(taskName))
					|| (lastRunTimes.get(taskName) == 0)) {
				lastRunTimes.put(taskName, cur_time);
				store.storeTask(taskName, cur_time);
			}
		}
	}

	/**
	 * Notifies the scheduler to run the next task.
	 * 
	 * @param context
	 *            : context
	 */
	public void notifyScheduler(Context context) {
		Logger.debug(TAG, "Notifying scheduler");
		// if CSP is ready then only execute task
		if (CspSetup.cspReady) {
			executeNextTaskAsync(context);
		}
	}

	public ServiceDiscoveryClient createServiceDiscovery() {
		return new ServiceDiscoveryClient(context);
	}

	public void refreshAndExecute(Context context) {
		restoreLastRunTimes(context);
		executeNextTaskAsync(context);
	}

	/**
	 * To compute delay for next task to run
	 */
	public long computeNextDelay() {
		if (tasks == null) {
			return 0;
		}
		long dly = 0;
		boolean randomizationEnabled = false;
		ScheduledTask nextTaskToExec = null;

		// load the randomization policy and the randomized tasks
		randomizationEnabled = loadRandomizationPolicy();

		taskListLock.lock();
		// Create a copy of the existing task list to prevent Concurrent
		// modification due to
		// a task being executed and the execution results in re-scheduling of
		// the task.
		List<ScheduledTask> taskList = new ArrayList<ScheduledTask>(tasks);
		taskListLock.unlock();

		for (ScheduledTask task : taskList) {
			String taskName = task.getName();
			long lst = 0;
			if (lastRunTimes.get(taskName) != null) {
				lst = lastRunTimes.get(taskName);
			}
			task.setLastExecutionTime(lst);
			long freq = task.getFrequency();
			// A negative frequency excludes the task. A zero frequency makes it due at once and
			// ends the scan.
			if (freq < 0) {
				// Ignore it and move on.
				Logger.info(TAG, "Ignoring task=" + task.getName() + ", freq=" + freq);
				continue;
			} else if (freq == 0) {
				dly = 0;
				nextTaskToExec = task;
				break;
			}

			/*
			 * From here on freq holds the remaining delay of this task.
			 * If the task already has a randomized time, wait until it. Otherwise, if the
			 * time since the last execution exceeds the frequency plus the offset, pick a
			 * randomized time for a randomized task or run it now; else wait for the rest
			 * of the frequency.
			 */
			if (randomizationEnabled && randomizedTimes.containsKey(task.getTaskType())) {
				// Execute the task at preset randomized time
				long next = randomizedTimes.get(task.getTaskType());
				long randomizedDelay = next > DeviceUtils2.getCurrentTimeSeconds()
						? (next - DeviceUtils2.getCurrentTimeSeconds()) : 0;
				Logger.info(TAG, "Randomized next execution time of " + task.getName() + "is" + randomizedDelay);
				freq = randomizedDelay;
			} else if (!(!task.isReschedulable() || lst == 0)) {
				// The offset limit is crossed: a randomized task gets a randomized execution
				// time, any other task runs now.
				if (randomizationEnabled && (lst <= ((DeviceUtils2.getCurrentTimeSeconds() - getRandomizationOffset())
						- freq))) {
					boolean taskRandomizedFlag = taskRandomized.containsKey(task.getTaskType())
							? taskRandomized.get(task.getTaskType()) : false;
					// task should be in serviceTaskMap to perform randomization
					if (taskRandomized.containsKey(task.getTaskType()) && taskRandomizedFlag) {
						ArrayList<String> randomizationValues = DataUtils.splitToList(getRandomizationRange(), ",");
						// The range must have exactly two values, start and end hours.
						if (randomizationValues == null || randomizationValues.size() != 2) {
							// invalid range received, use default values
							randomizationValues = this.defaultRandomizationRange();
						}
						// First Randomization time should be less that Second
						// Randomization time,else it should return to initial
						// value. try to parse. catch any exception (invalid
						// numbers)
						try {
							// A start after the end, or a value that does not parse, falls back to
							// the defaults.
							if (Integer.parseInt(randomizationValues.get(0)) > Integer
									.parseInt(randomizationValues.get(1))) {
								Logger.info(TAG,
										"FirstRandomizationValue greater than Second. Using default");
								// use default values
								randomizationValues = defaultRandomizationRange();
							}
						} catch (Exception ignore) {
							// handle parsing error
							Logger.info(TAG, "Exception parsing randomizationRange. Using default");
							randomizationValues = defaultRandomizationRange();
						}

						// Hours are converted to seconds. For example, a range "1,3" places the
						// run between 3600 and 10800 seconds from now. The task is skipped for
						// this pass, and the stored time is used on the next one.
						if (null != randomizationValues && randomizationValues.size() == 2) {
							// randomized next execution time: now plus a random number of
							// seconds within the range (given in hours).
							long nextExecutionTime = RandomUtils.randomInRange(
									Integer.parseInt(randomizationValues.get(0)) * 60 * 60,
									Integer.parseInt(randomizationValues.get(1)) * 60 * 60)
									+ DeviceUtils2.getCurrentTimeSeconds();
							// Store it in the Hashmap.
							randomizedTimes.put(task.getTaskType(), nextExecutionTime);
							String msg = String.format(
									"task name: %s, " + "expected executon time was: %d, "
											+ "execution time post randomization is: %d, " + "local system time: %s",
									task.getName(), lst + freq, nextExecutionTime, DeviceUtils2.getLocalTimestamp());
							if (randomizationNotify) {
								Analytics.getInstance(context).log(TAG, msg, LogCode.RN_FLAG.getCode());
							} else {
								Logger.error(TAG, msg);
							}
							continue;
						}
					} else {
						// A task that is not randomized and is past the offset is due immediately.
						freq = 0;
					}
				} else {
					// The second best approach is to calculate how "much" more time do we have
					// prior to running this task.
					long elapsed = DeviceUtils2.getCurrentTimeSeconds() - lst;
					// Remaining wait. For example, a frequency of 3600 with 1000 seconds elapsed
					// leaves 2600.
					if (elapsed > freq) {
						freq = 0;
					} else {
						freq = freq - elapsed;
					}
					Logger.info(TAG, "For Task " + task.getName() + " the last execution time is " + lst
							+ "elapsed time is " + elapsed + " and the next execution time is " + freq);
				}
			}

			// dly == 0 also means that no task has been chosen yet, so the first candidate always
			// sets it.
			if (0 == dly || freq < dly) {
				Logger.info(TAG, "For task " + task.getName() + " the earliest time is " + freq);
				nextTaskToExec = task;
				dly = freq;
			}

			// Optimization, since it is the smallest wait time. No need to continue.
			if (0 == dly) {
				break;
			}

		}

		this.nextTask = nextTaskToExec;
		if (this.nextTask != null) {
			// If the task is getting scheduled to run. Remove it from the
			// randomized Hashmap
			randomizedTimes.remove(this.nextTask.getTaskType());
		}
		return dly;
	}

	/**
	 * To get randomization offset which is loaded before
	 * 
	 * @return : randomization offset
	 */
	public int getRandomizationOffset() {
		return this.randomizationOffset;
	}

	/**
	 * Randomization range which is loaded before
	 */
	public String getRandomizationRange() {
		return this.randomizationRange;
	}

	public Scheduler createTaskStore() {
		return SchedulerManager.getInstance(this.policyConfig).getScheduler();
	}

	public Context getContext() {
		return this.context;
	}

	/**
	 * Maps the policy services to their tasks
	 */
	public void registerServiceTasks() {
		// Both policy services map to the policy refresh task, and both analytics services map to
		// the upload task.
		serviceTaskMap.put(PolicyType.SERVER_BASIC_ENROLLMENT.toString(), TaskType.ENROLLMENT_TASK);
		serviceTaskMap.put(PolicyType.SERVER_CONTEXT_ENROLLMENT.toString(), TaskType.ENROLLMENT_DATA_UPLOAD_TASK);
		serviceTaskMap.put(PolicyType.SERVER_POLICY.toString(), TaskType.POLICY_REFERSH_TASK);
		serviceTaskMap.put(PolicyType.SERVER_POLICY_ORCHESTRATION.toString(), TaskType.POLICY_REFERSH_TASK);
		serviceTaskMap.put(PolicyType.SERVER_DATA_ANALYTICS.toString(), TaskType.DA_UPLOAD_TASK);
		serviceTaskMap.put(PolicyType.SERVER_DATA_ANALYTICS_FLUME.toString(), TaskType.DA_UPLOAD_TASK);
	}

	/**
	 * randomization range received is invalid, return default values
	 * 
	 * @return ArrayList of default values to return valid policy value
	 */
	public final ArrayList<String> defaultRandomizationRange() {
		// The defaults "0" and "4" give a random delay from 0 to 14400 seconds.
		ArrayList<String> range = new ArrayList<String>();
		range.add(this.defaultRandomizationStart);
		range.add(this.defaultRandomizationEnd);
		Logger.info(TAG, "Randomization range obtained in policy is invalid, using default value " + range);
		return range;
	}

	/**
	 * Load Randomization policy for CSP appId
	 * 
	 * @return : true if randomization is enabled and a mapped service is randomized
	 */
	public final boolean loadRandomizationPolicy() {

		// Policy Data
		CspPolicyClient client = this.createPolicyClient(this.getContext());
		client.setParent(this);
		PolicyResponse policy = client.getMergedPolicy("YOUR_CSP_APP_ID", CacheMode.cacheThenDefault);

		policyConfig = new HashMap<>();
		// Lollipop is the minimum OS for the job scheduler unless the policy supplies a value.
		policyConfig.put("sch_job_min_os", String.valueOf(Build.VERSION_CODES.LOLLIPOP));
		if (policy != null) {
			PolicySettings settings = policy.getPolicy().getSettings();
			if(DataUtils.isNotEmpty(settings.getMinOs())){
				policyConfig.put("sch_job_min_os", settings.getMinOs());
			}
			policyConfig.put("sch_override_deadline_sec", settings.getOverrideDeadlineSec());
			policyConfig.put("sch_network_type", settings.getNetworkType());
			policyConfig.put("sch_rqrs_charging", settings.isRequiresCharging());
			policyConfig.put("sch_rqrs_battery_not_low", settings.isRequiresBatteryNotLow());

			if (!policy.getPolicy().getSettings().isRandomizationEnabled()) {
				Logger.info(TAG, "readRandomizationDataFromPolicyAndSD : Randomization is disabled");
				return false;
			}
			// if it is enabled fetch randomized offset
			this.randomizationOffset = (policy.getPolicy().getSettings().getRandomizationHours()) * 60 * 60;
			this.randomizationRange = policy.getPolicy().getSettings().getRandomizationRange();
			this.randomizationNotify = policy.getPolicy().getSettings().isRandomizedNotify();

		} else {
			Logger.debug(TAG, "Randomization will be disabled as we could not fetch policy for " + "CSP" + " appid");
			return false;
		}
		// Randomization counts as active only if some mapped service is marked randomized.
		return refreshRandomizedTasks("YOUR_CSP_APP_ID");
	}
}
