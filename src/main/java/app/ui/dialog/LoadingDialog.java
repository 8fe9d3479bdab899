/*
 * A ProgressDialog shown with the app's own progress layout on a transparent window. Compact mode
 * shrinks the spinner and hides the text and image. Normal mode shows the text and hides the
 * image. The flag is read only while the dialog is created, so setCompact must be called before
 * the first show.
 */
package app.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;

import app.device.util.DeviceUtils2;

public class LoadingDialog extends ProgressDialog {
	public final Context context;
    public ProgressBar progressBar;
	/**
	 * Read only in onCreate, so changing it after the first show has no effect.
	 */
	public boolean compact;
    public void setCompact(boolean compact) {
        this.compact = compact;
    }
	public LoadingDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// The custom layout replaces ProgressDialog's own content; the views below come from it.
		setContentView(R.layout.progress);

        progressBar=(ProgressBar)findViewById(R.id.ivProgressBar);
		TextView contentText= (TextView) findViewById(R.id.tvInfo);
		ImageView contentImage=(ImageView) findViewById(R.id.ivImage);
        if(compact){
			// The cast requires the progress bar's parent in that layout to be a FrameLayout.
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)progressBar.getLayoutParams();

				// Both sides are set from 50 dp converted by DeviceUtils2.dpToPx, then cast to
				// int.
				layoutParams.height = (int)DeviceUtils2.dpToPx(context,50);
			layoutParams.width = (int)DeviceUtils2.dpToPx(context,50);
			contentText.setVisibility(View.GONE);
			contentImage.setVisibility(View.GONE);
			// The edited params are set back on the bar so the new size applies.
			progressBar.setLayoutParams(layoutParams);
		}else{
			contentText.setVisibility(View.VISIBLE);
			contentImage.setVisibility(View.GONE);
		}
	};
}
