/**
 * Static values shared between classes; IntroPlayer copies the intro arrays when it is
 * constructed.
 */
public final class SharedState {
    public static String[] itemNames;
    public static int[] bgColors;
    public static short[] frameDelays;
    public static String appName;
    public static String serverHost;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static String language;
    public static String version;
}
