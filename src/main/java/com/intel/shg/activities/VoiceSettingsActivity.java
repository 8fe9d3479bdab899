/*
 * Builds the voice settings screen around one AlexaSettingsFragment. The fragment gets the router
 * id and the chosen voice value, and it holds the task list and the adapter that records the
 * toggles. The voice value also picks the commands button's label and the command screen it opens.
 * save sends the fragment's changed tasks through its router and clears them only on success.
 */
package com.intel.shg.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dlink.mcafee.defend.R;

import java.util.ArrayList;

import app.error.ShpException;
import app.fragments.AlexaSettingsFragment;
import app.notification.Permission;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.ui.base.BaseActivity;

/**
 * Voice assistant settings: the tasks the assistant (extra voiceKey, 1 = Alexa, 2 = Google; without
 * it the subscribed one) may run, allowed or denied and saved, and a link to its voice commands.
 */
public class VoiceSettingsActivity extends BaseActivity {

    /**
     * Used both as the Intent extra name and as the fragment argument key, so the two must stay
     * the same string.
     */
    public static String voiceKey = "voiceKey";

    /**
     * 0 means no choice, 1 and 2 pick an assistant; any value other than 2, including 0, gets the
     * first assistant's label and command screen.
     */
    public int voice;
    public AlexaSettingsFragment settingsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_settings);

        // A missing extra gives 0, which lets the router's subscription decide below.
        voice = getIntent().getIntExtra(voiceKey, 0);
        Router router = RouterManager.getInstance().findRouter(routerId);
        // When there is no router or no subscription, voice stays 0 and the fragment receives 0.
        if (voice == 0 && router != null && router.getSubscription() != null) {
            voice = router.getSubscription().isVoiceCommand() ? 1 : 2;
        }

        settingsFragment = AlexaSettingsFragment.newInstance();
        Bundle args = new Bundle();
        args.putString("routerId", routerId);
        args.putInt(voiceKey, voice);
        settingsFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.voiceSettingsContainer, settingsFragment).commit();

        Button btnCommands = (Button) findViewById(R.id.btn_commands);
        btnCommands.setText(String.format(getString(R.string.voice_commands_of), getString(voice == 2 ? R.string.google_home : R.string.alexa)));
        btnCommands.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VoiceSettingsActivity.this, voice == 2 ? GoogleCommandTasksActivity.class : AlexaCommandTasksActivity.class);
                intent.putExtra("routerId", routerId);
                startActivity(intent);
            }
        });
    }

    public void close(View view) {
        finish();
    }

    /**
     * Sends the tasks toggled since the list loaded.
     */
    public void save(View view) {
        showProgressBar();
        // A copy is sent: the cached tasks take its values after onSuccess has cleared the changes.
        settingsFragment.router.updateTaskStatus(new ArrayList<Permission>(settingsFragment.adapter.changedItems), new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                // The callback can arrive after the activity is gone; returning early keeps it
                // from touching the progress bar or the fragment's adapter.
                if (isActivityDestroyed())
                    return;
                hideProgressBar();
                // Cleared only on success, so after an error the toggles stay recorded and the
                // next save sends them again.
                settingsFragment.adapter.changedItems.clear();
            }

            @Override
            public void onError(ShpException e) {
                if (isActivityDestroyed())
                    return;
                showErrorDialog(e, null, getString(R.string.msg_fail), true, false);
            }
        });
    }
}
