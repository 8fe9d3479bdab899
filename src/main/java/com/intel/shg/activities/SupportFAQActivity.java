/*
 * Shows an expandable FAQ list under a toolbar title from the "title" extra, filling it with the
 * question and answer string arrays that the "category" extra selects.
 */
package com.intel.shg.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;

import app.ui.adapters.FaqAdapter;
import app.ui.base.BaseActivity;

public class SupportFAQActivity extends BaseActivity {

	/**
	 * Codes 1 to 4 pick a pair of question and answer arrays; any other code leaves both arrays
	 * null when they are passed to FaqAdapter.
	 */
	public final ExpandableListAdapter createFaqAdapter(int sectionCode) {
		String[] questions = null;
		String[] answers = null;

		switch (sectionCode) {
		case 1:
			questions = getResources().getStringArray(R.array.setup_questions);
			answers = getResources().getStringArray(R.array.setup_answers);
			break;

		case 2:
			questions = getResources().getStringArray(
					R.array.getting_started_questions);
			answers = getResources().getStringArray(R.array.getting_started_answers);
			break;

		case 3:
			questions = getResources().getStringArray(
					R.array.using_shg_questions);
			answers = getResources().getStringArray(R.array.using_shg_answers);
			break;

		case 4:
			questions = getResources().getStringArray(
					R.array.troubleshooting_questions);
			answers = getResources().getStringArray(R.array.troubleshooting_answers);
			break;
		}

		return new FaqAdapter(this, questions, answers);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_support_faq);

		// Get page title
		Intent intent = getIntent();
		String pageTitle = intent.getStringExtra("title");
		TextView titleView = (TextView) findViewById(R.id.toolbar_title);
		titleView.setText(pageTitle);

		findViewById(R.id.navIcon).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});

		// Get section code; for question and answer
		int sectionCode = intent.getIntExtra("category", 1);
		ExpandableListAdapter adapter = createFaqAdapter(sectionCode);

		ExpandableListView faqListView = (ExpandableListView) findViewById(R.id.faqListView);
		faqListView.setAdapter(adapter);
	}

}
