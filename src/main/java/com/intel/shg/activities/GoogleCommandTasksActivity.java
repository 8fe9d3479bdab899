/*
 * Lists the voice commands of the router's Google linkage and offers a button to manage them.
 * onCreate looks up the router by the inherited routerId. loadTasks then fetches the command list
 * asynchronously and sets the list adapter only after the fetch succeeds. The adapter reads the
 * linkage's list on each call rather than keeping a copy.
 */
package com.intel.shg.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;

import app.analytics.Analytics;
import app.ui.base.BaseActivity;
import app.error.ShpException;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.notification.VoiceCommand;
import app.notification.VoiceControl;

public class GoogleCommandTasksActivity extends BaseActivity {

    public ListView taskList;

    public Router commandSource;
    public VoiceControl commandTasks;


    public static ListView getTaskList(GoogleCommandTasksActivity activity) {
        return activity.taskList;
    }

    public static VoiceControl getCommandTasks(GoogleCommandTasksActivity activity) {
        return activity.commandTasks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_command_tasks);

        commandSource = RouterManager.getInstance().findRouter(routerId);
        taskList = (ListView) findViewById(R.id.li_google_commands);

        Button btnManage = (Button) findViewById(R.id.btn_manage);
        // The manage_commands string is formatted with the Google Home name as its argument.
        btnManage.setText(String.format(getString(R.string.manage_commands), getString(R.string.google_home)));
        btnManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GoogleCommandTasksActivity.this, VoiceSettingsActivity.class);
                intent.putExtra(VoiceSettingsActivity.voiceKey, 2);
                intent.putExtra("routerId", routerId);
                startActivity(intent);
            }
        });

        loadTasks();

        Analytics.trackScreen("Voice Control Tasks", "Application", "GoogleHome", null, routerId);
        Analytics.trackEvent(getApplicationContext(), "show_voice_control_tasks", "Application", "Voice Control UI", "Voice Control Tasks", null, "Voice Control Tasks", "GoogleHome", routerId);

    }

    public void close(View view) {
        finish();
    }

    public final void loadTasks() {

        showProgressBar();
        // commandTasks is stored before the fetch so that the adapter later reads the same linkage
        // object the callback filled.
        commandTasks = commandSource.getGoogleLinkage();

        commandTasks.fetchCommands(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                // Both callbacks stop when the screen is already destroyed, so no views or dialogs
                // are touched after teardown.
                if (isActivityDestroyed()) {
                    return;
                }
                hideProgressBar();
                getTaskList(GoogleCommandTasksActivity.this).setAdapter(new CommandTaskAdapter());
            }

            @Override
            public void onError(ShpException errorObj) {
                if (isActivityDestroyed()) {
                    return;
                }
                showErrorDialog(errorObj, null, getString(R.string.msg_fail), true, false);
            }
        });

    }

    public class CommandTaskAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Count and items come straight from the linkage's current list, so rows reflect it at
            // the moment the list view asks.
            return getCommandTasks(GoogleCommandTasksActivity.this).getCommandList().size();
        }

        @Override
        public VoiceCommand getItem(int position) {
            return getCommandTasks(GoogleCommandTasksActivity.this).getCommandList().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VoiceCommand voiceTask = getItem(position);

            // A new row is inflated on every call instead of reusing convertView. Each row shows
            // the command's title and its command text.
            convertView = getLayoutInflater().inflate(R.layout.voice_task_row, null);

            TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            TextView tvAnswer = (TextView) convertView.findViewById(R.id.tv_answer);

            tvTitle.setText(voiceTask.getTitle());
            tvAnswer.setText(voiceTask.getCommand());

            return convertView;
        }

    }

}
