/**
 * Holds startup settings as statics. The static initializer gives goodsMaxNum 36 and maxPetNumber
 * 6. load reads /bin/myConfig.txt once as text and sets every field from its keyed entries through
 * ScriptParser, replacing those defaults. Before load runs, the other fields stay null or zero.
 */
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

    public static void load() {
        final String file = ScriptParser.readText("/bin/myConfig.txt", false);
        ConfigLoader.firstLoad = ScriptParser.getStringArray(file, "Firstload");
        ConfigLoader.skipNeedle = ScriptParser.getByte(file, "skipNeedle");
        ConfigLoader.titlesMusic = ScriptParser.getString(file, "TitlesMusic");
        ConfigLoader.goodOrBad = ScriptParser.getByte(file, "goodorbad");
        ConfigLoader.goodsMaxNum = ScriptParser.getShort(file, "goodsMaxNum");
        ConfigLoader.maxPetNumber = ScriptParser.getByte(file, "maxPetNumber");
    }
}
