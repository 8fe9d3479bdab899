/*
 * Confirms that a recovery e-mail was sent, showing the address from the verify_email extra; OK
 * finishes this screen and opens EmailVerificationActivity with FLAG_ACTIVITY_CLEAR_TASK.
 */
package com.intel.shg.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;

import app.ui.base.BaseActivity;

public class PasswordRecoverySuccessActivity extends BaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recover_success);

        TextView emailTextView = (TextView) findViewById(R.id.tv_email);

        String rcnvId = getIntent().getStringExtra("verify_email");

        // Without the extra, the text view keeps the text from its layout.
        if(rcnvId != null){
            emailTextView.setText(rcnvId);
        }
    }

    public void performOk(View view){

        finish();

        startActivity(new Intent(this,EmailVerificationActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

}
