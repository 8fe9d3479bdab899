package analytics.upload2;

/**
 * Possible types of upload destinations
 * 
 */
public enum Destination {
	/**None*/None(0),
	/**MSMQ*/MSMQ(1),
	/**Flume*/Flume(2);

	/**
	 * Fixed integer per constant, kept independent of declaration order.
	 */
	public int code;

	Destination(int code) {
		this.code = code;
	}

	/**
	 * Return int value
	 * @return int value
	 */
	public int getCode() {
		return code;
	}
}
