/*
 * Shows domain rules, each row with a label, a URL, an allow/block switch and a delete icon. The
 * hosting Activity must implement DomainActionListener: the constructor casts it, and every
 * callback goes to it. Switch changes are reported with the new state. A delete reaches the
 * listener only after the user confirms in an AlertDialog. The adapter updates the row's icon and
 * switch itself but never sets a DomainRule's status or removes a rule; it only passes the request
 * on.
 */
package app.ui.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.device.util.Logger;
import app.notification.DomainRule;

import androidx.appcompat.app.AlertDialog;

import com.dlink.mcafee.defend.R;

import java.util.List;

public class DomainExceptionAdapter extends RecyclerView.Adapter<DomainExceptionAdapter.DomainViewHolder> {

    public class DomainViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView domainView;
        private final SwitchCompat statusSwitch;
        private final ImageView statusIconView;
        private final ImageView deleteView;
        DomainViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_Domain_Name);
            domainView = (TextView) itemView.findViewById(R.id.tv_Domain);
            statusIconView = (ImageView)itemView.findViewById(R.id.icn_Domain_Status);
            statusSwitch = (SwitchCompat) itemView.findViewById(R.id.domain_status_switch);
            deleteView = (ImageView) itemView.findViewById(R.id.domainDelete);
        }
    }

    private final Activity activity;
    /**
     * Public and held by reference; whoever edits it must notify the adapter so rows match the
     * list.
     */
    public List<DomainRule> domains;
    private DomainActionListener listener;

    public interface DomainActionListener {
        void onDomainStatusChanged(DomainRule domain, boolean newStatus);
        void onDeleteRequested(DomainRule domain);
    }

    public DomainExceptionAdapter(Activity activity, List<DomainRule> domains) {
        this.domains = domains;
        this.activity = activity;
        // The cast throws ClassCastException at construction when the activity does not implement
        // DomainActionListener.
        this.listener = (DomainActionListener)activity;
    }

    @Override
    public int getItemCount() {
        return domains.size();
    }

    @Override
    public void onBindViewHolder(final DomainViewHolder holder, final int position) {
        final DomainRule domain = domains.get(position);
        holder.nameView.setText(domain.getLabel());
        holder.domainView.setText(domain.getUrl());
        // Both listeners are cleared first so that bindState's setChecked on a recycled row does
        // not report a change for the domain that row showed before.
        holder.statusSwitch.setOnCheckedChangeListener(null);
        holder.deleteView.setOnClickListener(null);
        boolean isAllowed = domain.getStatus() == DomainRule.DomainStatus.ALLOWED;
        bindState(holder, isAllowed);
        DomainCheckedListener checkedListener = new DomainCheckedListener(holder, domain);
        holder.statusSwitch.setOnCheckedChangeListener(checkedListener);
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.delete_domain_title));
                // The status in the message is read from the DomainRule when the icon is tapped,
                // not from the switch.
                String status = domain.getStatus() == DomainRule.DomainStatus.ALLOWED ?
                        activity.getString(R.string.allowed) : activity.getString(R.string.blocked);
                builder.setMessage(activity.getString(R.string.delete_domain_message, status));
                // A null listener on Cancel means the dialog just closes.
                builder.setNegativeButton(activity.getString(R.string.cancel), null);
                builder.setPositiveButton(activity.getString(R.string.delete_domain), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The adapter does not remove the rule from domains; the activity must do
                        // that and notify.
                        listener.onDeleteRequested(domain);
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * When called from onCheckedChanged, setChecked gets the value the switch already has, so
     * CompoundButton does not fire the listener again and no loop starts.
     */
    private void bindState(DomainViewHolder holder, boolean isChecked) {
        Logger.logDebug("setItem");
        Logger.logDebug("isAllowed = " + isChecked);
        holder.statusIconView.setImageResource(isChecked ? R.drawable.icn_category_allowed : R.drawable.icn_category_blocked);
        holder.statusSwitch.setChecked(isChecked);
    }

    @Override
    public DomainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.domain_exception_list_row, parent, false);
        return new DomainViewHolder(view);
    }

    /**
     * Created on each bind and bound to this row's DomainRule object, so a toggle always reports
     * the rule the row was showing.
     */
    public class DomainCheckedListener implements CompoundButton.OnCheckedChangeListener {
        private DomainRule domain;
        private DomainViewHolder holder;

        public DomainCheckedListener(DomainViewHolder holder, DomainRule domain) {
            this.domain = domain;
            this.holder = holder;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.logDebug("onCheckedChanged");
            // The row is redrawn before the listener is told, so the icon is already correct if
            // the listener shows a dialog or a message.
            bindState(holder, checked);
            listener.onDomainStatusChanged(domain, checked);
        }
    }
}
