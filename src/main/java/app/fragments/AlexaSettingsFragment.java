/*
 * Lists the voice commands that a router's voice-assistant linkage offers. onCreateView reads the
 * router id and the assistant choice from the arguments, sets the header text, looks up the router
 * and, if it is found, picks the matching linkage and calls loadCommands. loadCommands fetches the
 * tasks asynchronously and fills the list with a CommandAdapter when they arrive.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.activities.VoiceSettingsActivity;

import app.error.ShpException;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.notification.Router;
import app.notification.VoiceControl;
import app.ui.adapters.CommandAdapter;
import app.ui.base.BaseActivity;

public class AlexaSettingsFragment extends BaseFragment {
    public RecyclerView recyclerView;
    public String routerId;
    /**
     * The chosen linkage of the router. It is null until onCreateView finds the router, and
     * loadCommands needs it to be set.
     */
    public VoiceControl router;
    public CommandAdapter adapter;

    public AlexaSettingsFragment() {
    }

    public static AlexaSettingsFragment newInstance() {
        return new AlexaSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alexa_settings, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.alexaCommandRecyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(llm);
        Bundle bundle = getArguments();
        // 1 is the default when there are no arguments or the key is absent. Only the value 2
        // switches the header label and the linkage to the alternative pair; any other value
        // behaves like 1.
        int voice = 1;
        if(bundle != null) {
            routerId = bundle.getString("routerId");
            voice = bundle.getInt(VoiceSettingsActivity.voiceKey, 1);
        }
        TextView descTv = (TextView) view.findViewById(R.id.alexa_command_descriptionTv);
        descTv.setText(String.format(getString(R.string.voice_command_header_msg), getString(voice == 2 ? R.string.google_home : R.string.alexa)));
        // If the router is not found, no linkage is chosen and no fetch starts, so the list stays
        // empty.
        Router mainRouter = RouterManager.getInstance().findRouter(routerId);
        if(mainRouter != null) {
            router = voice == 2 ? mainRouter.getGoogleLinkage() : mainRouter.getAlexaLinkage();
            loadCommands();
        }
        return view;
    }

    public final void loadCommands() {
        ((BaseActivity) getActivity()).showProgressBar();
        // The callback may run after the fragment has left the screen, so each branch checks
        // isFragmentGone before it touches the view or the activity.
        router.fetchTasks(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                if(isFragmentGone())
                    return;
                // The adapter is built from the task list that the linkage holds after the fetch,
                // and it is replaced on every load.
                adapter = new CommandAdapter(getActivity(), router.getTaskList());
                recyclerView.setAdapter(adapter);
                ((BaseActivity) getActivity()).hideProgressBar();
            }

            @Override
            public void onError(ShpException error) {
                if(isFragmentGone())
                    return;
                ((BaseActivity) getActivity()).showErrorDialog(error, null, getString(R.string.msg_fail), true, false);
            }
        });
    }
}
