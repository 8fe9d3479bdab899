/*
 * Builds a plain list dialog of every router known to RouterManager except the current routerId.
 * onCreate fills routers and names in the same order, so a tapped index maps straight back to its
 * Router. openRouter then saves the choice in Preferences, records an analytics event and restarts
 * the main screen for the new router in a cleared task. setTitle and setView run before
 * super.onCreate, which installs the dialog layout from them.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.activities.MainActivity;

import app.analytics.Analytics;
import app.client.core.prefs.Preferences;
import app.notification.Router;
import app.notification.RouterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the routers other than routerId. Tapping one stores it as the selected router and opens
 * the main screen for it as a fresh task. source names the screen that offered the switch:
 * 0 hard reset, 2 services turned off, 3 soft reset.
 */
public class RouterSwitchDialog extends androidx.appcompat.app.AlertDialog {

	public Context context;
	public String routerId;
	public int source;
	/**
	 * Filled in onCreate and kept index-aligned with the names shown in the list.
	 */
	public List<Router> routers = new ArrayList<>();

	public RouterSwitchDialog(Context context, boolean cancelable, String routerId, int source) {
		super(context);
		this.context = context;
		this.routerId = routerId;
		this.source = source;
		setCancelable(cancelable);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		List<String> names = new ArrayList<>();
		for (Router router : RouterManager.getInstance().routers) {
			// Routers are compared by id, so when only one router is known the list is empty.
			if (!router.getRouterId().equals(routerId)) {
				routers.add(router);
				names.add(router.getRouterName());
			}
		}
		ListView listView = new ListView(context);
		listView.setAdapter(new ArrayAdapter<>(context, R.layout.simple_list_item, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
				dismiss();
				openRouter(routers.get(index));
			}
		});
		setTitle(R.string.switch_router_view);
		setView(listView);
		super.onCreate(savedInstanceState);
	}

	public final void openRouter(Router router) {
		Preferences.getInstance(context).putString("selected_router_id", router.getRouterId());
		Map<String, String> map = new HashMap<>();
		map.put("secRouterId", router.getRouterId());
		// source 2 and 3 get their screen names, and 0 or any other value passes null.
		String screen = source == 2 ? "SHP Turn Off" : source == 3 ? "Soft Reset" : null;
		// The event's router id is the router being left, while secRouterId in the map names the
		// router chosen.
		Analytics.trackEvent(context, "router_switching", "Application", "Multi Router",
				"When the user switch the router", new String[]{"Success"}, screen,
				"When the user switch the router", routerId, map);
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("routerId", router.getRouterId());
		// NEW_TASK lets the start work from a context that is not an Activity, and CLEAR_TASK
		// drops the old screens so the main screen starts fresh for the new router.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
}
