/**
 * Debug output.
 */
public final class Debug {

	/**
	 * Writes a line to the console.
	 *
	 * @param message text
	 */
	public static void log(String message) {
		System.out.println(message);
	}
}
