/*
 * Lets the user define a recurring internet time block for either a child profile or a single
 * device and sends it to the router. Times are kept as minutes since midnight in startTime and
 * endTime. onCreate seeds them from the current clock, TimePickerFragment callbacks change them
 * through onTimePicked, and the two labels show them formatted. Repeat days live in selectedDays,
 * which TimeControlRepeatActivity edits and onActivityResult reads back. addTimeBlock validates
 * the input, turns the day flags into weekdays and calls addWebTime on whichever target it finds,
 * finishing with RESULT_OK on success.
 */
package com.intel.shg.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;

import app.ui.base.BaseActivity;
import app.fragments.TimePickerFragment;
import app.device.util.DeviceUtils2;
import app.device.util.ScoreManager;
import app.error.ShpException;
import app.notification.AccessSchedule;
import app.notification.ChildProfile;
import app.notification.Device;
import app.notification.RouterApiBase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class AddInternetTimeBlockActivity extends BaseActivity implements TimePickerFragment.TimeSetListener {

    /**
     * Starts the screen for a device, passing its display name for the header and its id; no
     * profileId extra is put, so profileId stays null after onCreate.
     */
    public static void launchWithDevice(Activity a, Device d, String routerId) {
        Intent i = new Intent(a, AddInternetTimeBlockActivity.class);
        i.putExtra("name", d.getDisplayName());
        i.putExtra("deviceId", d.getId());
        i.putExtra("routerId", routerId);
        a.startActivityForResult(i, 1001);
    }

    /**
     * Profile counterpart of launchWithDevice; the caller supplies the display name directly, and
     * no deviceId extra is put.
     */
    public static void launchWithProfile(Activity a, String profileId, String name, String routerId) {
        Intent i = new Intent(a, AddInternetTimeBlockActivity.class);
        i.putExtra("name", name);
        i.putExtra("profileId", profileId);
        i.putExtra("routerId", routerId);
        a.startActivityForResult(i, 1001);
    }

    private TextView startTimeView;
    private TextView endTimeView;
    private TextView repeatView;
    private String profileId;
    private String deviceId;
    /**
     * Start of the block in minutes since midnight, e.g. 14:30 is 870; endTime uses the same unit
     * and the two are compared in validateInput.
     */
    private int startTime;
    private int endTime;
    /**
     * Localized day labels; used only in onCreate to decide how many entries selectedDays gets.
     */
    private String[] repeatDayNames = null;
    /**
     * One flag per repeat day, where 1 means selected; each index is passed to
     * AccessSchedule.Weekday.fromIndex in addTimeBlock, so the order must match that mapping.
     */
    private int[] selectedDays = null;

    /**
     * Renders an hour and minute in the device's 12- or 24-hour style; the calendar keeps today's
     * date and only its time fields matter. The result is lowercased, so in an English locale
     * 14:05 shows as "2:05 pm" in 12-hour mode.
     */
    private String formatTime(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);

        SimpleDateFormat formatter = DateFormat.is24HourFormat(this) ?  new SimpleDateFormat("HH:mm", Locale.getDefault()) : new SimpleDateFormat("h:mm a", Locale.getDefault());
        return formatter.format(cal.getTime()).toLowerCase();
    }

    /**
     * Opens the picker preset to a minutes-since-midnight value split into hour and minute, e.g.
     * 870 becomes 14 and 30; the tag comes back in onTimePicked to tell which field was edited.
     */
    private void showTimePicker(String tag, int time) {
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("hourOfDay", time / 60);
        bundle.putInt("minutes", time % 60);
        bundle.putBoolean("is24hrs", DateFormat.is24HourFormat(this));
        timePickerFragment.setArguments(bundle);
        timePickerFragment.show(getSupportFragmentManager(), tag);
    }

    /**
     * Stores the picked time as minutes and updates the matching label; an unknown tag returns
     * early, so neither value changes.
     */
    @Override
    public void onTimePicked(String tag, int hour, int minute) {
        TextView textView;

        if ("starttimepicker".equalsIgnoreCase(tag)) {
            startTime = hour * 60 + minute;
            textView = startTimeView;
        } else if ("endtimepicker".equalsIgnoreCase(tag)) {
            endTime = hour * 60 + minute;
            textView = endTimeView;
        } else {
            return;
        }

        textView.setText(formatTime(hour, minute));
    }

    /**
     * Bound from the layout; nothing is sent unless validateInput passes.
     */
    public void addTimeBlock(View v) {

        if (!validateInput())
            return;

        showProgressBar();
        // Both lookups run, and a profile found by id wins over a device; if neither is found,
        // only the generic failure dialog appears.
        ChildProfile profile = SHGApplication.getDataCache(routerId).profileService.findProfileById(profileId);
        Device device = SHGApplication.getDataCache(routerId).deviceList.findDevice(deviceId);

        // Converts the flag array to weekdays by position, e.g. flags 1,0,1 yield fromIndex(0) and
        // fromIndex(2).
        ArrayList<AccessSchedule.Weekday> selectedWeekdays = new ArrayList<>();
        for (int i = 0; i < selectedDays.length; i++) {
            if (selectedDays[i] == 1) {
                selectedWeekdays.add(AccessSchedule.Weekday.fromIndex(i));
            }
        }

        if (profile != null) {
            profile.addWebTime(startTime, endTime, selectedWeekdays, new RouterApiBase.Callback() {
                @Override
                public void onSuccess() {
                    hideProgressBar();
                    setResult(RESULT_OK);
                    // Only the profile path refreshes the score after a successful save; the
                    // device path below just finishes.
                    ScoreManager.getInstance().refreshScore();
                    finish();
                }

                @Override
                public void onError(ShpException e) {
                    // Error code 40053 gets the time-slot-limit dialog, whose button cancels and
                    // closes the screen; any other error shows a generic message and leaves the
                    // screen open.
                    if (e.errorCode == 40053) {
                        showErrorDialog(e, getString(R.string.time_slot_limit_exceeded_title),
                                        getString(R.string.time_slot_limit_exceeded), false, false,
                                        null,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                setResult(RESULT_CANCELED);
                                                finish();
                                            }
                                        });
                    }
                    else {
                        showErrorDialog(e, null, getString(R.string.msg_fail2), false, false);
                    }
                }
            });
        } else if (device != null) {
            device.addWebTime(startTime, endTime, selectedWeekdays, new RouterApiBase.Callback() {
                @Override
                public void onSuccess() {
                    hideProgressBar();
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onError(ShpException e) {
                    if (e.errorCode == 40053) {
                        showErrorDialog(e, getString(R.string.time_slot_limit_exceeded_title),
                                        getString(R.string.time_slot_limit_exceeded), false, false,
                                        null,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                setResult(RESULT_CANCELED);
                                                finish();
                                            }
                                        });
                    } else {
                        showErrorDialog(e, null, getString(R.string.msg_fail2), false, false);
                    }
                }
            });
        } else {
            hideProgressBar();
            //Error dialog
            showDialog(getString(R.string.msg_fail2), null);
        }

    }

    public void close(View v) {
        finish();
    }

    /**
     * Any RESULT_OK result is taken as the repeat chooser's answer, whatever the request code; the
     * returned array replaces selectedDays and the summary text is rebuilt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            selectedDays = data.getIntArrayExtra("selected_days");
            repeatView.setText(DeviceUtils2.getRepeatDaysText(this, selectedDays));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_time_block);
        startTimeView = (TextView) findViewById(R.id.startTime);
        endTimeView = (TextView) findViewById(R.id.endTime);
        repeatView = (TextView) findViewById(R.id.repeat);

        String name = getIntent().getStringExtra("name");
        TextView textView = (TextView) findViewById(R.id.textView);
        textView.setText(getString(R.string.add_time_block_header_msg, name));

        // selectedDays is sized from this resource array, so the array fixes how many day flags
        // exist, and all of them start selected.
        repeatDayNames = getResources().getStringArray(R.array.time_block_repeat_days);
        selectedDays = new int[repeatDayNames.length];
        // By default select all days of week.
        Arrays.fill(selectedDays, 1);

        profileId = getIntent().getStringExtra("profileId");
        deviceId = getIntent().getStringExtra("deviceId");

        //Start at the current time, end one hour later.
        int hour = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.HOUR_OF_DAY);
        int minute = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.MINUTE);
        startTimeView.setText(formatTime(hour, minute));
        startTime = hour * 60 + minute;

        // In the 23 o'clock hour the end is clamped to 23:59 instead of rolling past midnight,
        // e.g. a start of 23:20 (1400) ends at 1439. A start of exactly 23:59 gives an equal end,
        // which validateInput rejects until a time is changed.
        if (hour == 23) {
            //If the start time is in the 11 PM hour, end at 11:59 PM.
            minute = 59;
            endTime = hour * 60 + minute;
        } else {
            //Added 1 hour to the start time for end time value.
            hour += 1;
            // Example: a start of 14:30 (870) gives an end of 15:30 (930).
            endTime = hour * 60 + minute;
        }

        // hour and minute now hold the end values chosen above, not the start.
        endTimeView.setText(formatTime(hour, minute));

    }

    public void showEndTimePicker(View v) {
        showTimePicker("endtimepicker", endTime);
    }

    /**
     * Passes the current flags to the chooser with request code 0; the result arrives in
     * onActivityResult.
     */
    public void showRepeatChooser(View v) {
        Intent i = new Intent(this, TimeControlRepeatActivity.class);
        i.putExtra("selected_days", selectedDays);
        startActivityForResult(i, 0);
    }

    public void showStartTimePicker(View v) {
        showTimePicker("starttimepicker", startTime);
    }

    /**
     * Checks time order first, then that at least one day flag is 1, and reports only the first
     * rule that fails. The end must be strictly later than the start on the same day, so a block
     * cannot span midnight, e.g. 22:00 to 01:00 (1320 and 60) is rejected.
     */
    private boolean validateInput() {
        int message_id = -1;
        boolean isDaySelected = false;

        if (startTime >= endTime)
            message_id = R.string.err_msg_start_time_greater_than_endtime;
        else {
            for (int i : selectedDays) {
                if (i == 1) {
                    isDaySelected = true;
                    break;
                }
            }

            if (!isDaySelected) {
                message_id = R.string.err_msg_repeated_days_empty;
            }
        }

        // -1 means no rule failed; any other value is the string shown in the dialog.
        if (message_id != -1) {
            showDialog(getString(message_id), null);
            return false;
        }

        return true;
    }
}
