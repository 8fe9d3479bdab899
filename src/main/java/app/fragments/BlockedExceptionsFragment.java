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
import java.util.List;

import app.device.util.DeviceUtils2;
import app.error.ShpException;
import app.notification.ChildProfile;
import app.notification.DomainRule;
import app.notification.RouterApiBase;
import app.ui.adapters.DomainExceptionAdapter;
import app.ui.base.BaseActivity;

/**
 * Tab showing only the profile's rules with status BLOCKED; the mirror of
 * AllowedExceptionsFragment.
 */
public class BlockedExceptionsFragment extends BaseFragment {
    public DomainExceptionAdapter adapter;
    public RecyclerView recyclerView;
    public List<DomainRule> blockedDomains = new ArrayList<>();
    public List<DomainRule> allDomains;
    public ChildProfile profile;
    public String profileId;
    public String routerId;
    public Button deleteAllButton;
    public TextView emptyMessageView;

    public static BlockedExceptionsFragment newInstance() {
        return new BlockedExceptionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blocked_exceptions, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            profileId = bundle.getString("profile_id");
            routerId = bundle.getString("routerId");
        }
        profile = SHGApplication.getDataCache(routerId).profileService.findProfileById(profileId);
        emptyMessageView = (TextView) view.findViewById(R.id.domainList_empty_message);
        deleteAllButton = (Button) view.findViewById(R.id.deleteAll);
        recyclerView = (RecyclerView) view.findViewById(R.id.domainBlockedRecyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        filterBlocked();
        adapter = new DomainExceptionAdapter(getActivity(), blockedDomains);
        recyclerView.setAdapter(adapter);

        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)getActivity()).showDialog(getString(R.string.delete_all_dialog_title),
                        getString(R.string.delete_blocked_message),
                        getString(R.string.cancel), getString(R.string.delete_all),
                        true, null , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmDeleteBlocked();
                            }
                        });
            }
        });
        return view;
    }

    /**
     * Refills blockedDomains in place (the adapter holds the same list) and sets the empty message
     * and delete-all button as the allowed tab does.
     */
    public final void filterBlocked() {
        blockedDomains.clear();
        allDomains = profile.getDomains();
        for (DomainRule domain : allDomains) {
            if (domain.getStatus() == DomainRule.DomainStatus.BLOCKED) {
                blockedDomains.add(domain);
            }
        }
        emptyMessageView.setVisibility(allDomains.size() == 0 ? View.VISIBLE : View.GONE);
        deleteAllButton.setVisibility(blockedDomains.size() == 0 ? View.GONE : View.VISIBLE);
    }

    public final void confirmDeleteBlocked() {
        ((BaseActivity) getActivity()).showProgressBar2();
        profile.setFilterMode(DomainRule.DomainStatus.BLOCKED,
        new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                if (getActivity() instanceof DomainExceptionsActivity) {
                    DomainExceptionsActivity.refreshAll((DomainExceptionsActivity) getActivity());
                }
                ((BaseActivity) getActivity()).hideProgressBar2();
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
        if (profile == null) {
            return;
        }
        filterBlocked();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isFragmentGone())
            return;
        if(!DeviceUtils2.isDeviceRegistered(routerId))
            return;
        reload();
    }

}
