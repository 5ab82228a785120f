/**
 * Translates device key codes into the game's own codes. The tables start with common defaults,
 * and loadKeys replaces each one whose entry is present in /bin/key.txt. mapKeyCode checks fire,
 * up, down, left, right, soft left, soft right, star, pound and then the digits, so a code listed
 * in two tables takes the first match. It returns 0 for codes it does not know.
 */
public final class KeyMap {

    // Key code arrays
    private static short[] upKeys = {-1};
    private static short[] downKeys = {-2};
    private static short[] leftKeys = {-3};
    private static short[] rightKeys = {-4};
    private static short[] fireKeys = {-5};
    /**
     * Each soft key accepts several device codes.
     */
    private static short[] softLeftKeys = {-6, -21, 21};
    private static short[] softRightKeys = {-7, -22, 22};
    private static short[][] numberKeys = {{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}};
    private static short[] starKeys = {42};
    private static short[] poundKeys = {35};

    // Special symbolic key codes for soft keys
    public static short softLeftCode = 998;
    public static short softRightCode = 999;

    /**
     * Loads key mappings from configuration file
     */
    public static void loadKeys() {
        // A key whose entry is absent keeps its current table.
        String config = ScriptParser.readText("/bin/key.txt");
        short[] up;
        if ((up = ScriptParser.getShortArray(config, "u")) != null)
            upKeys = up;
        short[] down;
        if ((down = ScriptParser.getShortArray(config, "d")) != null)
            downKeys = down;
        short[] left;
        if ((left = ScriptParser.getShortArray(config, "l")) != null)
            leftKeys = left;
        short[] right;
        if ((right = ScriptParser.getShortArray(config, "r")) != null)
            rightKeys = right;
        short[] fire;
        if ((fire = ScriptParser.getShortArray(config, "ok")) != null)
            fireKeys = fire;
        short[] softLeft;
        if ((softLeft = ScriptParser.getShortArray(config, "sl")) != null)
            softLeftKeys = softLeft;
        short[] softRight;
        if ((softRight = ScriptParser.getShortArray(config, "sr")) != null)
            softRightKeys = softRight;
        // Row i replaces the codes for digit i. Null rows keep their defaults, and the table can
        // have at most ten rows.
        short[][] numbers = ScriptParser.parseShortTable(config, "number:", "end", "=");
        for (int i = 0; numbers != null && i < numbers.length; ++i)
            if (numbers[i] != null)
                numberKeys[i] = numbers[i];
        short[] star;
        if ((star = ScriptParser.getShortArray(config, "star")) != null)
            starKeys = star;
        short[] pound;
        if ((pound = ScriptParser.getShortArray(config, "pound")) != null)
            poundKeys = pound;
    }

    /**
     * Maps a key code to a standard game key code
     * (1 up, 6 down, 2 left, 5 right, 8 fire).
     */
    public static int mapKeyCode(int keyCode) {
        for (int k = 0; (k < fireKeys.length); ++k) {
            if (keyCode == fireKeys[k])
                return 8;
        }

        for (int k = 0; (k < upKeys.length); ++k) {
            if (keyCode == upKeys[k])
                return 1;
        }

        for (int k = 0; (k < downKeys.length); ++k) {
            if (keyCode == downKeys[k])
                return 6;
        }

        for (int k = 0; (k < leftKeys.length); ++k) {
            if (keyCode == leftKeys[k])
                return 2;
        }

        for (int k = 0; (k < rightKeys.length); ++k) {
            if (keyCode == rightKeys[k])
                return 5;
        }

        for (int k = 0; (k < softLeftKeys.length); ++k) {
            if (keyCode == softLeftKeys[k])
                return softLeftCode;
        }

        for (int k = 0; (k < softRightKeys.length); ++k) {
            if (keyCode == softRightKeys[k])
                return softRightCode;
        }

        for (int k = 0; (k < starKeys.length); ++k) {
            if (keyCode == starKeys[k])
                return 42;
        }

        for (int k = 0; (k < poundKeys.length); ++k) {
            if (keyCode == poundKeys[k])
                return 35;
        }

        // Digits 2, 4, 5, 6 and 8 return the up, left, fire, right and down codes, giving keypad
        // navigation. The other digits return their character code, e.g. row 3 gives 51.
        for (int row = 0; row < numberKeys.length; ++row) {
            for (int col = 0; col < numberKeys[row].length; ++col) {
                if (numberKeys[row][col] == keyCode) {
                    if (row == 0)
                        return 48;
                    if (row == 1)
                        return 49;
                    if (row == 2)
                        return 1;
                    if (row == 3)
                        return 51;
                    if (row == 4)
                        return 2;
                    if (row == 5)
                        return 8;
                    if (row == 6)
                        return 5;
                    if (row == 7)
                        return 55;
                    if (row == 8)
                        return 6;
                    if (row == 9)
                        return 57;
                }
            }
        }
        // Unmapped code.
        return 0;
    }
}
