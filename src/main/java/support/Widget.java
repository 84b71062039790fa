package support;

/**
 * A widget whose padding may be given in percent.
 */
public interface Widget {
	void determinePadding();

	/**
	 * Tells the unit of the padding: pixels when true, else percent.
	 */
	boolean isPaddingInPixels();
}
