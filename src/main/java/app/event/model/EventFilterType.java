package app.event.model;

/**
 * A list of types of filters that can be applied on an event
 *
 */
public enum EventFilterType {
	/**
	 * Semantics Filter.
	 */
	SEMANTICS_FILTER("SemanticsFilter"),
	/**
	 * Semantics Transform.
	 */
	SEMANTICS_TRANSFORM("SemanticsTransform"),
	/**
	 * General Filter.
	 */
	GENERAL_FILTER("GeneralFilter"),
	/**
	 * Module Filter.
	 */
	MODULE_FILTER("ModuleFilter"),
	/**
	 * Regex Filter.
	 */
	REGEX_FILTER("RegexFilter"),
	/**
	 * Event Size Restriction Filter.
	 */
	SIZE_RESTRICTION_FILTER("SizeRestrictionFilter"),
	/**
	 * Event Size Restriction Transform.
	 */
	SIZE_RESTRICTION_TRANSFORM("SizeRestrictionTransform"),

    /**
     * Raw filter
     *
     * */
    RAW_FILTER("RawFilter"),

    /**
     * Raw tranform.
     */
    RAW_TRANSFORM("RawTransform");

	/**
	 * The string passed to each constant is discarded, so only the enum name is available at
	 * runtime.
	 */
	private EventFilterType(String s) {
	}
}
