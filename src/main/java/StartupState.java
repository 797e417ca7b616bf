/**
 * State of the start-up.
 */
public final class StartupState {
	/** Set when the MIDlet was shown again while it was still starting or loading */
	public static boolean resumed = false;
}
