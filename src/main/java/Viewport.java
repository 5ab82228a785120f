/** Screen offset of the map view; 0 when the view fills the screen. */
public final class Viewport {
    /**
     * Static, so the whole game shares one offset.
     */
    public static int offsetX, offsetY;
}
