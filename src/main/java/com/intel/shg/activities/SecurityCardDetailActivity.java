/*
 * Shows one card from the router's card list, chosen by the index in the card_key extra. The
 * header and image depend on the card type, the description is rendered from HTML, and there are
 * buttons for the primary and secondary actions. Taking either action sets actionTaken, finishes
 * the activity and then runs the action. The action's listener opens the device screen matching
 * the resulting action type and context, and tracks filtered-list screens. finish is overridden so
 * the caller always gets RESULT_OK, with card_key telling whether an action was taken.
 */
package com.intel.shg.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;

import app.analytics.Analytics;
import app.ui.base.BaseActivity;
import app.device.util.DeviceUtils2;
import app.device.util.ScoreManager;
import app.error.ShpException;
import app.notification.Card;
import app.notification.NotificationAction;
import app.notification.RouterManager;

import java.util.ArrayList;

public class SecurityCardDetailActivity extends BaseActivity {

	private int cardKey;
	private TextView headerText;
	private Button resolveButton;
	private TextView descriptionText;
	private ImageView cardImage;
	private boolean actionTaken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security_card);

		// -1 means the extra is missing. The activity then finishes before touching any views.
		int index = getIntent().getIntExtra("card_key", -1);
		if (index == -1) {
			finish();
			return;
		}
		// The index is stored in cardKey so finish can report which card was acted on.
		index = this.cardKey = index;
		actionTaken = false;
		Card card = RouterManager.getInstance().findRouter(routerId)
				.getCardList().getCards().get(index);
		headerText = ((TextView) findViewById(R.id.headerTv));

		resolveButton = ((Button) findViewById(R.id.btn_resolve));

		descriptionText = ((TextView) findViewById(R.id.tv_description));
		cardImage = ((ImageView) findViewById(R.id.imageView));
		final TextView secondaryAction = ((TextView) findViewById(R.id.tv_secondary_action));
		ImageView imgBtnClose = (ImageView) findViewById(R.id.iv_close);
		imgBtnClose.setVisibility(View.VISIBLE);
		imgBtnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		showCard(card);
		NotificationAction action = card.getSecondaryAction();

		if (action != null) {
			secondaryAction.setVisibility(View.VISIBLE);
			secondaryAction.setText(action.getTitle());
			secondaryAction.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The secondary action is looked up again at click time rather than using the
					// instance captured earlier.
					if (card.getSecondaryAction() != null) {
						// actionTaken must be set before finish, because the finish override reads
						// it to choose the result. Setting it afterwards would report -5.
						actionTaken = true;
						finish();
						card.getSecondaryAction().execute(
								new NotificationAction.ActionListener() {
									public void onResult(
											boolean successful,
											NotificationAction.ActionType actionType,
											NotificationAction.ActionContext actionContext, ArrayList<String> dataList) {

										// Runs after finish, using this activity as the context to
										// open the screen that matches the action's type and
										// context.
										DeviceUtils2.openDeviceScreen(SecurityCardDetailActivity.this, actionType, actionContext, dataList, routerId);

										if (actionType == NotificationAction.ActionType.PARENTAL_CONTROL) {
											Analytics.trackScreen("Filtered profile list",


													null, null, null, routerId);
										}

										// A device-store action is tracked only when it carries a
										// context other than NONE.
										if (actionType == NotificationAction.ActionType.DEVICE_STORE &&
												actionContext != NotificationAction.ActionContext.NONE) {
											Analytics.trackScreen("Filtered device list",


													null, null, null, routerId);
										}
									}

									// Action errors are ignored. The activity has already finished
									// by this point.
									public void onError(
											ShpException error) {
									}

								});
					}

				}

			});

		} else {
			// INVISIBLE keeps the view's space in the layout, unlike GONE.
			secondaryAction.setVisibility(View.INVISIBLE);
		}
	}

	private void showCard(final Card card) {
		// Without a primary action the button keeps whatever text the layout gives it.
		if (card.getPrimaryAction() != null)
			this.resolveButton.setText(card.getPrimaryAction().getTitle());
		// The three parental types share one header and image. Parental and identify-device cards
		// also log an event as soon as they are shown, including the current score from
		// ScoreManager.
		switch (card.getType()) {

		case PARENTAL_CONTROL:
		case WEBTIME:
		case ASSIGNMENTS:
			this.headerText.setText(getString(R.string.parental_control));
			this.cardImage.setImageResource(R.drawable.card_parent);

			Analytics.trackEvent(getApplicationContext(), "parental_control_card_learn_more",

					"Application", "Security tips", "Parental control card - Learn more",
					new String[]{"Parental control card - Learn more",
							String.valueOf(ScoreManager.getInstance().getOrFetchScoreState().getCurrentScore())}, "Card details", null, routerId);
			break;
		case IDENTIFY_DEVICES:
			this.headerText.setText(getString(R.string.identify_device));
			this.cardImage.setImageResource(R.drawable.card_devices);


			Analytics.trackEvent(getApplicationContext(), "who_is_who_card_learn_more",

					"Application", "Security tips", "Who is who card - Learn more",
					new String[]{"Who is who card - Learn more",
							String.valueOf(ScoreManager.getInstance().getOrFetchScoreState().getCurrentScore())}, "Card details", null, routerId);
			break;
		case WALKTHROUGH:
			this.headerText.setText(getString(R.string.explore_app));
			this.cardImage.setImageResource(R.drawable.card_explore);
			break;
		// Any other card type gets the welcome title and gateway image.
		default:
			this.headerText.setText(getString(R.string.welcome_card_title));
			this.cardImage.setImageResource(R.drawable.card_gateway);
		}

		// The description is parsed as HTML, so markup in it is rendered rather than shown as
		// text.
		this.descriptionText.setText(Html.fromHtml(card.getDescription()));

		this.resolveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A NONE card has nothing to run, so the button just goes back.
				if (card.getType() == Card.CardType.NONE) {
					onBackPressed();
					return;
				}
				NotificationAction action = card.getPrimaryAction();

				if (action != null) {
					actionTaken = true;
					finish();
					action.execute( new NotificationAction.ActionListener() {
                        public void onResult(
                                boolean successful,
                                NotificationAction.ActionType actionType,
                                NotificationAction.ActionContext actionContext, ArrayList<String> dataList) {

                            DeviceUtils2.openDeviceScreen(SecurityCardDetailActivity.this, actionType, actionContext, dataList, routerId);

                            if (actionType == NotificationAction.ActionType.PARENTAL_CONTROL) {
                                Analytics.trackScreen("Filtered profile list",


                                        null, null, null, routerId);
                            }

                            if (actionType == NotificationAction.ActionType.DEVICE_STORE &&
                                    actionContext != NotificationAction.ActionContext.NONE) {
                                Analytics.trackScreen("Filtered device list",


                                        null, null, null, routerId);
                            }
                        }

                        public void onError(
                                ShpException error) {
                        }

                    });
            }
			}

		});

		// Integer.MAX_VALUE lifts the line limit so the full description can show.
		this.descriptionText.setMaxLines(Integer.MAX_VALUE);
		this.descriptionText.setMinLines(0);
	}

	@Override
	public void finish() {
		// -5 marks the outcome where no action was taken. For example, closing card 2 without
		// acting returns card_key -5, while resolving it returns 2.
		Intent data = new Intent().putExtra("card_key", -5);
		if (actionTaken) {
			data = new Intent().putExtra("card_key", cardKey);
		}

		// The result code is always RESULT_OK. Only card_key tells the two outcomes apart.
		setResult(RESULT_OK, data);
		super.finish();
	}
}
