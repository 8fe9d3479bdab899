/*
 * Shows a tip whose positive button opens the security score screen for routerId. A delay set
 * before show makes show post a dismissal on the main thread that many seconds later.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dlink.mcafee.defend.R;
import com.intel.shg.activities.SecurityScoreActivity;

import androidx.appcompat.app.AlertDialog;

/*
 * Security score tip that closes itself after a delay; "show me" opens the score screen
 */
public class SecurityTipDialog extends AlertDialog {

	public Context context;
	public String routerId;
	public int dismissDelay;

	public SecurityTipDialog(Context context, String routerId) {
		super(context);
		this.context = context;
		this.routerId = routerId;
		setButton(BUTTON_POSITIVE, context.getString(R.string.showMe), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(SecurityTipDialog.this.context, SecurityScoreActivity.class);
				intent.putExtra("routerId", SecurityTipDialog.this.routerId);
				SecurityTipDialog.this.context.startActivity(intent);
			}
		});
	}

	/**
	 * Seconds the tip stays up once shown; 0 keeps it until tapped.
	 */
	public void setDismissDelay(int seconds) {
		dismissDelay = seconds;
	}

	@Override
	public void show() {
		super.show();
		// Only a delay set before show takes effect, because a later setDismissDelay schedules
		// nothing.
		if (dismissDelay > 0) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					// Skips a dialog already closed by its button or by the user before the timer
					// fires.
					if (isShowing()) {
						dismiss();
					}
				}
			}, dismissDelay * 1000L);
		}
	}
}
