package support;

/**
 * Until KonyMain's onCreate runs, the flag reads false.
 */
public class AccessibilityConfig {
	/** Whether the system's accessibility services are on; KonyMain sets it when it starts. */
	public static boolean accessibilityEnabled = false;
}
