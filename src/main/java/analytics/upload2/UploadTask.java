/*
 * Uploads the stored events of one app and event type pair to the services its policy whitelists,
 * recording progress in an AnalyticsUploadStatus. uploadEvents looks up the policy and resolves
 * URLs per service, then repeatedly reads the pair's rows from EventStore, drops invalid rows in
 * groupByEventType, splits the rest into requests in buildBatches and sends each through
 * postBatch, deleting rows whose requests were accepted. lastError and telemetry are shared fields
 * that these methods overwrite as they run.
 */
package analytics.upload2;

import android.content.Context;

import app.core.BasePolicyClient;
import app.servicediscovery.ServiceDiscoveryClient;
import app.error2.ErrorFactory;
import app.error2.ErrorInfo;
import app.error2.HttpException;
import app.event.model.ConfigManager;
import app.event.model.Event;
import app.event.model.EventFormat;
import app.event.model.EventSettings;
import app.event.model.QueuedEvent;
import app.eventdb.EventStore;
import app.telemetry.filter.SemanticsFilter;
import policy.url.HttpClient;
import policy.url.HttpResponse;
import karma.upload.AnalyticsUploadStatus;
import app.mobile.sdk.core.common.HttpMethod;
import app.model.RegexResult;
import app.data.DataUtils;
import app.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class UploadTask extends BasePolicyClient{

	public final static String TAG= "c";

	public Context context = null;
	public ConfigManager policies;
	public ErrorInfo lastError;		
	public AnalyticsUploadStatus telemetry=null;
	
	/**
	 * Sets the inherited appId and sourceName values and starts with an empty ErrorInfo, so
	 * getLastError is non-null before any upload.
	 */
	public UploadTask(Context context, ConfigManager policies){
		this.context = context;
		this.policies = policies;
		appId= "analyticsuploadtask";
		sourceName="scheduler";
		lastError = new ErrorInfo();
		telemetry = new AnalyticsUploadStatus(context);
	}
	

	/**
	 * Creates {@link ServiceDiscoveryClient} 
	 * @param context
	 * @return {@link ServiceDiscoveryClient} 
	 */
	@SuppressWarnings("javadoc")
	public ServiceDiscoveryClient createDeviceInfo(Context context){
		return new ServiceDiscoveryClient(context);
	}

	/**
	 * Creates {@link BatchBuilder} 
	 * @param context 
	 * @param policy 
	 * @param ep 
	 * @param appId 
	 * @param evetType 
	 * @return {@link BatchBuilder} 
	 */
	@SuppressWarnings("javadoc")
	public BatchBuilder createBatchBuilder(Context context,EventSettings policy,String ep,String appId,String evetType){
		return new BatchBuilder(context,policy,ep,appId,evetType);
	}

	/**
	 * Creates {@link HttpClient} 
	 * @param context 
	 * @param appId 
	 * @param ep 
	 * @return {@link HttpClient} 
	 */
	@SuppressWarnings("javadoc")
	public HttpClient createHttpClient(Context context, String appId,String ep){
		return new HttpClient(context,appId,ep);
	}

	/**
	 * performs scheduled task of uploading data onto analytics server
	 * 
	 * @param entry
	 * @return status - true if any event is deleted, false otherwise
	 */
	public RegexResult<Boolean> uploadEvents(QueuedEvent entry) {
		lastError = getLastError();
		// A fresh status object per run, so keys written below belong to this entry only;
		// groupByEventType and deleteEvents hand this same object to the store.
		telemetry = new AnalyticsUploadStatus(context);
		// The early returns below hand back this result without setResult or setSuccess having
		// been called.
		RegexResult<Boolean> result = new RegexResult<Boolean>();
		int eventListSize = 0; 
		int totalRequests = 0; 
		int successRequests = 0; 
		int deletedEventsCount = 0; 
		int invalidEventsSet = 0; 
		int invalidBatchSize = 0; 
		// Cleared only when a request fails on every endpoint; the other exits are plain breaks
		// out of the read loop.
		boolean isLoopRunning = true;

		HashMap<String, ArrayList<String>> endpoints = null;

		telemetry.putStatus("appId",entry.getEventName());
		telemetry.putStatus("eventType",entry.getCategory());

		// Assert non empty entity
		if (!DataUtils.isNotEmpty(entry.getEventName()) || !DataUtils.isNotEmpty(entry.getCategory())){
			telemetry.putStatus("validation_faiure","Invalid upload info details appid="+entry.getEventName()+": event type = "+entry.getCategory());
			return result;
		}

		Logger.info(TAG, String.format("starting upload for appid:%s eventtype:%s", entry.getEventName(),
				entry.getCategory()));

		// Policies need to be non null
		EventSettings policy = policies.getWithDefault(entry.getEventName(), entry.getCategory());
		if (policy == null) {
			telemetry.putStatus("policy_failure", "Analytics policy is null");
			Logger.error(TAG, String.format("Failed to get policy for appid:%s eventtype:%s",
					entry.getEventName(), entry.getCategory()));
			return result;
		}

		// sd urls need to be non empty
		endpoints = resolveEndpoints(entry, policy.getWhitelist());
		// Maps each whitelisted service that resolved to its URL list; null comes back when the
		// policy whitelists nothing, and an empty map when no service resolved.
		if (endpoints == null || endpoints.isEmpty()) {
			telemetry.putStatus("sd_failure","SD Url list is empty");
			Logger.error(TAG, String.format("Failed to get sd urls for appid:%s eventtype:%s",entry.getEventName(), entry.getCategory()));
			return result;
		}

		// Session ids seen in earlier passes; each pass re-reads the store with no offset, so if
		// rows A and B come back again because no accepted request removed them, counter stays 0
		// and the loop ends instead of spinning.
		HashSet<String> localRowIds = new HashSet<String>();

		// get all events of given app and eventtype
		while (isLoopRunning) {

			Logger.debug(TAG, "Inside while loop");

			ArrayList<Event> events = createAppStore(context).getEvents(entry.getEventName(),
					entry.getCategory());

			if (events == null || events.isEmpty()) {
				if (eventListSize == 0) {
					telemetry.putStatus("event_list_from_db", "Event list is empty");
				}
				Logger.debug(TAG, String.format("No events from db for appid:%s eventtype:%s",
						entry.getEventName(), entry.getCategory()));
				break;
			}

			ArrayList<String> eventIdsToDelete = new ArrayList<String>();
			// To check if records are new well
			int counter = 0;
			for (Event event : events) {
				if (!localRowIds.contains(event.getSessionId())) {
					counter++;
					localRowIds.add(event.getSessionId());
				}
				// Every id of the pass, new or repeated, goes here; this list is deleted only when
				// no batch could be built.
				eventIdsToDelete.add(event.getSessionId());

			}
			// verify we have some new items well other are rejected as they
			// already went to processing
			if (counter == 0) {
				Logger.debug(TAG, "No new items are added. Exiting from the loop");
				break;
			}

			eventListSize += events.size();

			Logger.debug(TAG, String.format("Executing sql batch with events size:%d appid:%s eventtype:%s",events.size(), entry.getEventName(), entry.getCategory()));
			telemetry.putStatus("event_list_from_db",eventListSize+"");


			// seperate the event on the basis of source id
			HashMap<String, ArrayList<Event>> sourceIdToEvents = groupByEventType(events);
			if (sourceIdToEvents == null || sourceIdToEvents.isEmpty()) {
				invalidEventsSet+=sourceIdToEvents.size();
				telemetry.putStatus("events_set_filtered",invalidEventsSet+"");
				Logger.error(TAG, String.format("Failed to convert events to sourceidtoevents for appid:%s eventtype:%s", entry.getEventName(), entry.getCategory()));
				// An empty map means every row was invalid and groupByEventType already deleted
				// it, so the next pass reads whatever remains.
				continue;
			}

			// seperate batches sourceid wise and then json and raw events
			ArrayList<UploadRequest> batches = buildBatches(entry, policy, sourceIdToEvents);
			if (batches == null || batches.isEmpty()) {
				invalidBatchSize++;
				telemetry.putStatus("zero_batch_size",invalidBatchSize+"");
				Logger.error(TAG, String.format("Failed to create batch for appid:%s eventtype:%s", entry.getEventName(), entry.getCategory()));
				// Rows that produced no request are deleted so the next read does not return them
				// again.
				deleteEvents(eventIdsToDelete);
				continue;
			}

			totalRequests += batches.size();
			telemetry.putStatus("total_requests",totalRequests+"");

			// Called once per pass that has requests, against the single saveSessionEnd at the end
			// of the run.
			telemetry.saveSessionStart(entry.getEventName(), entry.getCategory());	
			ArrayList<String> deleteIds = new ArrayList<String>();
			// Requests are sent in order; deleteIds collects only ids of requests accepted before
			// any failure, and those are still deleted after the loop.
			for (UploadRequest request : batches) {
				boolean localSuccess = false;
				
				// Every service is tried even after one accepts, so a request counts as sent when
				// at least one service took it.
				for (Map.Entry<String, ArrayList<String>> ep : endpoints.entrySet()) {
					if (postBatch(ep.getKey(), ep.getValue(), request)) {
						localSuccess = true;
						lastError = new ErrorInfo();
					}
				}

				// if a request fails on all endpoints, stop uploading
				if (!localSuccess) {
					Logger.error(TAG, String.format("Failed to post events for appid:%s eventtype:%s", entry.getEventName(), entry.getCategory()));
					isLoopRunning = false;
					// Later requests of this pass are skipped and their rows are not deleted.
					break;
				}
				lastError = new ErrorInfo();
				deleteIds.addAll(request.getEventIds());
				successRequests++;
			}

			deleteEvents(deleteIds);
			// Only rows of accepted requests are counted; rows removed by filtering or failed
			// batch building are not.
			deletedEventsCount += deleteIds.size();
			telemetry.putStatus("success_requests",successRequests+"");
						
		}
		Logger.debug(TAG, "deletedEventsCount=" + deletedEventsCount);
		telemetry.putStatus("upload_status",(totalRequests == successRequests)+"");
		telemetry.putStatus("delete_event_size",deletedEventsCount+"");
		// result is true when at least one row was deleted after an accepted post; success is true
		// when every built request was accepted, so 3 of 3 gives true and 2 of 3 gives false, and
		// a run with no requests also gives true.
		boolean status = deletedEventsCount > 0;
		result.setResult(status);
		result.setSuccess((totalRequests==successRequests));
		telemetry.saveSessionEnd(entry.getEventName(), entry.getCategory());
		return result;
	}

	public final ArrayList<UploadRequest> buildBatches(QueuedEvent entry,
			EventSettings policy,
			HashMap<String, ArrayList<Event>> sourceIdToEvents) {
		// Returns null only for null or empty input; otherwise a list that may be empty.
		if (sourceIdToEvents == null || sourceIdToEvents.isEmpty()) {
			return null;
		}

		ArrayList<UploadRequest> requests = new ArrayList<UploadRequest>();
		for (Map.Entry<String, ArrayList<Event>> entries : sourceIdToEvents
				.entrySet()) {
			String serviceId = entries.getKey();
			ArrayList<Event> jsons = new ArrayList<Event>();
			ArrayList<Event> raws = new ArrayList<Event>();

			// separate into raw and json
			for (Event event : entries.getValue()) {
				// Rows of any other format fall into neither list; groupByEventType has already
				// removed the unknown ones.
				if (event.getFormat() == EventFormat.raw) {
					raws.add(event);
				} else if (event.getFormat() == EventFormat.json) {
					jsons.add(event);
				}
			}

			// Create json bulk
			ArrayList<UploadRequest> groupedRequests;
			// One json and one raw builder per service id; each gets its list even when empty, and
			// only non-empty results are kept.
			BatchBuilder builder = createBatchBuilder(context, policy,
					serviceId, entry.getEventName(), entry.getCategory());
			groupedRequests = builder.build(jsons);
			if (groupedRequests != null && !groupedRequests.isEmpty()) {
				requests.addAll(groupedRequests);
			}
			RawBuilder rawBuilder = createRawBuilder(context, policy,
					serviceId, entry.getEventName(), entry.getCategory());
			try {
				groupedRequests = rawBuilder.build(raws);
			} catch (OutOfMemoryError ex) {
				Logger.error(TAG, ex.getMessage());
				groupedRequests = null;
			}
			if (groupedRequests != null && !groupedRequests.isEmpty()) {
				requests.addAll(groupedRequests);
			}
		}
		return requests;
	}

	public final HashMap<String, ArrayList<String>> resolveEndpoints(QueuedEvent entry, ArrayList<String> whiteListedServices){
		ArrayList<String> events;
		// With no whitelisted services nothing is resolved, and uploadEvents treats the null as a
		// discovery failure.
		if (whiteListedServices == null || whiteListedServices.isEmpty()){
			return null;
		}

		HashMap<String, ArrayList<String>> endpoints = new HashMap<String, ArrayList<String>>();

		for (String app : whiteListedServices){
			// Each service is looked up first under the entry's app id, then under the fixed id
			// string; lastError takes the discovery client's error whenever a lookup returns
			// nothing.
			ServiceDiscoveryClient sd  = createDeviceInfo(context);
			events = sd.getUrls(entry.getEventName(), HttpMethod.GET.getValue(), app);
			if(events == null || events.isEmpty()){
				lastError = sd.getErrorReporter();
				// fall back to the fixed application id
				events = sd.getUrls("YOUR_APP_ID", HttpMethod.GET.getValue(), app);
			}
			if (events != null && !events.isEmpty()){
				// Services with no URLs after both lookups are left out of the map.
				endpoints.put(app,events);
			}
			else{
				lastError = sd.getErrorReporter();
			}
		}

		// Any resolved service clears lastError: whitelist [s1, s2] with only s1 resolving yields
		// {s1: urls} and an empty ErrorInfo, so s2's error is not kept.
		if (!endpoints.isEmpty()){
			lastError = new ErrorInfo();
		}
		return endpoints;
	}

	/**
	 * Convert list of events to source id to event map
	 * 
	 * @param evenLst
	 * 
	 * @return sourceid to event
	 */
	public final HashMap<String, ArrayList<Event>> groupByEventType(ArrayList<Event> evenLst) {
		// Groups by source id despite the method name; rejected rows are deleted from the store
		// right here, before any upload, so the returned map can be empty for a non-empty list.
		if (evenLst == null || evenLst.isEmpty()) {
			return null;
		}

		ArrayList<String> deleteList = new ArrayList<String>();
		SemanticsFilter validator = createValidator();
		HashMap<String, ArrayList<Event>> sourceIdToEventMap = new HashMap<String, ArrayList<Event>>();

		// Events of unknown format or matched by the filter are marked for deletion
		for (Event rec : evenLst) {
			if (rec.getFormat() == EventFormat.unknown || validator.matches(rec)) {
				deleteList.add(rec.getSessionId());
				Logger.error(TAG, String.format("INvalid event with rowid:%s detected.marking it for deletion",
						String.valueOf(rec.getSessionId())));
				continue;
			}
			String sourceId = rec.getSourceId();
			if (sourceIdToEventMap.containsKey(sourceId)) {
				sourceIdToEventMap.get(sourceId).add(rec);
			} else {
				ArrayList<Event> eventList = new ArrayList<Event>();
				eventList.add(rec);
				sourceIdToEventMap.put(sourceId, eventList);
			}

		}

		// delete unsupported events
		if (deleteList.size() > 0) {
			EventStore appStore= createAppStore(context);
			appStore.deleteEventsByRowIds(deleteList,telemetry);
		}

		return sourceIdToEventMap;
	}


	/**
	 * Post events.
	 * @param appId
	 * @param eps
	 * @param request
	 * @return True if posting to any of the end points was successful. 
	 */
	public final boolean postBatch( String appId, ArrayList<String>  eps, UploadRequest request){
		// Tries the URLs in order and returns on the first post that does not throw HttpException;
		// appId here is the service key from resolveEndpoints.
		boolean uploadSuccess = false;
		for (String ep : eps){

			if(ep == null || ep.isEmpty() || ep.equalsIgnoreCase("null"))
			{
				continue;
			}

			// A new client per URL, built from the request's service id and this service, with
			// this task as caller.
			HttpClient client = createHttpClient(context,request.getServiceId(),appId);
			client.setCaller(this);

			String responseStr = null;
			int responseCode;
			HttpResponse apppackage = null;
			try{

				HashMap<String,String> headers = request.getHeaders();
				if(headers != null){
				for(Map.Entry<String, String> entry: headers.entrySet())
				{
					client.addHeader(entry.getKey(), entry.getValue());
				}
				}

				// Both comparisons ignore case; instrumentation is enabled only when the token and
				// the service id both match the fixed strings.
				if (request.getAuthToken().equalsIgnoreCase("instru")
						&& request.getServiceId().equalsIgnoreCase("YOUR_APP_ID")){
					client.enableInstrumentation();
				}

				apppackage = client.post(ep + "PostAnalyticsData", request.getType(), request.getEndpoint(), "YOUR_APP_ID");

				responseStr = "Successfully uploaded telemetry record to server";
				Logger.info(TAG, responseStr);

				// A post that returns null still counts as success, recorded with body "null" and
				// code -1.
				if(apppackage != null)
				{
					responseStr = apppackage.getBody();
					responseCode = apppackage.getStatusCode();
				}
				else
				{
					responseStr = "null";
					responseCode = -1;
				}
			
				// Success values go through putOrAppendStatus, while the failure path below uses
				// putStatus.
				telemetry.putOrAppendStatus("http_response",responseStr,true);
				telemetry.putOrAppendStatus("url",ep,true);
				telemetry.putOrAppendStatus("http_response_code",responseCode+"",true);

				uploadSuccess=true;
			}
			catch(HttpException ex){

				// lastError is replaced only when the client kept a response; a failure without
				// one leaves the previous error in place.
				if (client.getLastResponse() != null){
					ErrorInfo einfo = ErrorFactory.createNetworkError(client.getLastResponse(),request.getServiceId(),appId);

					responseStr = client.getLastResponse().getBody();
					responseCode = client.getLastResponse().getStatusCode();
					lastError = einfo;
				}
				else
				{
					responseStr ="null";
					responseCode = -1;
				}
				
				telemetry.putStatus("http_response",responseStr);
				telemetry.putStatus("url",ep);
				telemetry.putStatus("http_response_code",responseCode+"");
				telemetry.putStatus("http_exception",ex.getMessage());

				responseStr = String.format("REST call failed, %s", ex.getMessage());
				Logger.error(TAG, responseStr);
				continue;
			}

			return uploadSuccess;
		}

		// Reached only when every URL was skipped or threw, so this is false.
		return uploadSuccess;
	}

	/**
	 * Creates {@link EventStore}
	 * @param context
	 * @return {@link EventStore}
	 */
	@SuppressWarnings("javadoc")
	public EventStore createAppStore(Context context){
		return new EventStore(context);
	}

	
	/**
	 * Creates {@link RawBuilder} 
	 * @param context
	 * @param policy
	 * @param serviceId
	 * @param appid
	 * @param eventType
	 * @return Returns {@link RawBuilder}
	 */
	@SuppressWarnings("javadoc")
	public RawBuilder createRawBuilder(Context context,
			EventSettings policy, String serviceId, String appid,
			String eventType) {
		return new RawBuilder(context, policy, serviceId, appid, eventType);
	}

	/**
	 * Deletes events from upload db
	 * @param eventIds
	 */
	public final void deleteEvents(ArrayList<String> eventIds) {
		EventStore appStore = new EventStore(context);
		appStore.deleteEventsByRowIds(eventIds,telemetry);		
	}
	/**
	 * Returns last error encountered during upload
	 * @return
	 * 
	 */
	public ErrorInfo getLastError(){
		// Returns the field as last set by resolveEndpoints, postBatch or an accepted request,
		// which resets it to an empty ErrorInfo.
		return lastError;
	}

	/**
	 * Creates {@link SemanticsFilter}
	 * @return Returns {@link SemanticsFilter}
	 */
	@SuppressWarnings("javadoc")
	public SemanticsFilter createValidator() { return new SemanticsFilter();}
}
