package analytics.upload2;

import android.content.Context;

import app.event.model.ConfigManager;
import app.event.model.Event;
import app.event.model.EventKeyPair;
import app.event.model.EventSettings;
import app.event.model.QueuedEvent;
import app.eventdb.EventStore;
import app.eventdb.UploadRecordStore;
import androidx.core.util.Pair;
import app.data.CspSetup;
import app.data.DataUtils;
import app.data.DeviceUtils2;
import app.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 
 * Manages upload time for each app_eventtype combination
 * 
 */
public class UploadQueue {

	/**
	 * Log tag for this class; the upload task uses a different tag.
	 */
	public final static String TAG= "a";
	public Context context = null;
	public  List<QueuedEvent> queue =null;
	public HashMap<EventKeyPair,Long> lastUploadTimes=null;
	public HashMap<EventKeyPair,Boolean> queuedKeys=null;

	public AtomicBoolean initialized = new AtomicBoolean(false);
	public ConfigManager policies;	
	public AtomicBoolean needsSort = new AtomicBoolean(false);

	/**
	 * Starts with empty collections. Nothing is read from storage until initialize() is called,
	 * and before that every public operation returns early.
	 */
	public UploadQueue(Context context, ConfigManager policies){
		this.context = context;
		this.policies = policies;
		queue = new ArrayList<QueuedEvent>();
		lastUploadTimes = new HashMap<EventKeyPair,Long>();
		queuedKeys = new HashMap<EventKeyPair,Boolean>();
	}
	/**
	 * Marks start of queue operations. This is to ensure that shared resources are properly locked
	 */
	public static ReentrantLock LOCK = new ReentrantLock(true);

	/**
	 * 
	 * @param entry
	 * @return Last upload time if exists in internal cache. current time otherwise
	 */
	public final long getLastUploadTime(EventKeyPair entry )
	{

		long lastTimeStamp=0;

		if(lastUploadTimes.containsKey(entry))
		{
			lastTimeStamp = lastUploadTimes.get(entry);
			//Validation in cases where last upload time in DB is more than five days ahead of current time
			if (lastTimeStamp > (DeviceUtils2.getCurrentTimeSeconds()+432000L)){ 
				// 432000 s is 5 × 86400, i.e. five days. A stored time further ahead than that is
				// treated as an upload happening now rather than kept as is.
				lastTimeStamp = DeviceUtils2.getCurrentTimeSeconds();
			}
		}
		else{
			// A pair with no recorded upload counts as uploaded now, so its first timestamp is the
			// current time.
			lastTimeStamp = DeviceUtils2.getCurrentTimeSeconds();
		}
		return lastTimeStamp;
	}

	/**
	 * Creates {@link UploadRecordStore}
	 * @param context
	 * @return {@link UploadRecordStore}
	 */
	public UploadRecordStore createLastUploadStore(Context context){

		return new UploadRecordStore(context);
	}

	/**
	 * Fetches all apps and eventtypes from DB with default values of uploadtime and frequency.
	 * Loads them into a list
	 * @return
	 */
	public ArrayList<QueuedEvent> loadQueueFromDb(){
		ArrayList<QueuedEvent> queuedTypes = new ArrayList<QueuedEvent>();
		ArrayList<Pair<String,String>> appIds = createAppStore(context).getUniqueAppIdEventTypes();
		// A null result from the store gives an empty list, so this method never returns null.
		if (appIds == null){
			return queuedTypes;
		}
		for (Pair<String,String> idType : appIds){
			QueuedEvent app = createQueueEntry();
			app.setEventName(idType.first);
			app.setCategory(idType.second);
			// These are placeholders. reloadQueue always overwrites the timestamp, and overwrites
			// the TTL only when a policy exists, so the TTL can stay 0.
			app.setTimestamp(0);
			app.setTtl(0);
			queuedTypes.add(app);
		}
		return queuedTypes;
	}

	/**
	 * Stores entry in cache and in DB
	 * @param appType
	 */
	public final void saveLastUploadTime(EventKeyPair appType, long timestamp){
		// The in-memory cache is updated before the store, so getLastUploadTime sees the new value
		// even if the store write is slow.
		lastUploadTimes.put(appType, timestamp);
		UploadRecordStore store = new UploadRecordStore(context);
		store.storeLastUploadTime(appType.getKeyPart(), appType.getValuePart(), timestamp);		
	}

