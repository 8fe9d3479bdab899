/*
 * Builds one ViewPager page per card from its message and HTML description, and on a tap opens the
 * detail screen with the page position and routerId. The host calls enableShowCard for a first
 * visit and removeItem when a card goes away. Because getItemPosition answers POSITION_NONE,
 * notifyDataSetChanged rebuilds every page, so the position each page captured stays in step with
 * the list.
 */
package app.ui.adapters;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.dlink.mcafee.defend.R;
import com.intel.shg.activities.SecurityCardDetailActivity;

import java.util.List;

import app.device.util.AppPrefs;
import app.notification.Card;

/**
 * One page per security card. The list is the router session's own card list, so a page position
 * is also the card_key the detail screen reads; a tap opens that screen for request 66.
 */
public class CardPagerAdapter extends PagerAdapter {

    public final Activity activity;
    public List<Card> cards;
    public final String routerId;
    public boolean showCard;

    public CardPagerAdapter(Activity activity, List<Card> cards, String routerId) {
        this.activity = activity;
        this.cards = cards;
        this.routerId = routerId;
    }

    /**
     * First visit: the first card opened ends it (AppPrefs.hideCard).
     */
    public void enableShowCard() {
        showCard = true;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    public void removeItem(int position) {
        // This only shrinks the list, which is the same list the constructor was given; ViewPager
        // expects notifyDataSetChanged once the count has changed.
        cards.remove(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View page = LayoutInflater.from(activity).inflate(R.layout.security_card_page, container, false);
        Card card = cards.get(position);
        ((TextView) page.findViewById(R.id.headerTv)).setText(card.getMessage());
        ((TextView) page.findViewById(R.id.tv_description)).setText(Html.fromHtml(card.getDescription()));
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showCard) {
                    AppPrefs.hideCard(activity);
                    showCard = false;
                }
                Intent intent = new Intent(activity, SecurityCardDetailActivity.class);
                // position was fixed when the page was built, and it stays correct only because
                // pages are rebuilt after every change.
                intent.putExtra("card_key", position);
                intent.putExtra("routerId", routerId);
                activity.startActivityForResult(intent, 66);
            }
        });
        // Adding the view and returning it as the page key is what lets isViewFromObject match by
        // identity and destroyItem remove it.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Pages are rebuilt on every change, so a removed card's page does not linger.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
