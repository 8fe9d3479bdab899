/*
 * Shows the domain rules of one child profile whose status equals the status field, with a
 * delete-all action for that status. setupAdapter and reload both fetch all of the profile's
 * domains, keep those with a matching status in allowedDomains and feed that list to the adapter.
 * updateEmptyState reads both the full list and the filtered list. Delete-all passes the status to
 * the profile's setFilterMode. On success it reloads this tab and, when DomainExceptionsActivity
 * is the host, the all and blocked tabs as well. onResume repeats the reload while the fragment is
 * attached and the router is registered.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.device.util.DeviceUtils2;
import app.error.ShpException;
import app.notification.ChildProfile;
import app.notification.DomainRule;
import app.notification.RouterApiBase;
import app.ui.adapters.DomainExceptionAdapter;
import app.ui.base.BaseActivity;

public  class AllowedExceptionsFragment extends BaseFragment {
    public DomainExceptionAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * The filtered view of allDomains. It is cleared and refilled in place, so the adapter keeps
     * the same list object across reloads.
     */
    public List<DomainRule> allowedDomains = new ArrayList<>();
    /**
     * Every rule of the profile, unfiltered; updateEmptyState uses it to decide whether the empty
     * message shows.
     */
    public List<DomainRule> allDomains;
    public ChildProfile profile;
    public String profileId;
    public String routerId;
    public Button deleteAllButton;
    public TextView emptyMessageView;
    /** The status this tab lists; BlockedExceptionsFragment sets BLOCKED. */
    public DomainRule.DomainStatus status = DomainRule.DomainStatus.ALLOWED;
    /**
     * The string resource for the confirmation text, so that a tab with another status can show
     * its own wording.
     */
    public int deleteMessage = R.string.delete_allowed_message;

    public AllowedExceptionsFragment() {
    }

    public static AllowedExceptionsFragment newInstance() {
        return new AllowedExceptionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_allowed_exceptions, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            profileId = bundle.getString("profile_id");
            routerId = bundle.getString("routerId");
        }
        // setupAdapter reads this profile's domains immediately, so the lookup must succeed.
        profile = SHGApplication.getDataCache(routerId).profileService.findProfileById(profileId);
        emptyMessageView = (TextView) view.findViewById(R.id.domainList_empty_message);
        deleteAllButton = (Button) view.findViewById(R.id.deleteAll);
        recyclerView = (RecyclerView) view.findViewById(R.id.domainAllowedRecyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        setupAdapter();

        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)getActivity()).showDialog(getString(R.string.delete_all_dialog_title),
                        getString(deleteMessage),
                        getString(R.string.cancel), getString(R.string.delete_all),
                        true, null , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmDeleteAllowed();
                            }
                        });
            }
        });
        return view;
    }

    /**
     * The empty message depends on the whole profile, while the button depends only on this tab's
     * rules. Example: three rules, all with another status, leave the message hidden, the filtered
     * list empty and the button hidden.
     */
    public final void updateEmptyState() {
        if (allDomains.size() == 0) {
            emptyMessageView.setVisibility(View.VISIBLE);
            deleteAllButton.setVisibility(View.GONE);
        } else {
            emptyMessageView.setVisibility(View.GONE);
            deleteAllButton.setVisibility(View.VISIBLE);
        }
        if (allowedDomains.size() == 0) {
            deleteAllButton.setVisibility(View.GONE);
        }
    }

    public final void confirmDeleteAllowed() {
        ((BaseActivity) getActivity()).showProgressBar();
        // The tab's status goes to setFilterMode. On success, each tab that filters the same
        // domains is reloaded.
        profile.setFilterMode(status,
        new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                if(isFragmentGone())
                    return;
                reload();
                // Only DomainExceptionsActivity can hand out the sibling tabs; under any other
                // host only this tab refreshes.
                if (getActivity() instanceof DomainExceptionsActivity) {
                    AllExceptionsFragment allFragment = ((DomainExceptionsActivity) getActivity()).getAllFragment();
                    if (allFragment != null) {
                        allFragment.reload();
                    }
                    BlockedExceptionsFragment blockedFragment = ((DomainExceptionsActivity) getActivity()).getBlockedFragment();
                    if (blockedFragment != null) {
                        blockedFragment.reload();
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
        // Without a profile, the previous lists and the adapter stay as they are.
        if (profile == null) {
            return;
        }
        // Cleared before refilling so that rules from the last load do not linger. Example:
        // statuses ALLOWED, BLOCKED, ALLOWED with status ALLOWED give a two-item list in the
        // original order.
        allowedDomains.clear();
        allDomains = profile.getDomains();
        Iterator<DomainRule> iterator = allDomains.iterator();
        while (true) {
            boolean isWhiteListed;
            if (iterator.hasNext()) {
                DomainRule domain = iterator.next();
                if (domain.getStatus() == status) {
                    isWhiteListed = true;
                } else {
                    isWhiteListed = false;
                }
                if (!isWhiteListed) {
                    continue;
                } else {
                    allowedDomains.add(domain);
                }
            } else {
                break;
            }
        }
        // The empty state is updated before the adapter is notified and set again.
        adapter.domains = allowedDomains;
        updateEmptyState();
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Applies the same filtering as reload but also creates the adapter, so it must run once
     * before reload touches the adapter.
     */
    public void setupAdapter() {
        allowedDomains.clear();
        allDomains = profile.getDomains();
        boolean isWhiteListed;
        Iterator<DomainRule> iterator = allDomains.iterator();
        while (true) {
            if (iterator.hasNext()) {
                DomainRule domain = iterator.next();
                if (domain.getStatus() == status) {
                    isWhiteListed = true;
                } else {
                    isWhiteListed = false;
                }
                if (!isWhiteListed) {
                    continue;
                } else {
                    allowedDomains.add(domain);
                }
            } else {
                break;
            }
        }
        updateEmptyState();
        adapter = new DomainExceptionAdapter(getActivity(), allowedDomains);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isFragmentGone())
            return;
        // An unregistered router skips the reload, and the list keeps what it last showed.
        if(!DeviceUtils2.isDeviceRegistered(routerId))
            return;
        reload ();
    }

}
