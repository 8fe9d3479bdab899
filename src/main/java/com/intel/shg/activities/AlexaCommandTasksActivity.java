/*
 * Shows a read-only list of the voice commands from the router's Alexa linkage and links to
 * VoiceSettingsActivity to manage them. onCreate resolves the router by id, wires the manage
 * button, starts loadCommandTasks and logs analytics. loadCommandTasks fetches the commands
 * asynchronously and only afterwards installs CommandTaskAdapter, which reads straight from
 * taskList whenever the list asks for data.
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

public class AlexaCommandTasksActivity extends BaseActivity {

    private ListView listView;
    private Router taskManager;
    private VoiceControl taskList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        taskManager = RouterManager.getInstance().findRouter(routerId);
        setContentView(R.layout.alexa_command_tasks_activity);
        listView = (ListView) findViewById(R.id.li_alexa_commands);
        Button btn_manage = (Button) findViewById(R.id.btn_manage);
        // The manage label takes the product name string as its format argument.
        btn_manage.setText(String.format(getString(R.string.manage_commands), getString(R.string.alexa)));
        btn_manage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AlexaCommandTasksActivity.this, VoiceSettingsActivity.class);
                // voiceKey is passed the value 1 unchanged, along with the router id, to the
                // settings screen.
                i.putExtra(VoiceSettingsActivity.voiceKey, 1);
                i.putExtra("routerId", routerId);
                startActivity(i);
            }
        });

        loadCommandTasks();

        Analytics.trackScreen("Voice Control Tasks", "Application", "Alexa", null, routerId);
        Analytics.trackEvent(getApplicationContext(), "show_voice_control_tasks", "Application", "Voice Control UI", "Voice Control Tasks", null, "Voice Control Tasks", "Alexa", routerId);

    }

    public void close(View view) {
        finish();
    }

    /**
     * Holds no copy of the commands: count, items and rows all read taskList.getCommandList()
     * live, which is why it is set as the adapter only after the fetch succeeds.
     */
    private class CommandTaskAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return taskList.getCommandList().size();
        }

        @Override
        public VoiceCommand getItem(int i) {
            return taskList.getCommandList().get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the adapter does not declare stable ids.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            VoiceCommand task = getItem(i);
            // A fresh row is inflated on each call and the recycled view is not reused.
            view = getLayoutInflater().inflate(R.layout.voice_task_row, null);
            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            TextView tv_answer = (TextView) view.findViewById(R.id.tv_answer);
            tv_title.setText(task.getTitle());
            tv_answer.setText(task.getCommand());
            return view;
        }
    }

    private void loadCommandTasks() {
        showProgressBar();
        // taskList has to be assigned before the fetch because the adapter reads it later.
        taskList = taskManager.getAlexaLinkage();
        taskList.fetchCommands(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                // Both callbacks return early if the screen is already destroyed, so no views are
                // touched after teardown.
                if(isActivityDestroyed())
                    return;

                hideProgressBar();
                listView.setAdapter(new CommandTaskAdapter());
            }

            @Override
            public void onError(ShpException e) {
                if(isActivityDestroyed())
                    return;

                showErrorDialog(e, null, getString(R.string.msg_fail), true, false);
            }
        });
    }
}
