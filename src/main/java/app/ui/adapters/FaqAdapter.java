/*
 * Feeds an expandable list from two parallel string arrays: group i shows questions[i] and its one
 * child shows answers[i]. Both view methods go through textRow, which inflates a stock platform
 * row only when no recycled view is offered, so a recycled row just gets new text. Every group has
 * a child, so answers must be at least as long as questions.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

/**
 * FAQ list: each question is a group whose one child is the answer at the same index.
 */
public class FaqAdapter extends BaseExpandableListAdapter {

	public Context context;
	public String[] questions;
	public String[] answers;

	public FaqAdapter(Context context, String[] questions, String[] answers) {
		this.context = context;
		this.questions = questions;
		this.answers = answers;
	}

	@Override
	public int getGroupCount() {
		return questions.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every question expands to exactly one row, its answer.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return questions[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return answers[groupPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids only need to be unique within their group, and with one child per group this
		// is always 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return textRow(android.R.layout.simple_expandable_list_item_1, questions[groupPosition], convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return textRow(android.R.layout.simple_list_item_1, answers[groupPosition], convertView, parent);
	}

	/**
	 * Both layouts used here carry a TextView with the id text1, and this lookup relies on that.
	 */
	public final View textRow(int layoutResId, String text, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(text);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Answer rows are for reading only and take no selection.
		return false;
	}
}
