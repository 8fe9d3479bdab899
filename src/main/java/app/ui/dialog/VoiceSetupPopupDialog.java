/*
 * Popup with two buttons from its own layout. Both buttons close it, and the setup button also
 * opens the main screen for routerId with the voice flag. onCreate wires the buttons, so onClick
 * relies on setupButton having been found there.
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
import com.intel.shg.activities.MainActivity;

import androidx.appcompat.app.AlertDialog;

/*
 * Popup offering to set up voice control for the router
 */
public class VoiceSetupPopupDialog extends AlertDialog implements View.OnClickListener {

	public Button closeButton;
	public Button setupButton;
	public Context context;
	public String routerId;

	public VoiceSetupPopupDialog(Context context, String routerId) {
		super(context);
		this.context = context;
		this.routerId = routerId;
	}

    /**
     * Setup opens the voice setup panel of the main screen (its "voice_fragment" extra).
     */
    @Override
    public void onClick(View view) {
        // Dismisses for either button before deciding whether to navigate.
        dismiss();
        // The buttons are told apart by id, so btnClose and btnSetup must have distinct ids in the
        // layout.
        if (view.getId() == setupButton.getId()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("routerId", routerId);
            intent.putExtra("voice_fragment", true);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_setup_popup_dialog);

        closeButton = (Button) findViewById(R.id.btnClose);
        setupButton = (Button) findViewById(R.id.btnSetup);
        setCancelable(true);
        closeButton.setOnClickListener(this);
        setupButton.setOnClickListener(this);

        // A transparent window background lets the layout's own shape show without the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
