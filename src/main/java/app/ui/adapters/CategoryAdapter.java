/*
 * Lists web categories, each row with a switch that flips the category between ALLOWED and DENIED.
 * The constructor clones every given category, so toggles change only the adapter's copies and
 * leave the caller's objects untouched. changedItems collects the copies whose state now differs
 * from how they started, and the OnCategoryChangedListener is told after every toggle so the
 * caller can read that list. Binding detaches the switch listener before setting the switch, then
 * attaches a fresh CategoryCheckedListener for the row. updateCheckedState keeps the status icon,
 * text and colour in line with the switch.
 */
package app.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.device.util.FontUtils;
import app.notification.WebCategory;

import com.dlink.mcafee.defend.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {


    /**
     * Inner class because it reads the outer activity for the typeface; holders are built only in
     * onCreateViewHolder, after the constructor has set activity.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final SwitchCompat switchView;
        private final ImageView statusIconView;
        private final TextView statusTextView;
        CategoryViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tvCategory);
            nameView.setTypeface(FontUtils.getTypeface(activity));
            switchView = (SwitchCompat)itemView.findViewById(R.id.switchOne);
            statusIconView = (ImageView) itemView.findViewById(R.id.cfStatusIv);
            statusTextView = (TextView) itemView.findViewById(R.id.cfStatusTv);
        }
    }

    private final Activity activity;
    private final List<WebCategory> categories;
    private OnCategoryChangedListener listener;
    /**
     * Public so the caller can read the pending changes; it holds the cloned objects, not the ones
     * passed to the constructor.
     */
    public List<WebCategory> changedItems = new ArrayList<WebCategory>();

    public CategoryAdapter(Activity activity, List<WebCategory> items, OnCategoryChangedListener listener) {
        this.activity = activity;
        // A category whose clone throws CloneNotSupportedException is only logged and left out, so
        // categories can end up shorter than items.
        this.categories = new ArrayList<WebCategory>(items.size());
        for(WebCategory category: items) {
            try {
                this.categories.add((WebCategory)category.clone());
            }
            catch(CloneNotSupportedException ex) {
                ex.printStackTrace();
            }
        }
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, final int position) {
        final WebCategory category = categories.get(position);
        holder.nameView.setText(category.getName());
        // Without this, setChecked on a recycled row would fire the previous row's listener and
        // record a change against a different category.
        holder.switchView.setOnCheckedChangeListener(null);
        boolean isAllowed = category.getStatus() == WebCategory.AccessStatus.ALLOWED;
        holder.switchView.setChecked(isAllowed);
        updateCheckedState(holder, isAllowed);
        // A new listener per bind ties the switch to this row's category object rather than to a
        // position.
        CategoryCheckedListener l = new CategoryCheckedListener(holder, category);
        holder.switchView.setOnCheckedChangeListener(l);
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.categories_list_item, parent, false);
        return new CategoryViewHolder(view);
    }

    public class CategoryCheckedListener implements CompoundButton.OnCheckedChangeListener {
        private WebCategory category;
        private CategoryViewHolder holder;

        public CategoryCheckedListener(CategoryViewHolder holder, WebCategory category) {
            this.category = category;
            this.holder = holder;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            category.setStatus(isChecked ? WebCategory.AccessStatus.ALLOWED : WebCategory.AccessStatus.DENIED);
            updateCheckedState(holder, isChecked);
            // Toggling twice returns to the original state, so the item is no longer changed
            if(changedItems.contains(category))
                changedItems.remove(category);
            else
                changedItems.add(category);
            // Called after changedItems is updated, so the receiver sees the new set. Example:
            // turning category A off adds it, turning it back on removes it, and changedItems is
            // empty again.
            listener.onChanged();
        }

    }

    /**
     * Chooses the allowed or blocked icon, label and colour from the flag; it runs on bind and on
     * every toggle, so the status shown never lags the switch.
     */
    private void updateCheckedState(CategoryViewHolder holder, boolean isChecked) {
        if(isChecked) {
            holder.statusIconView.setImageResource(R.drawable.icn_category_allowed);
            holder.statusTextView.setText(R.string.allow);
            holder.statusTextView.setTextColor(activity.getResources().getColor(R.color.allowed_cf_color));
        } else {
            holder.statusIconView.setImageResource(R.drawable.icn_category_blocked);
            holder.statusTextView.setText(R.string.block);
            holder.statusTextView.setTextColor(activity.getResources().getColor(R.color.blocked_cf_color));
        }
    }

    /**
     * Carries no arguments; the receiver reads changedItems to learn what changed.
     */
    public interface OnCategoryChangedListener {
        void onChanged();
    }
}
