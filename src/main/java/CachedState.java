/**
 * Static holders for values kept between calls; it has no behaviour.
 */
public final class CachedState {
    static AnimatedSprite2 cachedAnimation;
    static boolean cachedFlag;
    static short cachedOffset;
    static short cachedPos;
    static String cachedText;
    static int cachedCount;
}
