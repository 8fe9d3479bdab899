/*
 * Info screen whose header and subtitle text are chosen by the "info" extra. Three keys are mapped
 * to string pairs. A missing or unknown key leaves the layout's own text in place.
 */
package com.intel.shg.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;

import app.ui.base.BaseActivity;

public class InboundSecurityInfo extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbound_security_info);
        final TextView headerText = (TextView) this.findViewById(R.id.headerTv);
        final TextView subTitleText = (TextView) this.findViewById(R.id.sub_title);
        String infoType = getIntent().getStringExtra("info");
        if (infoType != null) {
            // -1 marks "no match". Real resource IDs are positive, so the > 0 checks below pass
            // only when a case set them.
            int resId1 = -1;
            int subTitleId = -1;
            switch (infoType) {
                case "rmt_login":
                    resId1 = R.string.rmt_lgn_prtct;
                    subTitleId = R.string.rmt_lgn_info_desc;
                    break;
                case "console_lan":
                    resId1 = R.string.rtr_cnsl_accss;
                    subTitleId = R.string.rt_cnslan_info_desc;
                    break;
                case "console_wan":
                    resId1 = R.string.rtr_cnsl_accss_wan;
                    subTitleId = R.string.rt_cnswan_info_desc;
                    break;
            }

            if (resId1 > 0) {
                headerText.setText(getString(resId1));
            }
            if (subTitleId > 0) {
                subTitleText.setText(getString(subTitleId));
            }
        }
    }

    /**
     * Click handler that closes the screen.
     */
    public void goBack(View view) {
        finish();
    }
}
