/*
 * Routes analytics events from intake to storage and upload. accepts runs the semantics filter and
 * transform on each event, then either queues it for the single-thread executor or, when the queue
 * is off, writes it to the staging store. The executor's eventProcessor drains the deque through
 * handleEvent, which resolves per-app settings, runs the remaining pipes, stores passing events in
 * the primary store and hands them to the upload queue. startQueueService must run first to enable
 * the queue; its background thread builds the pipes, re-queues staged events for apps with a
 * cached policy, and only then marks the queue ready. accepts(QueuedEvent) uploads one pending
 * entry and keeps its last error for getConfig.
 */
package app.core;

import analytics.upload2.UploadQueue;
import analytics.upload2.UploadTask;
import app.constants.CacheMode;
import app.model.RegexResult;
import app.data.DataUtils;
import app.data.DeviceUtils2;
import app.error2.ErrorInfo;
import app.event.model.ConfigManager;
import app.event.model.Event;
import app.event.model.EventFilterType;
import app.event.model.EventFormat;
import app.event.model.EventQueue;
import app.event.model.EventRule;
import app.event.model.EventSettings;
import app.event.model.QueuedEvent;
import app.eventdb.EventStore;
import app.eventdb.StagingEventStore;
import app.logging.Logger;
import app.policy.CspPolicyClient;
import app.policy.PolicyResponse;
import app.scheduler.TaskScheduler;
import app.telemetry.filter.ModuleFilter;
import app.telemetry.filter.RawEventFilter;
import app.telemetry.filter.RegexFilter;
import app.telemetry.filter.SemanticsFilter;
import app.telemetry.filter.SizeFilter;
import app.telemetry.filter.SourceIdFilter;

