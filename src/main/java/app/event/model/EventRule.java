package app.event.model;

import android.content.Context;

/**
 * A rule tied to one filter type. It is set up with a context and with settings, then checked with
 * matches and discard, and finally applied to an event.
 */
public interface EventRule {
	/**
	 * Get the type of the event rule
	 *
	 * @return the rule type
	 */
	public EventFilterType getType();

	/**
	 * Initialize event rule with the application context
	 *
	 * @param ctx
	 */
	public void initialize(Context ctx);

	/**
	 * Configure event rule with policy supplied
	 *
	 * @param settings
	 */
	public void configure(EventSettings settings);

	/**
	 * Check whether rule can be applied on the event
	 *
	 * @param event
	 * @return check result
	 */
	public boolean matches(Event event);

	/**
	 * Pre-check
	 *
	 * @param event
	 * @return discard the event
	 */
	public boolean discard(Event event);

	/**
	 * Applying the rule on the event
	 *
	 * @param event
	 */
	public void apply(Event event);
}
