/*
 * Caches four kinds of loaded data (CachedResource objects, images, raw byte files and decoded
 * texts) in static parallel arrays, with each slot tagged with a scene scope. Every load method
 * first searches its arrays. On a miss it reads through ScriptParser and, when the scene is not
 * negative, grows every parallel array of that kind by one slot. compact() later drops slots whose
 * scope is 0 and rebuilds the arrays, while clearAll() drops everything. The arrays of one kind
 * must stay the same length and index-aligned, since slot i of each describes the same item.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;

public final class ResourceCache {
	/**
	 * Parallel to entryUrls, flippedFlags, pinnedFlags and entryScopes; all five grow together in
	 * openEntry and shrink together in compact.
	 */
	private static CachedResource[] entries;
	private static String[] entryUrls;
	private static boolean[] flippedFlags;
	private static boolean[] pinnedFlags;
	private static byte[] entryScopes;

	private static Image[] images;
	private static String[] imageUrls;
	private static byte[] imageScopes;
	/**
	 * Sum of width times height of cached images, so it counts pixels, not bytes; a 32x16 image
	 * adds 512.
	 */
	private static int imageMemory;

	private static byte[][] byteData;
	private static String[] byteUrls;
	private static byte[] byteScopes;

	private static String[] texts;
	private static String[] textUrls;
	private static byte[] textScopes;

	/**
	 * Drops every cached item whose scope is 0 and shrinks the cache arrays
	 * to the remaining items.
	 */
	public static synchronized void compact() {
		// compact CachedResource entries
		int count = 0;
		// Scope 0 marks removable items: such a slot is cleared in all five arrays, and count then
		// tallies the slots still holding an entry.
		for (int i=0; entries != null && i<entries.length; i++) {
			try {
				if (entryScopes[i] == 0) {
					entries[i] = null;
					entryUrls[i] = null;
					flippedFlags[i] = false;
					pinnedFlags[i] = false;
				}
				if(entries[i] != null) count++;
			} catch (Exception e) { e.printStackTrace(); }
		}
		// Rebuild only when at least one slot is empty; with none left all five arrays become
		// null, which every lookup treats as an empty cache.
		if(entries != null && count < entries.length) {
			if(count == 0) {
				entries = null; entryUrls = null;
				flippedFlags = null; pinnedFlags = null; entryScopes = null;
			} else {
				CachedResource[] ne = new CachedResource[count];
				String[] nu = new String[count]; byte[] ns = new byte[count];
				boolean[] nfl = new boolean[count]; boolean[] np = new boolean[count];
				int ni = 0;
				for(int i=0; entries != null && i<entries.length; i++) {
					if(entries[i] != null) {
						ne[ni] = entries[i]; nu[ni] = entryUrls[i]; ns[ni] = entryScopes[i];
						nfl[ni] = flippedFlags[i]; np[ni] = pinnedFlags[i]; ni++;
					}
				}
				entries = ne; entryUrls = nu; entryScopes = ns;
				flippedFlags = nfl; pinnedFlags = np;
			}
		}

		// compact images
		int ic = 0;
		// loadImage caches with scene 0, so its images are dropped here at the next compact.
		for (int i=0; images != null && i<images.length; i++) {
			if(imageScopes[i] == 0) {
				// Subtract the dropped image's pixel count so imageMemory matches the images still
				// cached.
				if(images[i] != null) { imageMemory -= images[i].getWidth() * images[i].getHeight(); images[i] = null; }
				imageUrls[i] = null;
			}
			if(images[i] != null) ic++;
		}
		// trimImages needs ic to equal the number of non-null image slots, which this loop has
		// just counted.
		trimImages(ic);

		// compact byte data
		int bc = 0;
		for (int i=0; byteData != null && i<byteData.length; i++) {
			if(byteScopes[i] == 0) { byteData[i] = null; byteUrls[i] = null; }
			if(byteData[i] != null) bc++;
		}
		// Same rebuild as for entries: keep non-null slots in order, or null all three arrays when
		// none remain.
		if(byteData != null && bc < byteData.length) {
			if(bc == 0) { byteData = null; byteUrls = null; byteScopes = null; }
			else {
				byte[][] nd = new byte[bc][]; String[] nu = new String[bc]; byte[] ns = new byte[bc];
				int ni = 0;
				for(int i=0; byteData != null && i<byteData.length; i++) {
					if(byteData[i] != null) { nd[ni] = byteData[i]; nu[ni] = byteUrls[i]; ns[ni] = byteScopes[i]; ni++; }
				}
				byteData = nd; byteUrls = nu; byteScopes = ns;
			}
		}

		// compact texts
		int tc = 0;
		for (int i=0; texts != null && i<texts.length; i++) {
			if(textScopes[i] == 0) { texts[i] = null; textUrls[i] = null; }
			if(texts[i] != null) tc++;
		}
		trimTexts(tc);
	}

	/**
	 * Unlike compact, this drops items of every scope, including non-zero ones, and resets the
	 * pixel total.
	 */
	public static void clearAll() {
		entries = null; flippedFlags = null; pinnedFlags = null; entryScopes = null; entryUrls = null;
		images = null; imageUrls = null; imageScopes = null; imageMemory = 0;
		byteData = null; byteUrls = null; byteScopes = null;
		texts = null; textUrls = null; textScopes = null;
	}

	/**
	 * Returns a cached resource for the URL, preferring one cached in the same scope;
	 * otherwise creates and loads a new one and caches it when the scope is not negative.
	 */
	public static CachedResource openEntry(String url, String type, String[] varKeys, String[] varVals, boolean flipped, int scene) {
		CachedResource cr = null;
		boolean found = false;
		// normalize URL: treat as absolute path or basename-only
		// A relative URL is reduced to its base name under /pub/. For example, "gfx/a.png" becomes
		// "/pub/a.png", so different relative paths with the same file name share one entry.
		if (!ScriptParser.isAbsolute(url)) url = new StringBuffer().append("/pub/").append(ScriptParser.baseName(url)).toString();

		// prefer exact scoped match (same scene)
		if (!DeviceInfo.cacheDisabled && scene >= 0) {
			// With cacheLevel 0 the flipped and pinned states are ignored; above 0 an entry must
			// have the same flipped flag and be unpinned. When both variable arrays are null a URL
			// match is enough; otherwise CachedResource.matches decides.
			for (int i=0; entries != null && i<entries.length; i++) {
				if(entryScopes[i] == scene && entries[i] != null && entries[i].url.equals(url) &&
					((DeviceInfo.cacheLevel > 0 && flipped==flippedFlags[i] && false==pinnedFlags[i]) || DeviceInfo.cacheLevel == 0)) {
					if(varKeys == null && varVals == null) { cr = entries[i]; found = true; break; }
					if(entries[i].matches(url, varKeys, varVals)) { cr = entries[i]; found = true; break; }
				}
			}
			// fallback: match entries of other scopes
			if(!found) {
				// Second pass takes the first match from any other scene, so an item loaded for
				// one scene is reused by another instead of being loaded twice.
				for (int i=0; entries != null && i<entries.length; i++) {
					if(entryScopes[i] != scene && entries[i] != null && entries[i].url.equals(url) &&
						((DeviceInfo.cacheLevel > 0 && flipped==flippedFlags[i] && false==pinnedFlags[i]) || DeviceInfo.cacheLevel == 0)) {
						if(varKeys == null && varVals == null) { cr = entries[i]; found = true; break; }
						if(entries[i].matches(url, varKeys, varVals)) { cr = entries[i]; found = true; break; }
					}
				}
			}
		}
		// if not found, load new entry
		if (!found) {
			cr = new CachedResource();
			// If prepare fails, the new object is returned without setup and is not cached.
			if (cr.prepare(url)) {
				cr.setup(type, varKeys, varVals, null, null, -1, flipped, false, scene);
				// A negative scene or a disabled cache gives a fresh, uncached resource on every
				// call.
				if(scene >= 0 && !DeviceInfo.cacheDisabled) {
					// Each addition copies the array into one a slot longer, so n additions cost
					// O(n²) copying in total.
					if (entries == null) entries = new CachedResource[1];
					else {
						CachedResource[] ne = new CachedResource[entries.length+1];
						System.arraycopy(entries, 0, ne, 0, entries.length);
						entries = ne;
					}
					entries[entries.length-1] = cr;
					entryUrls = ScriptParser.append(entryUrls, url);
					flippedFlags = ScriptParser.append(flippedFlags, flipped);
					pinnedFlags = ScriptParser.append(pinnedFlags, false);
					entryScopes = ScriptParser.append(entryScopes, scene);
				}
			}
		}
		return cr;
	}

	/** Load image via ResourceCache: checks cache, loads from file if new */
	public static Image loadImage(String path) { return loadImageScoped(path, 0); }

	/** Load image with scope tracking — returns existing if already cached (any scene) */
	public static Image loadImageScoped(String path, int scene) {
		Image img = null;
		boolean found = false;
		// Same path normalization as openEntry, so "gfx/a.png" is looked up as "/pub/a.png".
		if (!ScriptParser.isAbsolute(path)) path = new StringBuffer().append("/pub/").append(ScriptParser.baseName(path)).toString();
		// prefer scoped image match (same scene)
		if (scene >= 0) {
			// A negative scene skips both lookups and caching, so the file is read again on every
			// call.
			for (int i=0; imageUrls != null && i<imageUrls.length; i++) {
				if(imageScopes[i] == scene && imageUrls[i] != null && ScriptParser.sameName(imageUrls[i], path)) {
					img = images[i]; found = true; break;
				}
			}
			if(!found) {
				for (int i=0; imageUrls != null && i<imageUrls.length; i++) {
					if(imageScopes[i] != scene && imageUrls[i] != null && ScriptParser.sameName(imageUrls[i], path)) {
						img = images[i]; found = true; break;
					}
				}
			}
		}
		if(!found) {
			img = ScriptParser.loadImageFile(path);
			if (img == null) return null;
			if(scene >= 0) {
				if(images == null) images = new Image[1];
				else {
					Image[] ni = new Image[images.length+1];
					System.arraycopy(images, 0, ni, 0, images.length); images = ni;
				}
				images[images.length-1] = img;
				imageUrls = ScriptParser.append(imageUrls, path);
				imageScopes = ScriptParser.append(imageScopes, scene);
				// Pixel total grows by width times height, the amount compact subtracts when the
				// image is dropped.
				imageMemory += img.getWidth() * img.getHeight();
			}
		}
		return img;
	}

	/** Load file as raw bytes with caching — checks cache, loads from file on miss */
	public static byte[] loadBytes(String path, int scene) {
		byte[] data = null;
		boolean found = false;
		// Lookup ignores the scene and does not normalize the path, matching any cached slot by
		// ScriptParser.sameName; the caller gets a copy, so changes to it never reach the cache.
		for (int i=0; byteUrls != null && i<byteUrls.length; i++) {
			if(byteUrls[i] != null && ScriptParser.sameName(byteUrls[i], path)) {
				// return copy to avoid mutation
				data = new byte[byteData[i].length];
				System.arraycopy(byteData[i], 0, data, 0, byteData[i].length);
				found = true; break;
			}
		}
		if(!found) {
			// image files are read with the image file reader
			if (path.toLowerCase().endsWith(".gf") || path.toLowerCase().endsWith(".png") || path.toLowerCase().endsWith(".jpg")) {
				data = ScriptParser.readImageFile(path);
			} else {
				data = ScriptParser.readBytes(path);
			}
			if(data == null) return null;
			if(scene >= 0) {
				if(byteData == null) byteData = new byte[1][];
				else {
					byte[][] nd = new byte[byteData.length+1][];
					System.arraycopy(byteData, 0, nd, 0, byteData.length); byteData = nd;
				}
				// The cache keeps its own copy, so a caller may change the returned array.
				byteData[byteData.length-1] = new byte[data.length];
				System.arraycopy(data, 0, byteData[byteData.length-1], 0, data.length);
				byteUrls = ScriptParser.append(byteUrls, path);
				byteScopes = ScriptParser.append(byteScopes, scene);
			}
		}
		return data;
	}

	/** Load text with binary-first support and caching — checks ResourceCache first */
	public static String loadText(String path, boolean binaryFirst, int scene) {
		String text = null;
		String orig = path;
		boolean found = false;
		// Lookup uses exact string equality on the path as passed and ignores the scene; texts are
		// stored under that original path, even when a differently named file was read.
		for (int i=0; textUrls != null && i<textUrls.length; i++) {
			if(textUrls[i] != null && textUrls[i].equals(path)) {
				text = texts[i]; found = true; break;
			}
		}
		if(!found) {
			if(path == null || path.equals("")) return null;
			// With binaryFirst, "a.txt" is tried as "a.bin" and then as "a.txt"; without it,
			// "a.txt" is tried first and "a.bin" second. A path whose only dot is at index 0 keeps
			// its name, so the retry reads the same path.
			if(binaryFirst && path.endsWith(".txt")) path = path.substring(0, path.length()-4) + ".bin";
			byte[] datain = ScriptParser.readBytes(path);
			if(datain == null) {
				if(!path.toLowerCase().endsWith(".bin")) {
					int dot = path.lastIndexOf('.');
					if (dot > 0) path = path.substring(0, dot) + ".bin";
					datain = ScriptParser.readBytes(path);
				} else if(path.toLowerCase().endsWith(".bin")) {
					int dot = path.lastIndexOf('.');
					if (dot > 0) path = path.substring(0, dot) + ".txt";
					datain = ScriptParser.readBytes(path);
				}
			}
			if(datain == null) return null;
			// undo the key offset of binary files
			if(!path.toLowerCase().endsWith(".txt")) {
				if(ScriptParser.textKey != null) {
					short xk = 0;
					for(int k=0; k<datain.length; k++) {
						datain[k] -= ScriptParser.textKey[xk];
						if(xk < ScriptParser.textKey.length-1) ++xk; else xk = 0;
					}
				} else {
					for(int k=0; k<datain.length; k++) datain[k] += 10;
				}
			}
				// A decode failure leaves text null, which is still cached under the path, so
				// later calls return null without reading again until compact drops the empty
				// slot.
				try { text = new String(datain, "UTF-8"); }
				catch (UnsupportedEncodingException e) { e.printStackTrace(); }
				catch (Exception e) { e.printStackTrace(); }
				if(scene >= 0) {
					if(texts == null) texts = new String[1];
					else {
						String[] nt = new String[texts.length+1];
						System.arraycopy(texts, 0, nt, 0, texts.length); texts = nt;
					}
					texts[texts.length-1] = text;
					textUrls = ScriptParser.append(textUrls, orig);
					textScopes = ScriptParser.append(textScopes, scene);
				}
		}
		return text;
	}

	/**
	 * count must equal the number of non-null slots: a larger value leaves trailing null slots,
	 * and a smaller one makes the copy overrun the new arrays. With count 0 all three image arrays
	 * become null.
	 */
	private static synchronized void trimImages(int count) {
		if(images != null && count < images.length) {
			if(count == 0) { images = null; imageUrls = null; imageScopes = null; return; }
			Image[] ni = new Image[count]; String[] nu = new String[count]; byte[] ns = new byte[count];
			int ei = 0;
			for(int i=0; images != null && i<images.length; i++) {
				if(images[i] != null) { ni[ei] = images[i]; nu[ei] = imageUrls[i]; ns[ei] = imageScopes[i]; ei++; }
			}
			images = ni; imageUrls = nu; imageScopes = ns;
		}
	}

	/**
	 * Same contract as trimImages, for the text arrays.
	 */
	private static synchronized void trimTexts(int count) {
		if(texts != null && count < texts.length) {
			if(count == 0) { texts = null; textUrls = null; textScopes = null; return; }
			String[] nt = new String[count]; String[] nu = new String[count]; byte[] ns = new byte[count];
			int ei = 0;
			for(int i=0; texts != null && i<texts.length; i++) {
				if(texts[i] != null) { nt[ei] = texts[i]; nu[ei] = textUrls[i]; ns[ei] = textScopes[i]; ei++; }
			}
			texts = nt; textUrls = nu; textScopes = ns;
		}
	}
}
