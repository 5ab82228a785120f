/**
 * Static values shared between classes; IntroPlayer reads introFiles, bgColors and frameDelays as
 * parallel per-entry arrays.
 */
public final class SharedState {
    public static String[] introFiles;
    public static int[] bgColors;
    public static short[] frameDelays;
    public static String aboutText;
    public static String serverHost;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static String extraMenuLabel;
    public static String extraMenuLink;
}
