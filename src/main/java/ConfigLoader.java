public final class ConfigLoader {
    public static String[] firstLoad;
    public static byte skipNeedle;
    public static String titlesMusic;
    public static byte goodOrBad;
    public static short goodsMaxNum;
    public static byte maxPetNumber;

    static {
        ConfigLoader.goodsMaxNum = 36;
        ConfigLoader.maxPetNumber = 6;
    }

    /**
     * Reads myConfig.txt and overwrites every field, including the defaults set in the static
     * block.
     */
    public static void load() {
        final String file = ResourceManager.readFile("/bin/myConfig.txt", false);
        ConfigLoader.firstLoad = ResourceManager.getStringArray(file, "Firstload");
        ConfigLoader.skipNeedle = ResourceManager.getByte(file, "skipNeedle");
        ConfigLoader.titlesMusic = ResourceManager.getString(file, "TitlesMusic");
        ConfigLoader.goodOrBad = ResourceManager.getByte(file, "goodorbad");
        // The result is discarded.
        ResourceManager.checkFlag(file, "useImgColorTable");
        ConfigLoader.goodsMaxNum = ResourceManager.getShort(file, "goodsMaxNum");
        ConfigLoader.maxPetNumber = ResourceManager.getByte(file, "maxPetNumber");
    }
}
