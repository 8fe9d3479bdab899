/*
 * Lists the router's included devices that a child profile does not yet have, lets the user tick
 * them, and sends the ticked ones to profileService.assignDevices. onCreate resolves the profile
 * and fills availableDevices, and a touch listener toggles rows in selectedDevices and drives the
 * save icon. Saving for a profile under 13 goes through CoppaPrivacyActivity first, and its OK
 * result comes back through onActivityResult. A successful save sets RESULT_OK and finishes, so
 * the activity that called start receives the result under request code 0.
 */
package com.intel.shg.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;

import app.ui.adapters.DeviceAssignmentAdapter;
import app.ui.base.BaseActivity;
import app.ui.dialog.ItemClickTouchListener;
import app.device.util.DeviceOnlineComparator;
import app.device.util.ScoreManager;
import app.error.ShpException;
import app.notification.ChildProfile;
import app.notification.Device;
import app.notification.RouterApiBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DeviceAssignmentActivity extends BaseActivity {

    /**
     * Rows of the list in display order; a click position indexes straight into this list.
     */
    public final ArrayList<Device> availableDevices = new ArrayList<>();
    /**
     * Devices the user has ticked, shared with the adapter and sent as the assignment when saving.
     * Membership is tested with contains and remove, so it follows Device.equals.
     */
    public final ArrayList<Device> selectedDevices = new ArrayList<>();
    public ChildProfile profile;
    public DeviceAssignmentAdapter adapter;

    /**
     * Does nothing unless both activity and profileId are non-null; routerId is passed on as
     * given, even when null. onCreate reads the "profile_device" extra to look up the profile.
     */
    public static void start(Activity activity, String profileId, String routerId) {
        if (activity != null && profileId != null) {
            Intent intent = new Intent(activity, DeviceAssignmentActivity.class);
            intent.putExtra("routerId",routerId);
            intent.putExtra("profile_device", profileId);
            activity.startActivityForResult(intent, 0);
        }
    }

    // Briefly shows the pressed state of a ripple background
    public void flashRipple(final View view) {
        Drawable background = view.getBackground();
        // Only a RippleDrawable background on Lollipop or later is flashed; any other view is left
        // untouched.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && background instanceof RippleDrawable) {
            final RippleDrawable ripple = (RippleDrawable) background;
            ripple.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled });
            // The Handler binds to the calling thread's looper, so 200 ms later the state is reset
            // to an empty set on that same thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ripple.setState(new int[]{});
                }
            }, 200);
        }
    }

    /**
     * Profiles under 13 must pass the privacy screen, which returns under request code 1, before
     * anything is saved; older profiles save at once. Relies on profile having been set by
     * onCreate.
     */
    public void assignDeviceToProfile(View view) {
        if (profile.getAge() < 13) {
            startActivityForResult(new Intent(DeviceAssignmentActivity.this, CoppaPrivacyActivity.class)
                    .putExtra("routerId",routerId)
                    .putExtra("profileId",profile.getProfileId()), 1);
        } else {
            saveAssignments();
        }
    }


    public void closeDeviceAssignment(View view) {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code with RESULT_OK triggers a save, not only the privacy screen's request
        // 1.
        if (resultCode == Activity.RESULT_OK) {
            saveAssignments();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_assignment);


        final RecyclerView recyclerView = findViewById(R.id.rc_device_assignments);
        final String profileId = getIntent().getStringExtra("profile_device");
        final TextView description = findViewById(R.id.tv_description_device_assignment);


        final ImageView okButton = findViewById(R.id.ok_assignmentIv);
        // Save stays inactive until the click handler sees a first ticked device.
        okButton.setClickable(false);

        profile = SHGApplication.getDataCache(routerId).profileService.findProfileById(profileId);
        // Unknown profile id: close at once, before loadAvailableDevices, which needs the profile.
        if (profile == null) {
            finish();
            return;
        }
        availableDevices.addAll(loadAvailableDevices());

        // With nothing to assign, the description is centred instead: addRule(BELOW, 0) drops its
        // anchor to the hidden list. The early return means adapter is never created on this path.
        if (availableDevices.size() == 0) {
            description.setText(getString(R.string.no_device_available_for_assignment));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) description.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, 0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            description.setLayoutParams(params);
            recyclerView.setVisibility(View.GONE);
            return;
        }

        description.setText(getString(R.string.assign_info, profile.getName()));

        adapter = new DeviceAssignmentAdapter(this, availableDevices, selectedDevices);

        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(new ItemClickTouchListener(DeviceAssignmentActivity.this, new ItemClickTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position) {
                // A position equal to the list size has no device behind it, so it is ignored.
                if (position != availableDevices.size()) {
                    Device device = availableDevices.get(position);
                    if (selectedDevices.contains(device)) {
                        selectedDevices.remove(device);
                    } else {
                        selectedDevices.add(device);
                    }
                    if(null != parent.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.dev_assign_row)) {
                        flashRipple(parent.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.dev_assign_row));
                    }
                    if (selectedDevices.contains(device)){
                        parent.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.device_assignment_check).setVisibility(View.VISIBLE);
                    }
                    else{
                        parent.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.device_assignment_check).setVisibility(View.INVISIBLE);
                    }
                    // Only a change between zero and non-zero selections alters the icon. For
                    // example, ticking a first device enables it; a second tick finds it already
                    // clickable and returns; unticking the last one disables it again.
                    if (selectedDevices.size() > 0) {
                        if (okButton.isClickable()) {
                            return;
                        }
                        okButton.setClickable(true);
                            okButton.setImageResource(R.drawable.icn_save);
                    } else {
                        okButton.setClickable(false);
                        okButton.setImageResource(R.drawable.icn_save_disabled);
                    }
                }
            }
        }));
    }

    public void saveAssignments() {
        showProgressBar();
        // On success the list is refreshed, RESULT_OK is returned to the caller, the activity
        // finishes and the score is recomputed. On failure an error dialog is shown and the
        // activity stays open.
        SHGApplication.getDataCache(routerId).profileService.assignDevices(selectedDevices, profile, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                hideProgressBar();
                adapter.notifyDataSetChanged();
                setResult(Activity.RESULT_OK);
                finish();
                ScoreManager.getInstance().refreshScore();
            }

            @Override
            public void onError(ShpException error) {
                showErrorDialog(error, null, getString(R.string.msg_fail), false, false);
            }
        });
    }

    // Devices not yet assigned to the profile, sorted by online state
    public final Collection<? extends Device> loadAvailableDevices() {
        // Collections.sort reorders the list returned by getIncludedDevices in place, so the
        // results keep the online-state order.
        List<Device> devices = SHGApplication.getDataCache(routerId).deviceList.getIncludedDevices();
        List<Device> results = new ArrayList<>();
        Collections.sort(devices, new DeviceOnlineComparator());

        // This local list shadows the field: it holds the devices already on the profile, not the
        // user's picks. Ids are compared case-insensitively; for example, included "AA", "bb" and
        // "cc" checked against a profile holding "BB" yields "AA" and "cc".
        List<Device> selectedDevices = SHGApplication.getDataCache(routerId).profileService.getProfileDevices(profile);
        for (Device d : devices) {
            boolean include = true;
            for (Device s : selectedDevices) {
                if (d.getId().equalsIgnoreCase(s.getId())) {
                    include = false;
                }
            }
            if (include) {
                results.add(d);
            }
        }
        return results;
    }
}
