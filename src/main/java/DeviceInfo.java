/**
 * The device profile: logical screen size, handset model (for device quirks) and the flags the
 * screens, sound and caches read. load() fills the screen size from the canvas; the rest are the
 * defaults below.
 */
public final class DeviceInfo {
    /** Logical screen {width, height}. */
    public static short[] screenSize;
    /** Handset code ("N7610", "L6", ...) that turns on device quirks; "" is none. */
    public static String model = "";
    /** Music is on. */
    public static boolean soundEnabled;
    /** Ask whether to turn music on after the intro. */
    public static boolean musicPrompt = true;
    /** Volume (0..100, steps of 10) taken when music is turned on. */
    public static int musicSetting = 50;
    /** The menus offer a Music entry. */
    public static boolean supportsMusic = true;
    /** Script logging; the star key toggles showDebug. */
    public static boolean debug;
    /** FPS and memory overlay. */
    public static boolean showDebug;
    public static boolean touchEnabled;
    public static boolean needCopyRight;
    /**
     * Three matches the three slot stores and the three-entry per-slot arrays of GameSession.
     */
    public static int saveSlotCount = 3;
    /** TileMap tile cutting: 0 none, 1 transformed tiles, 2 all tiles. */
    public static byte imageMode;
    public static boolean mapBuffering;
    public static boolean clearMapBackground;
    /** Keep a released Player open (device quirk). */
    public static boolean keepOpen;
    /** Read sound and map bytes through ResourceCache.loadBytes in scope cacheFlags. */
    public static boolean useCache;
    public static int cacheFlags;
    /** ResourceCache.openEntry reuse: 0 any entry of the url, >0 same flip and not pinned, <0 none. */
    public static int cacheLevel = 1;
    public static boolean cacheDisabled;

    /**
     * Call only once GameScreen2.instance exists. Its width and height are cast to short, so a
     * size above 32767 would not fit.
     */
    public static void load() {
        screenSize = new short[] {(short)GameScreen2.instance.getWidth(), (short)GameScreen2.instance.getHeight()};
    }
}
