/**
 * Runs the owner's loadAssets on a thread started by the constructor, then sets the owner's loaded
 * flag so other code can tell when loading is done.
 */
final class BackgroundTask implements Runnable
{
	private Thread thread;
	private final GameplayScreen owner;
	public BackgroundTask(final GameplayScreen owner) {
		this.owner = owner;
		this.thread = new Thread(this);
		this.thread.start();
	}
	public final void run() {
		this.owner.loadAssets();
		this.owner.loaded = true;
	}
}