	/**
	 * Updates last upload time
	 * @param app
	 */
	public void updateLastUploadTime(QueuedEvent app){
		// Calls made before initialize() are ignored silently.
		if (!initialized.get()){
			return;
		}
		if (app == null || !DataUtils.isNotEmpty(app.getEventName()) || !DataUtils.isNotEmpty(app.getCategory())){
			return;
		}

		LOCK.lock();
		try{
			Logger.info(TAG, String.format("updating lastuploadtime for  appid:%s eventtype:%s",app.getEventName(),app.getCategory()));

			EventKeyPair appType = new EventKeyPair();
			appType.setKeyPart(app.getEventName());
			appType.setValuePart(app.getCategory());
			// Only this pair's time is saved, but reloadQueue then rebuilds every entry from
			// storage and marks the queue for sorting. The pair therefore moves according to its
			// new timestamp.
			saveLastUploadTime(appType,DeviceUtils2.getCurrentTimeSeconds());

			// Runs with LOCK held; the queue list is replaced, so references to the old list go
			// stale.
			reloadQueue();

		}finally{
			LOCK.unlock();
		}
	}

	/**
	 * Called when policies are updated. This function updates all entries of the given app in the queue with latest frequency.
	 * @param appId
	 * @return True if there was a change in upload frequency for any app.
	 */
	public boolean refreshFrequency(String appId){
		if (!initialized.get()){
			return false;
		}

		if (!CspSetup.isValidString(appId)){
			return false;
		}

		boolean shouldWakeUpScheduler = false;
		LOCK.lock();
		try{

			for (QueuedEvent app : queue){
				// The event name is matched ignoring case. Every category of that app is checked.
				if (!app.getEventName().equalsIgnoreCase(appId)){
					continue;
				}

				EventSettings policy = policies.getWithDefault(appId, app.getCategory());
				// The policy priority is stored as the entry's TTL. Only a changed value counts
				// toward the return value and the re-sort.
				if (policy == null || policy.getPriority() == app.getTtl()){
					continue;
				}
				Logger.info(TAG, String.format("updating frequency for appid:%s eventtype:%s frequency:%d",appId,app.getCategory(),policy.getPriority()));
				app.setTtl(policy.getPriority());
				shouldWakeUpScheduler = true;

			}	
			if (shouldWakeUpScheduler){
				needsSort.set(true);
			}
			Logger.info(TAG,"shouldwakeup scheduler is "+shouldWakeUpScheduler);
		}finally{
			LOCK.unlock();
		}
		return shouldWakeUpScheduler;
	}

	/**
	 * Adds app,type combinations of the given events that are not yet in the queue
	 * @param events
	 * @return True if there is any non persistent event among the newly added ones
	 */
	public boolean enqueueEvents(ArrayList<Event> events){

		if (!initialized.get()){
			return false;
		}
		
		if (events == null || events.isEmpty()){
			return false;
		}		

		LOCK.lock();
		try{

			boolean nonPersistentEventPresent = false;
			// verify the event is in queue and not nonPersistent
			for (Event event : events) {
				EventKeyPair entryKey = new EventKeyPair();
				entryKey.setKeyPart(event.getApplicationId());
				entryKey.setValuePart(event.getEventType());
				// Pairs already tracked are skipped. This includes a repeat of a pair earlier in
				// the same list, because the pair is recorded below as soon as it is added.
				if (queuedKeys.containsKey(entryKey)) {
					continue;
				}
				QueuedEvent app = new QueuedEvent();
				app.setEventName(entryKey.getKeyPart());
				app.setCategory(entryKey.getValuePart());
				app.setTimestamp(DeviceUtils2.getCurrentTimeSeconds());
				Logger.info(TAG, String.format("Overwriting last upload time for appid:%s eventtype:%s to current time:%s ",
						app.getEventName(), app.getCategory(),String.valueOf(app.getTimestamp())));

				// A new pair's last upload time is reset to now in both cache and store, replacing
				// any older stored value.
				saveLastUploadTime(entryKey,app.getTimestamp());
				EventSettings policy = policies.getWithDefault(entryKey.getKeyPart(), entryKey.getValuePart());
				if (policy != null) {
					app.setTtl(policy.getPriority());
				}
				Logger.info(TAG, String.format(
						"adding appid:%s eventtype:%s freq:%d to queue", entryKey.getKeyPart(),
						entryKey.getValuePart(), app.getTtl()));
				queue.add(app);
				queuedKeys.put(entryKey,true);
				needsSort.set(true);
				// Only events that add a new pair count here. A non-persistent event whose pair is
				// already queued does not make this return true.
				if (!nonPersistentEventPresent && !event.isPersistent()) {
					nonPersistentEventPresent = true;
				}
			}

			Logger.info(TAG, "shouldwakeup scheduler is" + nonPersistentEventPresent);
			return nonPersistentEventPresent;
		}finally{
			LOCK.unlock();
		}
	}
	
