/*
 * Connects API clients to the shared SdkManager, initializing it on first use and then setting up
 * each connected client. connect holds a fair lock, so calls run one at a time. If the manager is
 * not yet initialized, connect hands connectTask to a single worker and waits on the class monitor
 * until that task notifies or the timeout ends. A successful connect records the client, copies
 * its properties into the property store, initializes its APIs, flushes core data and reports to
 * the client's listener; notifyPolicyUpdate later reaches every recorded client.
 */
package app.core;

import csp.api.sdk.connection.client.CspApiClient;
import csp.api.sdk.connection.client.ConnectionResult;
import app.api.property.PropertyKey;
import app.api.service.ApiService;
import csp.api.sdk.connection.listener.ServiceConnectionListener;
import app.concurrent.BackgroundExecutor;
import app.logging.Logger;

import android.content.Context;

import csp.enrollment2.CdcPropertyStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class CspConnectionHandler
{
	public ReentrantLock lock = new ReentrantLock(true);
	
	/**
	 * Created once through double-checked locking in getInstance; volatile makes the published
	 * instance visible to other threads.
	 */
	public static volatile CspConnectionHandler instance;
	
	public static SdkManager cspService;
	
	public Context context;
	
	public static final String TAG = "b";
	
	/**
	 * Holds clients that connected successfully; connecting the same client again replaces its
	 * entry rather than adding a new one.
	 */
	public Map<CspApiClient, String> connectedClients = new HashMap<CspApiClient,String>();
	
	
	public static ExecutorService executor;
	
	public static CspConnectionHandler getInstance(final Context context)
	{
		Logger.debug(TAG,"CSPConnectionHandler get instance");
	    if (instance == null)
	    {
	        synchronized (CspConnectionHandler.class)
	        {
	            if (instance == null)
	            {
	            	Logger.debug(TAG,"CSPConnectionHandler get instance new instance");
	            	instance = new CspConnectionHandler(context);
	            }
	        }
	    }
	    Logger.debug(TAG,"CSPConnectionHandler returning instance");
	    return instance;
	}
	
	
	public CspConnectionHandler(Context context)
	{
		new AtomicBoolean(false);
		this.context = context.getApplicationContext();
		// cspService and executor are static and are reassigned by every construction, not only
		// the one made by getInstance.
		cspService =  SdkManager.getInstance(this.context);
		executor  = Executors.newFixedThreadPool(1);
	}


	public static String getTag() {
		return TAG;
	}


	public static  SdkManager getService() {
		return cspService;
	}
	
	
	public Runnable connectTask = new Runnable() {
		
		@Override
		public void run() 
		{
			Logger.debug(getTag(),"Inside connect runnable task");
			getService().initialize();
			
			synchronized (CspConnectionHandler.class)
			{
				Logger.debug(getTag(),"Connect runnable task synchronized block");
				// Wakes the connect call waiting on the class monitor; notify wakes a single
				// waiter.
				CspConnectionHandler.class.notify();
			}
		}
	};
	
	
	
	public ConnectionResult connect(final Context _context, final CspApiClient client, long timeout)
	{
		lock.lock();
		try
		{
			Logger.verbose(getTag(),"inside connect sync");
			// 4 is the failure code, 0 is success
			ConnectionResult result = new ConnectionResult(4);
			// A null context or client returns the failure result without calling any listener.
			if(_context != null && client != null)
			{
				if (!cspService.isInitialized())
				{
					// we have to yield the control back to calling threadthrough wait , WAIT / NOTIFY IMPL logic w.r.t to object monitor not the Threads
					synchronized (CspConnectionHandler.class)
					{
						try 
						{
							// Started while this thread holds the monitor, so the task's notify
							// cannot come before the wait.
							executor.execute(connectTask);
							Logger.debug(getTag(),"Inside connect synchonized block");
							// Waits at most timeout milliseconds; a timeout of zero waits until
							// notified.
							CspConnectionHandler.class.wait(timeout);
							Logger.debug(getTag(),"After connect wait over");
						} catch (InterruptedException e)
						{
							Logger.error(getTag(),"Interrupted Exception in Connect :"+e.getMessage());
							
						}
					}
					
				}
				
				// Rechecked after the wait, so a timeout still yields the real state.
				boolean isconnected =  getService().isInitialized();
			    Logger.debug(getTag(),"Connected status = "+isconnected);
				if(isconnected)
				{
					result=new ConnectionResult(0);
					
					Logger.debug(getTag(),"Connected client map size = "+connectedClients.size());
					connectedClients.put(client, client.toString());
					Logger.debug(getTag(),"Adding new client to connected map = "+connectedClients.size());
					
					if(client.getProperties() != null && !client.getProperties().isEmpty())
					{
						CdcPropertyStore pstore = new CdcPropertyStore(_context);
						
						for(PropertyKey k : client.getProperties().keySet())
						{
							// Each property value is stored in its String.valueOf form under the
							// key's name.
							pstore.setProperty(k.getName(), String.valueOf(client.getProperties().get(k)));
						}
						
					}
					Logger.debug(getTag(),"CDC propertystore set complete");
					
					HashMap<String, ApiService> apis = client.getApis();
					
					Logger.debug(getTag(),"Apis size="+apis.size());
					for(Map.Entry<String, ApiService> entry :  apis.entrySet())
					{
						String key = entry.getKey();
						Logger.debug(getTag(),"Initializing api :" +key);
						ApiService api = entry.getValue();
						// Every API of the client is initialized with the caller's context, one
						// after another on this thread.
						api.init(_context);
						Logger.debug(getTag(),"Initialization of api :" +key+" completed");
					}
					
					Logger.debug(getTag(),"APIs initialization complete");
					// Start the services only after connection established
					CspCoreService.getInstance(_context).flushCoreData();
					Logger.debug(getTag(),"CspCoreService started");
				}
				
				ServiceConnectionListener listener = client.getConnectionListener();
				Logger.debug(getTag(),"Getting service connection listener = "+listener);
				if(listener != null)
				{
					if(isconnected)
					{
						// The listener gets the success or failure result according to the state
						// rechecked after the wait.
						listener.onSuccess(result);
					}
					else
					{
						listener.onFailure(result);
					}
						
				}
			}
			
			return result;
		}
		finally
		{
			lock.unlock();
		}

	}
	
	
	public void connectAsync(final Context _context, final CspApiClient client)
	{
		
		BackgroundExecutor.submit(new Runnable() {
			
			@Override
			public void run() 
			{
				// Runs connect on a background executor with a fixed wait of 6000 milliseconds and
				// discards the result.
				connect(_context,client,6000L);
			}
		});
		
	}

	public void notifyPolicyUpdate(String key){
		if(connectedClients.size() > 0) {
			Set<CspApiClient> connectedapiList = connectedClients.keySet();
			for(CspApiClient client : connectedapiList){
				if(client != null && client.getPolicyListener() != null){
					// Each connected client that has a policy listener receives the key.
					client.getPolicyListener().onPolicyUpdate(key);
				}
			}
		}
	}
	
	public boolean isConnected(CspApiClient client)
	{
		// Membership uses the client's equals and hashCode as the map key.
		return connectedClients.containsKey(client);
	}
}
