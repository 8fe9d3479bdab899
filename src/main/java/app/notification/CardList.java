/*
 * Fetches the cards for one router through the inherited fetch and rebuilds a static list from the
 * response in parseJson. The router id given at construction becomes profileId. Each Card receives
 * it, and it is used to look up the router's subscription.
 */
package app.notification;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.telemetry.AppLogger;
import app.telemetry.ServiceUrls;

public class CardList extends RouterApiBase {
    /**
     * Static, so every CardList instance shares one list and each parse replaces what all of them
     * see. getCards returns this same list.
     */
    public static ArrayList<Card> cards = new ArrayList<>();

    public CardList(Router router) {
        super();
        profileId = router.routerId;
    }

    @Override
    public String getUrl() {
        return ServiceUrls.getCardsUrl();
    }

    @Override
    public void parseJson(JSONObject data) {

        cards.clear();
        try {
            // A missing "cards" array makes length() throw; the catch logs it and the list stays
            // empty.
            JSONArray array = data.optJSONArray("cards");
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject notification = array.optJSONObject(i);
                if (notification != null) {
                    Card card = new Card(profileId);
                    card.parse(notification);
                    // Parental control, assignments and web time cards are dropped unless the
                    // router found for profileId has parental control in its subscription.
                    if ((card.getType() == Card.CardType.PARENTAL_CONTROL ||
                            card.getType() == Card.CardType.ASSIGNMENTS ||
                            card.getType() == Card.CardType.WEBTIME)
                            && !RouterManager.getInstance().findRouter(profileId).getSubscription().isParentalControl()) {
                        continue;
                    }
                    cards.add(card);
                }
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject();
    }

    public void load(Callback callback) {
        if (!checkConnection(callback)) return;
        super.fetch(callback);
    }


    public ArrayList<Card> getCards() {
        return cards;
    }
}
