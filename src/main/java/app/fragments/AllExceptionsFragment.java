/*
 * Shows every domain exception rule of one child profile, with a delete-all action. onCreateView
 * reads the profile id and router id from the arguments, finds the profile in that router's data
 * cache and builds the list through setupAdapter. Delete-all asks for confirmation and then clears
 * the domains on the router. It then reloads this list and, when DomainExceptionsActivity is the
 * host, the allowed tab as well. onResume reloads whenever the fragment is attached and the router
 * is registered.
 */
package app.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.activities.DomainExceptionsActivity;

import java.util.List;

import app.device.util.DeviceUtils2;
import app.error.ShpException;
import app.notification.ChildProfile;
import app.notification.DomainRule;
import app.notification.RouterApiBase;
import app.ui.adapters.DomainExceptionAdapter;
import app.ui.base.BaseActivity;

public class AllExceptionsFragment extends BaseFragment {
    public DomainExceptionAdapter adapter;
    public RecyclerView recyclerView;
    public ChildProfile profile;
    public String profileId;
    public String routerId;
    /**
     * The list the adapter holds; reload replaces it with a fresh one from the profile.
     */
    public List<DomainRule> domains;
    public Button deleteAllButton;
    public TextView emptyMessageView;

    public AllExceptionsFragment() {
    }

    public static AllExceptionsFragment newInstance() {
        return new AllExceptionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_exceptions, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            profileId = bundle.getString("profile_id");
            routerId = bundle.getString("routerId");
        }
        // routerId selects the data cache. setupAdapter reads this profile's domains straight
        // away, so the lookup must succeed here.
        profile = SHGApplication.getDataCache(routerId).profileService.findProfileById(profileId);
        deleteAllButton = (Button) view.findViewById(R.id.deleteAll);
        emptyMessageView = (TextView) view.findViewById(R.id.domainList_empty_message);

        recyclerView = (RecyclerView) view.findViewById(R.id.domainAllRecyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        setupAdapter();

        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)getActivity()).showDialog(getString(R.string.delete_all_dialog_title),
                        getString(R.string.delete_all_message),
                        getString(R.string.cancel), getString(R.string.delete_all),
                        true, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmDeleteAll();
                            }
                        });
            }
        });

        return view;
    }

    /**
     * With no rules, the empty message takes the place of the delete-all button; with one or more
     * rules, the button shows and the message hides.
     */
    public final void updateEmptyState() {
        if (domains.size() == 0) {
            emptyMessageView.setVisibility(View.VISIBLE);
            deleteAllButton.setVisibility(View.GONE);
        } else {
            emptyMessageView.setVisibility(View.GONE);
            deleteAllButton.setVisibility(View.VISIBLE);
        }
    }

    public final void confirmDeleteAll() {
        ((BaseActivity) getActivity()).showProgressBar();
        // The progress bar shown above is hidden only in onSuccess; onError shows an error dialog
        // instead.
        profile.clearAllDomains(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                if(isFragmentGone())
                    return;
                reload();
                // The allowed tab filters the same profile's domains, so it is reloaded to match.
                // The lookup is skipped for any other host activity.
                if (getActivity() instanceof DomainExceptionsActivity) {
                    AllowedExceptionsFragment fragment = ((DomainExceptionsActivity) getActivity()).getAllowedFragment();
                    if (fragment != null) {
                        fragment.reload();
                    }
                }
                ((BaseActivity) getActivity()).hideProgressBar();
            }

            @Override
            public void onError(ShpException error) {
                if(isFragmentGone())
                    return;
                ((BaseActivity) getActivity()).showErrorDialog(error, null, null, false, false);
            }
        });
    }

    public void reload() {
        ChildProfile profile = this.profile;
        // A missing profile leaves the current list as it is.
        if (profile == null) {
            return;
        }
        // Order matters: the empty state is computed from the new list before the adapter is
        // notified and set again.
        domains = profile.getDomains();
        adapter.domains = domains;
        updateEmptyState();
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);
    }

    public void setupAdapter() {
        domains = profile.getDomains();
        updateEmptyState();
        adapter = new DomainExceptionAdapter(getActivity(), domains);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isFragmentGone())
            return;
        // No reload happens for a router that isDeviceRegistered reports as unregistered, so the
        // list keeps what it last showed.
        if(!DeviceUtils2.isDeviceRegistered(routerId))
            return;
        reload ();
    }
}
