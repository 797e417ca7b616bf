/**
 * Loading task run in the background at start: the menus and the saved game.
 */
public final class LoadTask implements Runnable {

	public void run() {
		Resources.loadResource(27);
		// Nothing else reads record "G" at start; loadGame sets AppController.profileLoaded.
		GameCanvas.loadGame();
	}
}
