/*
 * Lets the user choose repeat days for a time block. The "selected_days" int array from the intent
 * is shown through RepeatDaysAdapter, the save button is disabled whenever no day holds 1, and on
 * save the adapter's array is returned under the same key with RESULT_OK.
 */
package com.intel.shg.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dlink.mcafee.defend.R;

import app.ui.adapters.RepeatDaysAdapter;
import app.ui.base.BaseActivity;

public class TimeControlRepeatActivity extends BaseActivity {

	public ImageView saveButton;
	public RepeatDaysAdapter repeatAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_time_control_repeat);

		String[] days = getResources().getStringArray(
				R.array.time_block_repeat_days);
		int[] selectedDays = getIntent().getIntArrayExtra("selected_days");

		saveButton = (ImageView) findViewById(R.id.saveButtonIv);

		repeatAdapter = new RepeatDaysAdapter(days, selectedDays,
				dayChangeListener);
		RecyclerView repeatList = (RecyclerView) findViewById(R.id.repeatedDayList);
		repeatList.setAdapter(repeatAdapter);
		repeatList.setLayoutManager(new LinearLayoutManager(this));

	}

	/**
	 * This field is set when the instance is created, before onCreate runs, so it is ready when it
	 * is passed to the adapter there.
	 */
	public final RepeatDaysAdapter.OnDaysChangedListener dayChangeListener = new RepeatDaysAdapter.OnDaysChangedListener() {
		@Override
		public void onDaysChanged() {
			boolean areAllDaysNotSelected = true;

			// A value of 1 marks a selected day, so for example [0,0,0,0,0,0,0] disables save and
			// [0,1,0,0,0,0,0] enables it.
			for (int day : repeatAdapter.getSelectedDays()) {
				if (day == 1) {
					areAllDaysNotSelected = false;
					break;
				}
			}

			if (areAllDaysNotSelected) {
				saveButton.setClickable(false);
				saveButton.setImageResource(R.drawable.icn_save_disabled);
			} else if (!saveButton.isClickable()) {
				saveButton.setClickable(true);
				saveButton.setImageResource(R.drawable.icn_save);
			}
		}
	};

	public void goBack(View view) {
		this.finish();
	}

	/**
	 * setClickable(false) in the listener blocks this click while no day is selected.
	 */
	public void setResultAndFinish(View view) {
		Intent data = new Intent();
		data.putExtra("selected_days", repeatAdapter.getSelectedDays());

		setResult(RESULT_OK, data);
		this.finish();
	}

}
