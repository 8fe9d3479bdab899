/*
 * A base dialog that fills the window with a given layout on a transparent background and closes
 * on an outside touch. It acts as its own click listener and dismisses on any click, which
 * subclasses either keep or override.
 */
package app.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

public class FullScreenDialog extends androidx.appcompat.app.AlertDialog implements View.OnClickListener{
	public int layoutResId;
	public Context context;

	public FullScreenDialog(Context context, int layoutResId) {
		super(context);
		this.layoutResId = layoutResId;
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The layout is attached here, so subclasses can call findViewById only after onCreate,
		// which the first show() triggers.
		setContentView(layoutResId);
		setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
	}

	@Override
	public void onClick(View v){
		dismiss();
	}
}
