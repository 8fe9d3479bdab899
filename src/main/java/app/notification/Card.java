/*
 * Models one notification card read from server JSON. parse fills the type, message, score and
 * description, then builds primary and secondary NotificationAction objects from an optional
 * "actions" object. Each action is handed the card's routerId, so a card should be built with the
 * router id before parse is called. CardType.fromCode turns the numeric type into an enum value.
 */
package app.notification;

import org.json.JSONObject;

public class Card {
    public CardType type;
    public String message;
    public int score;
    public String description;
    public NotificationAction primaryAction;
    public NotificationAction secondaryAction;
    public String routerId;

    /**
     * Leaves routerId null, so any action later built by parse receives a null router id.
     */
    @Deprecated
    public Card() {
        type = CardType.NONE;
        score = 0;
    }

    public Card(String routerId) {
        this.type = CardType.NONE;
        this.score = 0;
        this.routerId = routerId;
    }

    public CardType getType() {
        return type;
    }

    public void setType(CardType type) {
        this.type = type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getScore() {
        return score;
    }

    public NotificationAction getPrimaryAction() {
        return primaryAction;
    }

    public NotificationAction getSecondaryAction() {
        return secondaryAction;
    }

    public void parse(JSONObject data) {

        // optInt yields 0 for a missing or non-numeric "type", which fromCode maps to NONE.
        setType(CardType.fromCode(data.optInt("type")));
        setMessage(data.optString("message"));
        setScore(data.optInt("score"));

        // optString gives an empty string for a missing key, so description becomes "" rather than
        // staying null.
        String s = data.optString("description");
        if (s != null)
            setDescription(s);
        JSONObject msgDetail;
        msgDetail = data.optJSONObject("actions");
        if (msgDetail != null) {
            JSONObject actionJson = msgDetail.optJSONObject("primary");

            // An absent "primary" or "secondary" object leaves that action as it was, which is
            // null on a fresh card.
            if (actionJson != null) {
                primaryAction = new NotificationAction(routerId);
                primaryAction.parseJson(actionJson);
            }
            actionJson = msgDetail.optJSONObject("secondary");
            if (actionJson != null) {
                secondaryAction = new NotificationAction(routerId);
                secondaryAction.parseJson(actionJson);
            }
        }
    }

    public enum CardType {
        PARENTAL_CONTROL, WEBTIME, ASSIGNMENTS, WALKTHROUGH, IDENTIFY_DEVICES, NONE;

        CardType() {
        }

        /**
         * Codes 1 to 5 map to the five real types; for example, 4 gives WALKTHROUGH. Any other
         * code, such as 0, gives NONE.
         */
        public static CardType fromCode(int code) {
            switch (code) {
                case 1:
                    return PARENTAL_CONTROL;
                case 4:
                    return WALKTHROUGH;
                case 2:
                    return WEBTIME;
                case 3:
                    return ASSIGNMENTS;
                case 5:
                    return IDENTIFY_DEVICES;
            }
            return NONE;
        }
    }
}
