/*
 * A popup with Close and Setup buttons for a router's Home Away feature. Setup closes the popup
 * and opens the Home Away device list activity for that router, marked as launched from setup.
 * onCreate wires both buttons to onClick, makes the window background transparent, and logs an
 * analytics event each time the dialog is created.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dlink.mcafee.defend.R;
import com.intel.shg.activities.HomeAwayDeviceListActivity;

import app.analytics.Analytics;
import androidx.appcompat.app.AlertDialog;

/*
 * Popup offering to set up Home Away for the router
 */
public class HomeAwayPopupDialog extends AlertDialog implements View.OnClickListener {

	public Button closeButton;
	public Button setupButton;
	public Context context;
	public String routerId;

	public HomeAwayPopupDialog(Context context, String routerId) {
		super(context);
		this.context = context;
		this.routerId = routerId;
	}

    @Override
    public void onClick(View view) {
        if (view.getId() == closeButton.getId()) {
            dismiss();
        } else if (view.getId() == setupButton.getId()) {
            // The popup is dismissed first, then the activity gets the router id and a
            // launch_from_setup flag set to true.
            dismiss();
            Intent showDeviceDetailsIntent = new Intent(context, HomeAwayDeviceListActivity.class);
            showDeviceDetailsIntent.putExtra("routerId", routerId);
            showDeviceDetailsIntent.putExtra("launch_from_setup", true);
            context.startActivity(showDeviceDetailsIntent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homeaway_popup_dialog);

        closeButton = (Button) findViewById(R.id.btnClose);
        setupButton = (Button) findViewById(R.id.btnSetup);
        setCancelable(true);
        closeButton.setOnClickListener(this);
        setupButton.setOnClickListener(this);

        // A transparent window background leaves only the layout's own drawn shapes visible around
        // the content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Analytics.trackEvent(context, "home_away_pop_up", "Application", "Home Away",
                "Home Away button tapped in app", null,
                "Home Away", null, routerId);
    }
}