import csp.event.transform.RawTransform;
import csp.event.transform.SemanticsTransform;
import csp.event.transform.SizeRestrictionTransform;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackgroundService
     extends BasePolicyClient implements EventQueue
{

    public static final String TAG = "a";

    public Context context;
    public ExecutorService executor;
    /**
     * Events waiting for eventProcessor. accepts pushes to the head, refreshPolicy appends to the
     * tail, and the processor pops from the head, so newly accepted events are handled before
     * re-queued staged ones.
     */
    public Deque<Event> eventQueue;
    public ConfigManager store;
    public UploadQueue storeHandler;
    public UploadTask cspHandler;
    public boolean refreshEnabled;
    public boolean syncOnStart;
    /**
     * Ordered rule chain used by handleEvent; it stays null until initPipes runs on the start-up
     * thread.
     */
    public ArrayList<EventRule> pipes;

    /**
     * queueEnabled lets accepts queue events. queueReady is set only after the pipes exist and
     * staged events were pulled back. scheduleProcessing needs both flags.
     */
    public AtomicBoolean queueReady = new AtomicBoolean(false);
    public AtomicBoolean queueEnabled = new AtomicBoolean(false);

    /**
     * Last upload error from cspHandler, kept by accepts(QueuedEvent) and returned by getConfig;
     * it is null until the first upload.
     */
    public ErrorInfo policy;

    public BackgroundService(Context context, boolean refreshEnabled, boolean syncOnStart)
    {
        this.context = context;
        this.refreshEnabled = refreshEnabled;
        this.syncOnStart = syncOnStart;
        eventQueue = new LinkedBlockingDeque<Event>();
        // With one worker thread, submitted eventProcessor passes never overlap, so handleEvent
        // sees one event at a time.
        executor = Executors.newFixedThreadPool(1);
        store = new ConfigManager(context);
        storeHandler = new UploadQueue(context, store);
        cspHandler = new UploadTask(context, store);

        // These fields come from BasePolicyClient; handleEvent passes both into the telemetry app
        // info.
        appId = "analyticsmodel";
        sourceName = "core";
    }

    public StagingEventStore createStoreAdapter(Context context)
    {
        return new StagingEventStore(context);
    }

    @Override
    public boolean accepts(Event event)
    {
        // filter, transform, then queue or move to store if the queue is disabled
        EventRule filter = createSemanticsFilter();

        // A match means the event is blocked, so it is rejected before anything is queued or
        // stored.
        if (filter.matches(event))
        {
            Logger.error(TAG, "Event blocked in semantics filter");
            return false;
        }

        event.markFiltered(EventFilterType.SEMANTICS_FILTER);

        EventRule t = createSemanticsTransform();

        if (t.discard(event))
            t.apply(event);

        // Both marks make handleEvent skip the first two pipes, which are this same filter and
        // transform.
        event.markFiltered(EventFilterType.SEMANTICS_TRANSFORM);

        if (queueEnabled.get())
        {
            // push puts the event at the head of the deque, ahead of anything re-queued by
            // refreshPolicy.
            eventQueue.push(event);

            scheduleProcessing();

            return true;
        }
        else
        {
            Logger.debug(TAG, "queue service is disabled."+
                    "so move to store directly");

             // The result is the staging store's insert result; events stored here wait until
             // refreshPolicy pulls them back.
             return createStoreAdapter(context).insertEvent(event);
        }
    }

    @Override
    public boolean accepts(QueuedEvent event)
    {
        RegexResult<Boolean> result = cspHandler.uploadEvents(event);

        // The upload time is recorded only when the returned value is true, while the method's
        // result comes from isSuccess, so the two can differ.
        if (result.getValue() != null && result.getValue() == true)
            storeHandler.updateLastUploadTime(event);

        // This is kept even on success, so getConfig reflects only the latest upload.
        policy = cspHandler.getLastError();
        return result.isSuccess();
    }

    @Override
    public QueuedEvent getPending()
    {
        return storeHandler.peekNextEntry();
    }

    @Override
    public ErrorInfo getConfig() {
        return policy;
    }

    public EventStore createEventStore(Context context)
    {
        return new EventStore(context);
    }

    public CspPolicyClient createPolicyClient(Context context, boolean ignoreDefaultPolicy, boolean enableTracking)
    {
        return new CspPolicyClient(context, ignoreDefaultPolicy, enableTracking);
    }

    public final boolean handleEvent(Event event)
    {
        // Null events, and events missing an application id or event type, are rejected without
        // touching any store.
        if (event == null)
            return false;

        if (!DataUtils.isNotEmpty(event.getApplicationId()) ||
                !DataUtils.isNotEmpty(event.getEventType()))
        {
            return false;
        }

        boolean result = false;

        // telemetry
        TelemetryFacade appinsights = new TelemetryFacade();

        // The finally block flushes the telemetry on every exit path, including the early returns
        // below.
        try
        {
            String appId = event.getApplicationId();
            String eventtype = event.getEventType();

            appinsights.setAppInfo(appId, sourceName, this.appId, "AnalyticsModel.onHandleEvent");

            // No resolved settings means the event is parked in staging and the method returns
            // false; refreshPolicy can re-queue it later.
            EventSettings config = store.resolve(appId, eventtype);
            if (config == null)
            {
                // insert in the staging store
                StagingEventStore stagingStore = new StagingEventStore(context);
                stagingStore.insertEvent(event);
                return result;
            }

            // run through policy pipeline
            for (EventRule pipe : pipes)
            {
                // Each rule is reconfigured with this event's app settings before use, because the
                // same rule instances are shared across events.
                pipe.configure(config);
                pipe.initialize(context);

                // only process if not processed by another filter already
                if (event.isFiltered(pipe.getType()))
                    continue;

                // The type is marked before the rule runs, so the event records every rule it went
                // through.
                event.markFiltered(pipe.getType());

                if (pipe.discard(event))
                {
                    pipe.apply(event);
                }

                // A matching rule ends the loop: the event is not stored and the method returns
                // false.
                if (pipe.matches(event))
                {
                    // filtered instrumentation events of the sdk itself are dropped without tracking
                    if (appId.equalsIgnoreCase("00000000-0000-0000-0000-000000000000") && eventtype.equalsIgnoreCase("instru"))
                        return result;

                    appinsights.trackNamed("Event_Blocked_by_filter");
                    return result;
                }
            }

            // event is ready for processing for staging->primary
            long now = DeviceUtils2.getCurrentTimeSeconds();
            // Stamps the staging-to-upload time, in seconds, on the event before it is written to
            // the primary store.
            event.putAttribute("csp_stagingtoupload", String.valueOf(now), true);

            // store in the primary store
            EventStore eventStore = new EventStore(context);

            // result becomes true only here, so eventProcessor forwards an event to the upload
            // queue only when this store call succeeded.
            result = eventStore.storeEvent(event);
        }
        finally
        {
            appinsights.flush();
        }

        if (result)
            return true;

        return false;
    }

    public void refreshPolicy(String appId) {

        // With refresh disabled, nothing is evicted or pulled back.
        if (!refreshEnabled)
            return;

        Logger.debug(TAG, "PolicyRefresh handler for appID: " + appId);


        boolean wit = false;

        // Evicting cached settings makes the next handleEvent resolve fresh settings for this app.
        store.evict(appId);

        // This result decides, below, whether the scheduler is signalled when no event was
        // re-queued.
        boolean t = storeHandler.refreshFrequency(appId);

        // pull back the events from staging store
        ArrayList<Event> events = createStoreAdapter(context).getEventsForAppId(appId);
        // With no staged events the method ends here, so the scheduler is not signalled even if t
        // is true.
        if (events == null || events.isEmpty())
        {
            Logger.error(TAG, "No action taken as there are no events for appid: " + appId);
            return;
        }

        Iterator<Event> it = events.iterator();
        while (it.hasNext())
        {
            Event event = it.next();

            // see if event can now be in the new queue
            EventRule f = createSemanticsFilter();
            // Events blocked by the semantics filter are skipped, yet they are still deleted from
            // staging along with the rest of this app's events.
            if (f.matches(event))
                continue;

            event.markFiltered(f.getType());

            EventRule t1 = createSemanticsTransform();
            if (t1.discard(event))
                t1.apply(event);

            event.markFiltered(t1.getType());

            wit = true;

            // add appends at the tail, behind any events pushed by accepts.
            eventQueue.add(event);

        }

        // flush the events that were processed
        createStoreAdapter(context).deleteEventsForAppId(appId);

        // Processing is scheduled only when at least one event was re-queued; otherwise the
        // scheduler is signalled only when t is true.
        if (wit)
        {
            scheduleProcessing();
        }
        else
        {
            if (t)
            {
                // signal scheduler
                TaskScheduler.getInstance(context).notifyScheduler(context);
            }
        }
    }

    public SemanticsFilter createSemanticsFilter()
    {
        return new SemanticsFilter();
    }

    public SemanticsTransform createSemanticsTransform()
    {
        return new SemanticsTransform();
    }

    public boolean startQueueService()
    {
        // This returns at once only after a start with refresh enabled; otherwise each call
        // repeats the legacy move and sync below.
        if (queueEnabled.get())
            return true;

        // if csp is still in old mode
        EventStore eventStore = createEventStore(context);

        ArrayList<Event> oldevents = eventStore.getLegacyEvents();
        // Legacy events are copied into staging before being deleted from the event store, so a
        // refresh can pull them back through the current pipeline.
        if (oldevents != null && !oldevents.isEmpty())
        {
            Logger.debug(TAG, "Moving old version csp events back to Staging"
                    + " count:" + oldevents.size());

            createStoreAdapter(context).insertEvents(oldevents);
            eventStore.deleteLegacyEvents();
        }

        if (syncOnStart)
            storeHandler.initialize();

        // on startup of the queueService,
        // pick up the existing application list
        // and pull back the corresponding events
        if (refreshEnabled)
        {
            // The flag is set before the thread starts, so accepts queues events at once; they
            // wait in the deque until queueReady is set.
            queueEnabled.set(true);

            // Pipes and pull-back run on a separate thread; scheduleProcessing returns early until
            // queueReady is set, so processing is scheduled once it is set.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    initPipes();
                    pullExistingAppsBackToQueue();
                    queueReady.set(true);
                    scheduleProcessing();
                }
            }

            ).start();
        }

        // Returns true on every path, including when refresh is disabled and the queue stays off.
        return true;
    }

    public final void initPipes()
    {
        Logger.debug(TAG, "creating AnalyticsPipes");

        // List order is the order in which handleEvent applies the rules; the first two are the
        // ones accepts already ran and marked.
        pipes = new ArrayList<EventRule>();

        pipes.add(new SemanticsFilter());
        pipes.add(new SemanticsTransform());
        pipes.add(new SizeFilter());
        pipes.add(new SizeRestrictionTransform());
        pipes.add(new SourceIdFilter());
        pipes.add(new ModuleFilter());
        pipes.add(new RegexFilter());
        pipes.add(new RawEventFilter());
        pipes.add(new RawTransform());
    }

    public final void scheduleProcessing()
    {
        // Calls made before the start-up thread finishes are dropped; that thread calls this once
        // itself when ready.
        if (!queueEnabled.get() || !queueReady.get())
            return;

        if (executor == null || executor.isShutdown())
            return;

        // Each call submits another drain pass, and passes queue up on the single worker; a pass
        // that finds the deque empty hands an empty list to enqueueEvents.
        executor.submit(eventProcessor);
    }

    public Runnable eventProcessor = new Runnable()
    {
        @Override
        public void run()
        {
            ArrayList<Event> out = new ArrayList<Event>();

            while (eventQueue.size() > 0)
            {
                Event event = eventQueue.pop();
                if (event == null)
                    continue;

                // Events of unknown format are dropped without being stored.
                if (event.getFormat() == EventFormat.unknown)
                {
                    continue;
                }

                Logger.debug(TAG, "analyticsModel handling new event");
                boolean b = handleEvent(event);
                if (b)
                    out.add(event);
            }

            // This runs after every pass, even when out is empty; the scheduler is signalled only
            // when enqueueEvents returns true.
            if ((storeHandler.enqueueEvents(out)) == true)
            {
                // signal scheduler
                TaskScheduler.getInstance(context).notifyScheduler(context);
            }
        }
    };

    public final void pullExistingAppsBackToQueue()
    {
        CspPolicyClient client = createPolicyClient(context, false, true);
        ArrayList<String> list = client.getAppIds();

        // setParent copies this parent's source name, so the client's requests are labelled
        // daemon.
        BasePolicyClient basePolicyClient=new BasePolicyClient();
        basePolicyClient.setSourceName("daemon");
        client.setParent(basePolicyClient);
        Logger.debug(TAG,"Before first SD call");
        for (String appId : list) {
            String json=null;
            try{
                // The policy is read in cache mode; an exception for one app skips only that app.
                PolicyResponse response = client.getPolicy(appId, CacheMode.cache);
                if(response !=null)
                json= response.getJsonString();
            }
            catch (Exception e){
                Logger.error(TAG,"CspGeneralException occurred in pullingExistingAppsBackToQueue");
                continue;
            }
            // Only apps with non-empty policy JSON get their staged events re-queued through
            // refreshPolicy.
            if(DataUtils.isNotEmpty(json)) {
                Logger.debug(TAG,"Policy for appId: " +appId);
                refreshPolicy(appId);
            }
        }
    }


}
