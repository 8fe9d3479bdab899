/*
 * Shows a scrolling notification list with an empty-state message, a hint text and arrow, and
 * pull-to-refresh. showNotifications supplies the data: the first call creates the adapter over
 * the given repository, and later calls swap the adapter's data and redraw. A local broadcast
 * receiver is registered with each created view and removed in onDestroyView. It redraws the list
 * and re-evaluates the empty state. Pull-to-refresh resets the router's data cache and requests
 * data again, stopping the spinner when the cache answers.
 */
package app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.activities.MainActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.cache.DataCache;
import app.device.util.DeviceRepository;
import app.ui.adapters.NotificationAdapter;
import app.ui.base.BaseActivity;

public class NotificationFragment extends BaseFragment {

    private NotificationAdapter notificationAdapter;
    private ImageView downArrowIcon;
    private TextView homeHintText;
    private RecyclerView notificationList;
    private SwipeRefreshLayout refreshLayout;
    private TextView noNotificationText;
    /**
     * Non-null only between onCreateView and onDestroyView; the null check there relies on this.
     */
    private NotificationReceiver notificationReceiver;

    private class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The adapter is null until showNotifications first runs, and getActivity is null once
            // detached; either makes the broadcast a no-op.
            if (null != notificationAdapter && getActivity() != null) {
                // Redraws when the action matches, or when the host MainActivity's current
                // fragment is not a NotificationFragment; the cast assumes a MainActivity host.
                if (intent.getAction().equalsIgnoreCase("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED") ||
                        !(((MainActivity) getActivity()).currentFragment instanceof NotificationFragment)) {
                    notificationAdapter.notifyDataSetChanged();
                }

                // The empty state is decided by the repository's device count, not by the
                // adapter's item count.
                setEmptyState(DeviceRepository.getInstance().getDevices().size() == 0);
            }
        }
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment NotificationFragment.
     */
    public static NotificationFragment newInstance() {
        return new NotificationFragment();
    }

    /**
     * Ignored once the fragment is gone or when the argument is null. Otherwise the empty state is
     * set from the singleton repository's device count, and the given repository becomes the
     * adapter's data.
     */
    public void showNotifications(DeviceRepository addrList) {
        if( isFragmentGone() ){
            return;
        }
        if (null != addrList) {
            setEmptyState(DeviceRepository.getInstance().getDevices().size() == 0);

            if (notificationAdapter == null) {
                notificationAdapter = new NotificationAdapter(getContext(), addrList, notificationList);
                notificationList.setAdapter(notificationAdapter);
            } else {
                // Reuses the existing adapter by replacing its data field directly, then redraws
                // everything.
                notificationAdapter.notificationManager = addrList;
                notificationAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list becomes INVISIBLE rather than GONE, so it keeps its layout space while the message
     * shows.
     */
    private void setEmptyState(boolean bEmpty) {
        noNotificationText.setVisibility(bEmpty ? View.VISIBLE : View.GONE);
        notificationList.setVisibility(bEmpty ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The hint text and the arrow always share one visibility; hiding uses INVISIBLE, so the
     * layout does not shift.
     */
    public void setHintVisible(boolean enable) {
        int visibility = (enable ? View.VISIBLE : View.INVISIBLE);
        homeHintText.setVisibility(visibility);
        downArrowIcon.setVisibility(visibility);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.notification_fragment, container, false);
        RelativeLayout notifViewArrow = (RelativeLayout) view.findViewById(R.id.notifViewArrowLayout);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        homeHintText = (TextView) view.findViewById(R.id.homeTvNotificationFragment);
        downArrowIcon = (ImageView) view.findViewById(R.id.downArrowIvNotificationFragment);
        noNotificationText = (TextView) view.findViewById(R.id.noNotificationTv);
        attachSwipeUpListener(notifViewArrow, View.VISIBLE);

        notificationList = (RecyclerView) view.findViewById(R.id.rv_notifications);
        final LinearLayoutManager listManager = new LinearLayoutManager(getContext());
        notificationList.setLayoutManager(listManager);
        notificationList.setItemAnimator(new DefaultItemAnimator());

        // Each view creation registers a new receiver instance, unregistered when the view is
        // destroyed. Only in-process local broadcasts with this action reach it.
        notificationReceiver = new NotificationReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificationReceiver, new IntentFilter("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
        return view;
    }

    @Override
    public void onDestroyView() {
        if (notificationReceiver != null) {
            // Unregistering here pairs with the registration in onCreateView; clearing the field
            // stops a second unregister if the view is destroyed again.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);
            notificationReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set here because refreshLayout is assigned in onCreateView, which runs before this.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                final String routerId = ((BaseActivity) getActivity()).getRouterId();
                DataCache cache = SHGApplication.getDataCache(routerId);
                // With no cache for this router, nothing is requested and the spinner is simply
                // stopped.
                if (cache == null) {
                    refreshLayout.setRefreshing(false);
                } else {
                    // The cache is reset before the request; the listener then stops the spinner
                    // whether or not the request failed.
                    cache.reset();
                    SHGApplication.getDataCache(routerId).requestData(new DataCache.Listener() {
                        public void onResult(DataCache.ApiError error) {
                            refreshLayout.setRefreshing(false);
                            // The error dialog appears only when the request fails and the
                            // screen is still shown; a successful refresh is silent.
                            if (error != null && !isFragmentGone()) {
                                ((BaseActivity) getActivity()).showErrorDialog(error.exception, null, getResources().getString(R.string.error_information_download), false, true);
                            }
                        }
                    });
                }
            }
        });
    }
}
