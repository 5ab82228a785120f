// Runs the main menu's resource loading on a separate thread
final class BackgroundWorker implements Runnable{
	private Thread thread;
	private final MainMenu menu;
	public BackgroundWorker(MainMenu menu) {
		this.menu = menu;
		thread = new Thread(this);
		thread.start();
	}

	public final void run(){
		// call the main menu class to load the resources and mark them loaded
		menu.loadResources();
		// resourcesLoaded is set only after loadResources() has returned.
		menu.resourcesLoaded = true;
	}
}
