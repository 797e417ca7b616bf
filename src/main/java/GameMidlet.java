import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game and hands the platform's lifecycle to AppController.
 */
public final class GameMidlet extends MIDlet {
	private AppController controller = null;

	protected void startApp() {
		if(controller!=null) {
			Display.setVisible(true);
			return;
		}
		controller = new AppController();
		Display.midlet = this;
		// Start-up waits for the player's language and sound choices, so it has its own thread.
		new Thread() {
			public void run() {
				controller.handleLifecycle(1);
			}
		}.start();
	}

	protected void pauseApp() {
		Display.setVisible(false);
	}

	protected void destroyApp(boolean unconditional) {
		controller.handleLifecycle(4);
	}
}