	/**
	 * Creates EventKeyPair object 
     * @return Returns EventKeyPair object 
     * 
     */
	public EventKeyPair createEntryKey() {
		return new EventKeyPair();
	}
	
	/**
	 * Creates EventStore object 
	 * @param context
	 * @return Returns EventStore object 
	 */
	public EventStore createAppStore(Context context){
		return new EventStore(context);
	}
	
	/**
	 * Creates QueuedEvent object 
	 * @return Returns QueuedEvent object 
	 * 
	 */
	public QueuedEvent createQueueEntry(){
		return new QueuedEvent();
	}
	/**
	 * Returns next event to be executed.
	 * @return
	 */
	public QueuedEvent peekNextEntry(){
		if (!initialized.get()){
			return null;
		}

		LOCK.lock();
		try{

			if (queue.isEmpty()){
				Logger.info(TAG,"no apps in queue for report event");
				return null;
			}

			// sort the queue only if queue needs sorting
			if(needsSort.get()){
				needsSort.set(false);
				Logger.info(TAG,"sorting apps-eventtype in queue count:"+queue.size());
				Collections.sort(queue,QueuedEvent.ORDERING);
			}	

			// This returns the live list element, not a copy. Changes made to it alter the queued
			// entry.
			QueuedEvent queuedType = queue.get(0);
			Logger.info(TAG,String.format("next app to run is appid:%s eventtype:%s frequency:%d lastruntime:%d",queuedType.getEventName(),queuedType.getCategory(),queuedType.getTtl(),queuedType.getTimestamp()));

			return queuedType;
		}finally{
			LOCK.unlock();
		}

	}

	public boolean initialize(){


		// A second call returns true without reloading. The flag is set before the load, and LOCK
		// is held for the load so other operations wait until it finishes.
		if (initialized.get()){
			return true;
		}
		LOCK.lock();
		try{
			if (initialized.get()){
				return true;
			}
			initialized.set(true);
			//load all last upload times in memory

			lastUploadTimes = createLastUploadStore(context).getAllLastUploadTimes();
			reloadQueue();
		}finally{
			LOCK.unlock();
		}
		return true;
	}
	
	/**
	 * Reloads the queue from the DB and sets upload time and frequency of its entries. 
	 */
	public final void reloadQueue(){
		Logger.info(TAG, "populating apps from db");
		// The old list is cleared before it is replaced, so anyone still holding it sees it empty.
		this.queue.clear();
		queuedKeys.clear();
		this.queue = loadQueueFromDb();
		if (this.queue == null){
			return;
		}
		
		for (QueuedEvent app : queue){
			EventKeyPair type = createEntryKey();
			type.setKeyPart(app.getEventName());
			type.setValuePart(app.getCategory());
			queuedKeys.put(type,true);

			//get last timestamp if any and update the queued app
			app.setTimestamp(getLastUploadTime(type ));			

			//get current polices and update the queued app
			EventSettings policy = policies.getWithDefault(app.getEventName(),app.getCategory());
			if (policy != null){
				app.setTtl(policy.getPriority());
			}
		}
		
		// Set unconditionally because the reloaded list comes back in storage order.
		needsSort.set(true);
	}
}
