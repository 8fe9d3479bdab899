/*
 * Wires the four FAQ rows and the menu button to one click handler. A row click launches
 * SupportFAQActivity; the category number comes from the row id and the title is the row's own
 * text.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.SupportFAQActivity;

/**
 * Help screen listing the FAQ categories; a row opens SupportFAQActivity with its title and
 * category (1 setup, 2 getting started, 3 using, 4 troubleshooting). Opened from HelpActivity
 * (argument fromRouterResetScreen) it has no menu button, since there is no drawer there.
 */
public class SupportFragment extends BaseFragment implements View.OnClickListener {

    public static SupportFragment newInstance() {
        return new SupportFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support, container, false);
        view.findViewById(R.id.faqSetup).setOnClickListener(this);
        view.findViewById(R.id.faqGettingStarted).setOnClickListener(this);
        view.findViewById(R.id.faqUsing).setOnClickListener(this);
        view.findViewById(R.id.faqTroubleshooting).setOnClickListener(this);
        View burgerIcn = view.findViewById(R.id.burgerIcn);
        // getArguments is null when the fragment is created through newInstance, so the menu
        // button stays visible in that case. It is hidden only when the flag is present and true.
        if (getArguments() != null && getArguments().getBoolean("fromRouterResetScreen")) {
            burgerIcn.setVisibility(View.GONE);
        } else {
            // The listener is attached only when the button is visible, so the burgerIcn case in
            // onClick runs only in that case.
            burgerIcn.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        int category;
        switch (v.getId()) {
            // The host must be a MainActivity at this point. Returning here skips the FAQ launch
            // below.
            case R.id.burgerIcn:
                ((MainActivity) getActivity()).openDrawer();
                return;
            case R.id.faqSetup:
                category = 1;
                break;
            case R.id.faqGettingStarted:
                category = 2;
                break;
            case R.id.faqUsing:
                category = 3;
                break;
            // Any other clicked id maps to category 4; of the wired views only faqTroubleshooting
            // reaches this branch.
            default:
                category = 4;
                break;
        }
        Intent intent = new Intent(getActivity(), SupportFAQActivity.class);
        intent.putExtra("category", category);
        // Only the FAQ rows get here, because the burgerIcn case returns early. Each row must be a
        // TextView, and its label becomes the screen title.
        intent.putExtra("title", ((TextView) v).getText().toString());
        startActivity(intent);
    }
}
