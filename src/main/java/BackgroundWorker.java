// Runs the main menu's resource loading on a separate thread
final class BackgroundWorker implements Runnable{
	private Thread baThread;
	private final MainMenu baMenu;
	public BackgroundWorker(MainMenu mMenu) {
		baMenu = mMenu;
		baThread = null;
		baThread = new Thread(this);
		baThread.start();
	}

	public final void run(){
		// call the main menu class to load the resources and set music true
		baMenu.loadResources();
		// musicOn is set only after loadResources() has returned.
		baMenu.musicOn = true;
	}
}
