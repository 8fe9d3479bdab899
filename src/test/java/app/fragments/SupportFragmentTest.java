/*
 * Checks the help screen's FAQ path with no cloud involved. A tap on the troubleshooting entry
 * must start SupportFAQActivity with category 4. That activity is then built from the captured
 * intent and must show the troubleshooting title, list the troubleshooting questions as groups and
 * give each its answer. Robolectric records a started intent instead of launching it, so the
 * second activity is built by hand.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.activities.HelpActivity;
import com.intel.shg.activities.SupportFAQActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Help lists the FAQ categories, and a category opens its questions and answers. */
@RunWith(RobolectricTestRunner.class)
public class SupportFragmentTest {

    @Test
    public void faqCategoryShowsItsQuestions() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                new Intent().putExtra("routerId", "router-1")).setup().get();
        // Opened from a screen without the drawer, the help has no menu button.
        assertEquals(android.view.View.GONE, help.findViewById(R.id.burgerIcn).getVisibility());
        help.findViewById(R.id.faqTroubleshooting).performClick();

        // Returns the intent the click queued. The default of 0 in getIntExtra makes a missing
        // extra fail the check rather than throw.
        Intent faqIntent = shadowOf(help).getNextStartedActivity();
        assertEquals(4, faqIntent.getIntExtra("category", 0));
        SupportFAQActivity faq = Robolectric.buildActivity(SupportFAQActivity.class, faqIntent).setup().get();
        assertEquals(faq.getString(R.string.troubleshooting),
                ((TextView) faq.findViewById(R.id.toolbar_title)).getText().toString());

        String[] questions = faq.getResources().getStringArray(R.array.troubleshooting_questions);
        String[] answers = faq.getResources().getStringArray(R.array.troubleshooting_answers);
        ExpandableListView list = faq.findViewById(R.id.faqListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Index 1 is checked for both the group and its only child, so questions and answers
        // paired out of step would fail.
        assertEquals(questions.length, adapter.getGroupCount());
        assertEquals(questions[1], adapter.getGroup(1));
        assertEquals(answers[1], adapter.getChild(1, 0));
        // Asks the adapter for a fresh row with no view to reuse, so the text bound to the view
        // itself is checked, not only the adapter's data.
        TextView answerRow = (TextView) adapter.getChildView(1, 0, true, null, list);
        assertEquals(answers[1], answerRow.getText().toString());
    }
}
