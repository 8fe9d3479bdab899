/*
 * Shows the voice setup entries for the router chosen in the host activity and hides each entry
 * that the router's subscription does not include. A tap opens VoiceSettingsActivity with a voice
 * type number and the router id. routerId is captured from the host in onCreateView and reused by
 * onClick.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dlink.mcafee.defend.R;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.VoiceSettingsActivity;

import app.notification.Router;
import app.notification.RouterManager;
import app.notification.Subscription;
import app.ui.base.BaseActivity;

/**
 * Voice setup panel of the main screen: one entry for each voice assistant the router's
 * subscription includes, each opening that assistant's voice settings.
 */
public class VoiceSetupFragment extends BaseFragment implements View.OnClickListener {
    public String routerId;

    public static VoiceSetupFragment newInstance() {
        return new VoiceSetupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voice_setup, container, false);
        view.findViewById(R.id.burgerIcn).setOnClickListener(this);
        view.findViewById(R.id.alexaSetupTv).setOnClickListener(this);
        view.findViewById(R.id.googleSetupTv).setOnClickListener(this);
        // Read from the host BaseActivity each time the view is built, so the panel follows
        // whichever router the host holds at that moment.
        routerId = ((BaseActivity) getActivity()).routerId;
        Router router = RouterManager.getInstance().findRouter(routerId);
        Subscription subscription = router == null ? null : router.getSubscription();
        // With no router, or a router without a subscription, both entries keep the visibility set
        // in the layout.
        if (subscription != null) {
            view.findViewById(R.id.alexaSetupTv).setVisibility(subscription.isVoiceCommand() ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.googleSetupTv).setVisibility(subscription.isVoiceGoogle() ? View.VISIBLE : View.GONE);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The host must be a MainActivity for the drawer call.
            case R.id.burgerIcn:
                ((MainActivity) getActivity()).openDrawer();
                break;
            case R.id.alexaSetupTv:
                // The voice type passed is 1 for the alexaSetupTv entry and 2 for googleSetupTv.
                // The router id is sent with it, so the settings screen acts on the same router as
                // this panel.
                startActivity(new Intent(getActivity(), VoiceSettingsActivity.class)
                        .putExtra(VoiceSettingsActivity.voiceKey, 1).putExtra("routerId", routerId));
                break;
            case R.id.googleSetupTv:
                startActivity(new Intent(getActivity(), VoiceSettingsActivity.class)
                        .putExtra(VoiceSettingsActivity.voiceKey, 2).putExtra("routerId", routerId));
                break;
        }
    }
}
