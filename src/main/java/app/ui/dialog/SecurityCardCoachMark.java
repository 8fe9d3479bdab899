/*
 * Shows a full-screen coach overlay that lines up its hints with views on the security card screen
 * passed in. showCoachMark sets an on-show listener, shows the dialog and wires clicks on the
 * overlay root. On show, the gauge hint and the swipe hint are each placed at the live positions
 * of the passed view's children, or hidden if their AppPrefs flag, or for the swipe hint
 * cardSwipedAlready, says they were already seen. A click records the shown hints in AppPrefs and
 * dismisses, so each hint appears until it is dismissed once.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;

import com.dlink.mcafee.defend.R;
import com.intel.shg.views.Gauges;

import app.device.util.AppPrefs;

public class SecurityCardCoachMark extends FullScreenDialog{

	
	public SecurityCardCoachMark(Context context){
		super(context, R.layout.security_card_coach_mark);
	}
	
	/**
	 * Positions are read from the passed view inside onShow, so that view must already be laid out
	 * for its coordinates to be meaningful.
	 */
	public void showCoachMark(final View view, final boolean cardSwipedAlready){
		setOnShowListener(new OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				final View cardLayout = view.findViewById(R.id.cardLayout);
				if(AppPrefs.isSecurityScoreCoach(context)){
					hideGauges();
				}else{
					View gaugeLayout = findViewById(R.id.gaugeLayoutCM);
					gaugeLayout.setVisibility(View.VISIBLE);
					gaugeLayout.setY(view.findViewById(R.id.gaugeLayout).getY());
					Gauges gauges = (Gauges)findViewById(R.id.cmGauge);
					Gauges.GaugeConfig config = gauges.new GaugeConfig(context, 80, 0, 30, 100, Color.TRANSPARENT);
					int dp = 10;
					config.apply(dp);

					View layout2 = cardLayout.findViewById(R.id.header);

					float y = layout2.getY();

					findViewById(R.id.gaugeCMRl).setVisibility(View.VISIBLE);
					// Places the overlay's bottom edge on the card header's top: a card at 200,
					// header offset 40 and overlay height 100 give 140.
					findViewById(R.id.gaugeCMRl).setY(cardLayout.getY() 
			    			+ y - findViewById(R.id.gaugeCMRl).getHeight());
					
				}
				// The swipe hint is aligned with the card's header text unless the card was
				// already swiped or the hint was seen before.
				if(cardSwipedAlready || AppPrefs.isSwipeCardCoach(context)){
					findViewById(R.id.rlLeftRightMsg).setVisibility(View.GONE);
				}else{
					
					float y = cardLayout.getY() + cardLayout.findViewById(R.id.headerTv).getY();
					findViewById(R.id.rlLeftRightMsg).setY(y);
					findViewById(R.id.rlLeftRightMsg).setVisibility(View.VISIBLE);
				}
			
			}
		});
		show();
		findViewById(R.id.coachMarkRl).setOnClickListener(this);
	}
	
	
	public final void hideGauges(){
		findViewById(R.id.gaugeLayoutCM).setVisibility(View.GONE);
		findViewById(R.id.gaugeCMRl).setVisibility(View.GONE);
	}

	/**
	 * The swipe flag is saved only if its hint was visible. The gauge flag is saved on any click,
	 * along with hiding the gauges.
	 */
	@Override
	public void onClick(View v) {
		if(findViewById(R.id.rlLeftRightMsg).getVisibility() == View.VISIBLE){
			AppPrefs.setSwipeCardCoach(context, true);
		}
		if(!AppPrefs.isSecurityScoreCoach(context)){
			hideGauges();
			AppPrefs.setSecurityScoreCoach(context, true);
		}
		dismiss();
	}
}
