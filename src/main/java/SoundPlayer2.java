/*
 * Wraps one MMAPI Player built from a sound file held in memory. load releases any previous
 * player, reads the bytes from the cache or directly, chooses the content type from the file
 * extension, then realizes, sets endless looping and prefetches. play, stop, setLoopCount and
 * setVolume act on the current player, and release frees it. playMusic is a separate static route
 * that plays through Main instead of an instance.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer2
{
	private Player player;
	private VolumeControl volumeControl;
	private byte volume;
	public String currentPath;
	/**
	 * Plays music track kind (0 the map, 1 and 2 the scenes of type 4 and 5) from /snd/<kind>.mid
	 * on Main's player at the game volume.
	 */
	public static void playMusic(int kind) {
		// Kind 0 gives "/snd/0.mid"; the loop count -1 and the game volume are passed to Main.
		Main.playMusic(new StringBuffer("/snd/").append(kind).append(".mid").toString(), -1, GameSession.volume);
	}
	public SoundPlayer2() {
		volume = 100;
	}
	public final void load(final String path) {
		try {
			if (this.player != null) {
				this.stop();
				this.release();
			}
			byte[] loaded;
			// If neither source returns bytes, the method returns before currentPath is set and
			// leaves no player.
			if (DeviceInfo.useCache) {
				loaded = ResourceCache.loadBytes(path, DeviceInfo.cacheFlags);
			}
			else {
				loaded = ScriptParser.readBytes(path);
			}
			if (loaded == null) {
				return;
			}
			final ByteArrayInputStream input = new ByteArrayInputStream(loaded);
			this.currentPath = path;
			if (path.toLowerCase().endsWith(".mid")) {
				this.player = Manager.createPlayer(input, "audio/midi");
			}
			else if (path.toLowerCase().endsWith(".wav")) {
				this.player = Manager.createPlayer(input, "audio/x-wav");
			}
			else if (path.toLowerCase().endsWith(".amr")) {
				this.player = Manager.createPlayer(input, "audio/amr");
			}
			this.player.realize();
			// A loop count of -1 makes the player repeat until stopped; setLoopCount can change
			// this after load.
			this.player.setLoopCount(-1);
			this.player.prefetch();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (MediaException e2) {
			e2.printStackTrace();
		}
		catch (Exception e3) {
			e3.printStackTrace();
		}
	}
	public final void setLoopCount(int n) {
		if (this.player != null) {
			this.player.setLoopCount(n);
		}
	}
	/**
	 * The control is fetched again from the current player on each call, and the level is applied
	 * only to that player, so call this after load. Without a player, only the stored value
	 * changes.
	 */
	public final void setVolume(int volume) {
		this.volume = (byte)volume;
		if (this.player != null) {
			this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
		}
		if (this.volumeControl != null) {
			this.volumeControl.setLevel(this.volume);
		}
	}
	public final void play() {
		if (this.player != null) {
			try {
				this.player.start();
			}
			catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}
	public final void stop() {
		if (this.player != null) {
			try {
				this.player.stop();
			}
			catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Deallocates the player, closes it unless DeviceInfo.keepOpen is set, and clears both
	 * references so later calls do nothing. Each call also requests garbage collection and pauses
	 * 20 ms, even when no player exists.
	 */
	public final void release() {
		if (this.player != null) {
			this.player.deallocate();
			if (!DeviceInfo.keepOpen) {
				this.player.close();
			}
			this.player = null;
			this.volumeControl = null;
		}
		System.gc();
		try {
			Thread.sleep(20L);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
