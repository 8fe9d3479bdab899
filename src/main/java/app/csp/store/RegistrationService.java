/*
 * Dispatches posted events to registered listeners and in-memory subscribers on one background
 * thread. Listener registrations are persisted through EventStore and reloaded into the
 * registrations map on construction; subscriptions live only in the subscriptions map. handleEvent
 * stores each packet and schedules processTask, which reads every stored event, notifies
 * subscribers, forwards to matching listeners through SdkManager, and then deletes the processed
 * events from the store.
 */
package app.csp.store;

import app.core.SdkManager;
import app.core.TelemetryFacade;

import android.content.Context;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RegistrationService implements EventListener 
{
	/**
	 * The volatile field makes the double-checked locking in getInstance publish a fully
	 * constructed instance to other threads.
	 */
	public static volatile RegistrationService instance;
    public ConcurrentHashMap<String, EventContext> registrations;
    public ConcurrentHashMap<String, EventHolder> subscriptions;
    public Context context;
    public static final String tag = "b";
    public ExecutorService executor;
    public RegistrationService(Context context) 
    {
    	this.context = context;
    	init();
    }
	
	/**
	 * The context is used only by the first call that creates the instance; later calls return
	 * that instance and ignore their argument.
	 */
	public static RegistrationService getInstance(Context context) 
	{
		if (instance == null) {
			synchronized (RegistrationService.class) {
				if (instance == null)
					instance = new RegistrationService(context);
			}
		}
		return instance;
	}
    /**
     * A single-thread pool makes processTask runs execute one after another, so two runs never
     * read and delete the same stored events at once.
     */
    public final void init()
    {
    	Logger.info(tag, "Init event disptacher");
    	executor = Executors.newFixedThreadPool(1);
		registrations = new ConcurrentHashMap<>(); 
		subscriptions = new ConcurrentHashMap<>(); 
		EventStore store = new EventStore(context);
		ArrayList<EventContext> contexts = store.getAllContexts();
		if(contexts != null)
		{
			for(EventContext eContext : contexts)
			{
				// Registrations are keyed by EventStore.buildKey of their identity, the same key
				// registerListener uses, so a reloaded entry and a later registration with the
				// same identity share one slot.
				registrations.put(EventStore.buildKey(eContext.getIdentity()), eContext);
			}
		}
    }
    
    /**
     * The packet is written to the store before the drain is scheduled, so processTask finds it
     * through getAllEvents. Each successful post queues a full drain, and a run after an earlier
     * drain simply logs that nothing is pending. Returns false if storing fails or the executor is
     * shut down.
     */
    @Override
	public boolean handleEvent(EventPacket packet)
	{
		boolean bSuccess=false;
		try
		{
			EventStore store = new EventStore(context);
			if(store.storeEvent(packet) && executor != null && !executor.isShutdown())
			{
				Logger.info(tag, String.format("Post even successfull ppappid=%s eventid=%s category=%s eventappid=%s",
						packet.getIdentity().getPpAppId(),
						packet.getIdentity().getEventId(),
						packet.getIdentity().getCategory(),
						packet.getIdentity().getEventAppId()));
				executor.execute(processTask);
				bSuccess = true;
			}
			else
			{
				if(packet != null && packet.getIdentity() != null)
				{
					Logger.error(tag, String.format("Post even failed ppappid=%s eventid=%s category=%s eventappid=%s",
							packet.getIdentity().getPpAppId(),
							packet.getIdentity().getEventId(),
							packet.getIdentity().getCategory(),
							packet.getIdentity().getEventAppId()));
				}
				else
				{
					Logger.error(tag,"Post even failed invalid packet");
				}
			}
		}
		catch (Exception e) 
		{
			Logger.error(tag, "Exception in Post "+e.getMessage());
		}
		return bSuccess;
	}
    /**
     * Rejects a null context, component or identity, and data longer than 1024 characters; null
     * data throws inside the try and also yields false. The registration is persisted first and
     * added to the in-memory map only if that store succeeds, so a failed store leaves the map
     * unchanged.
     */
    public boolean registerListener(EventContext context)
    {
       boolean bSuccess = false;
       try
       {
    	   do
    	   {
    		   if(context == null || context.getContext() == null || context.getIdentity() == null)
    		   {
    			   Logger.error(tag, "Invalid input to register");
    			   break;
    		   }
    		   if( context.getContext().getData().length() > 1024)
    		   {
    			   Logger.error(tag, String.format("maximum context data size is %d",1024));
    			   break;
    		   }
    		   EventStore store = new EventStore(this.context);
    		   if(store.storeContext(context))
    		   {
    			   Logger.info(tag, String.format("register successfull for ppappid=%s eventid=%s category=%s eventappid=%s",
    					   context.getIdentity().getPpAppId(),
    					   context.getIdentity().getEventId(),
    					   context.getIdentity().getCategory(),
    					   context.getIdentity().getEventAppId()));
    		   }
    		   else
    		   {
    			   Logger.error(tag, String.format("Failed to register for ppappid=%s eventid=%s category=%s eventappid=%s",
    					   context.getIdentity().getPpAppId(),
    					   context.getIdentity().getEventId(),
    					   context.getIdentity().getCategory(),
    					   context.getIdentity().getEventAppId()));
    			   break;
    		   }
    		   registrations.put(EventStore.buildKey(context.getIdentity()), context);
    		   bSuccess = true;
    	   }while(false);
       }
       catch (Exception e) 
       {
    	   Logger.error(tag, "Exception in register "+e.getMessage());
       }
        return bSuccess;
    }
    /**
     * Subscriptions are kept only in memory and keyed by the caller's id, so registering again
     * with the same id replaces the earlier holder. A holder is accepted only if
     * EventStore.isValidIdentity accepts its identity.
     */
    @Override
    public boolean handleRegistration(EventHolder holder,String id)
    {
    	boolean bSuccess = false;
    	EventStore store = new EventStore(this.context);
    	do
    	{
    		if(holder == null || holder.getIdentity() == null || !store.isValidIdentity(holder.getIdentity()))
    		{
    			Logger.error(tag, "event identity invalid");
    			break;
    		}
    		subscriptions.put(id, holder);	
    		bSuccess = true;
    	}while(false);
		return bSuccess;
    	
    }
    /**
     * Every id read is queued for deletion, including entries skipped for a null packet or
     * identity. deleteEvents runs only after the loop, so an exception from a subscriber or
     * listener skips it and the stored events stay for the next run.
     */
    public Runnable processTask = new Runnable() 
    {
		@Override
		public void run() 
		{
			try
			{
	    		EventStore store = new EventStore(context);
	    		HashMap<String, EventPacket> events = store.getAllEvents();
				if(events == null || events.size() == 0)
				{
					Logger.info(tag, "No pending events");
					return;
				}
				ArrayList<String> ids = new ArrayList<String>();
				EventPacket packet;
				
				for(String id : events.keySet())
				{
					packet = events.get(id);
					ids.add(id);
					if(packet == null || packet.getIdentity() == null)
						continue;
					Logger.info(tag, String.format("processing packet : eventid:%s category:%s appid:%s data:%s",
							packet.getIdentity().getEventId(),
							packet.getIdentity().getCategory(),
							packet.getIdentity().getEventAppId(),
							packet.getData()));
					// Subscribers are called before persistent listeners for each packet.
					notifySubscribers(packet);
					dispatchToListeners(packet);
				}
				store.deleteEvents(ids);
			}
			catch(Exception e)
			{
				Logger.error(tag, "Exception in processing events" + e.getMessage());
			}
		}
	};
    /**
     * For every registration whose identity matches the packet, sends the packet with that
     * registration's component through SdkManager. Only successful sends are tracked, and the
     * finally block flushes the tracking data even when an exception escapes. The null check
     * covers an entry removed between reading its key and calling get on the concurrent map.
     */
    public final void dispatchToListeners(EventPacket packet) 
    {
		TelemetryFacade trackingContext;
		trackingContext = new TelemetryFacade();
		try {
			EventContext registerResource;
			Iterator iter;
			EventStore store = new EventStore(context);
			for (iter = registrations.keySet().iterator(); iter.hasNext();) {
				registerResource = registrations.get(iter.next());
				if (registerResource == null)
					continue;
				if (!store.matchesIdentity(registerResource.getIdentity(), packet.getIdentity()))
				{
					Logger.info(tag, "match failed");
					continue;
				}
				trackingContext.setAppInfo(packet.getIdentity().getEventAppId(), "core",
						"eventdispatcher", "CspEventDispatcher.forwardtoExternalListeners");
				Logger.info(tag, "match detected");
				boolean stored = SdkManager.getInstance(context).sendData(packet,registerResource.getContext());
				if(stored == false)
				{
					Logger.error(tag, "Processing failed");
					continue;
				}
				trackingContext.trackNamed("Dispatched Event. Id:" + packet.getIdentity().getEventId() + "Category:" + packet.getIdentity().getCategory());
			}

		} finally {
			trackingContext.flush();
		}
	}
    /**
     * Callbacks run synchronously on the executor thread, so a slow callback delays every later
     * packet, and an exception from one ends the current processTask run.
     */
    public final void notifySubscribers(EventPacket packet) 
    {
		{
			Iterator iter;
			Object registerResource;
			EventStore store = new EventStore(context);
			for (iter = subscriptions.keySet().iterator(); iter.hasNext();) {
				registerResource = subscriptions.get(iter.next());
				EventHolder holder = (EventHolder) registerResource;
				if (holder == null)
					continue;

				if (!store.matchesIdentity(holder.getIdentity(), packet.getIdentity())) 
				{
					Logger.info(tag, "match failed");
					continue;
				}

				Logger.info(tag, "match detected");

				holder.getCallback().onEvent(packet, holder.getRegistration());

			}

		}
	}
    
}
