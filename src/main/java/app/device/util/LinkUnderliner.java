/*
 * Rewrites a TextView's text so every URL link keeps its target and range but draws with no
 * underline. It does this by swapping each URLSpan for a subclass that turns underlining off after
 * the normal link styling.
 */
package app.device.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.TextView;

public class LinkUnderliner {
	public static class UnderlineFreeUrlSpan extends URLSpan {
		public UnderlineFreeUrlSpan(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// This runs after super so it overrides the underline that URLSpan's default styling
			// turns on, while the link color stays.
			ds.setUnderlineText(false);
		}
	}

	public static void removeUnderlines(TextView textView) {

		Spannable newText = new SpannableString(textView.getText());
		URLSpan[] spans = newText.getSpans(0, newText.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = newText.getSpanStart(span);
			int end = newText.getSpanEnd(span);
			newText.removeSpan(span);
			span = new UnderlineFreeUrlSpan(span.getURL());
			newText.setSpan(span, start, end, 0);
		}

		textView.setText(newText);
	}
}
