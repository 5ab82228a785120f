/*
 * Builds the data for an SMS charge from /dcn.bin, a text resource of "Key:value" lines whose
 * values are stored in the character-shifted form that decodeCode reverses. buildSms checks the
 * partner, game, action and model IDs, then calls pickSmsCode. pickSmsCode picks one of three
 * tiers (the price-matched DJSMSCode3 list, DJSMSCode2, DJSMSCode1), partly at random using the
 * clock, and returns destination, message text, tier or amount, description and a flag. The flag
 * decides whether pickFreeCode adds a separate free code, or the tier-3 free value is used, before
 * everything is stored in a SaveData. Every call reads the file again; only the Random is shared
 * between calls.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public final class SmsCodes {

    /**
     * Used only by randomIndex to choose among codes of equal amount.
     */
    private static final Random random = new Random();

    /**
     * Same steps as buildSms with the price written as the literal 2.
     */
    private static SaveData buildSmsPlan(String partnerId, String gameId, String actionId, String modelId,
            final int price) {
        if (partnerId == null || gameId == null || partnerId.length() != 3 || gameId.length() != 3
                || !isNumeric(partnerId) || !isNumeric(gameId))
            throw new IllegalArgumentException("Nhà cung cấp không hợp lệ, trò chơi ID!");
        if (actionId != null && (actionId.length() != 2 || !isNumeric(actionId)))
            throw new IllegalArgumentException("Hành động không hợp lệ ID!");
        if (modelId != null && (modelId.length() != 3 || !isNumeric(modelId)))
            throw new IllegalArgumentException("Mô hình không hợp lệ ID!");
        SaveData prevSavingItem = new SaveData();

        // A missing action or model ID becomes zeros of the required width, so the inserted ID
        // block always has 3+3+2+3 digits.
        String modelIdd = modelId == null ? "000" : modelId;
        String actionIdd = actionId == null ? "00" : actionId;

        String[] result = pickSmsCode(partnerId, gameId, actionIdd, modelIdd, 2);
        prevSavingItem.setCode(result[0]);
        prevSavingItem.setContent(result[1]);

        int realYen;
        // The count is the third element of the pick: the tier number for tiers 1 and 2, or the
        // matched amount for tier 3. The pay limit is price divided by count, e.g. 2 / 2 = 1 for
        // tier 2 and 2 / 1 = 2 for tier 1.
        prevSavingItem.setCount(realYen = Integer.parseInt(result[2]));
        prevSavingItem.setDisplayText(result[3]);
        prevSavingItem.setPayLimit(2 / realYen);

        // Flag "1" comes from a destination marked with X; flag "2" comes from buildFallbackCode,
        // whose sixth element holds the decoded free code.
        if ("1".equals(result[4])) {
            result = pickFreeCode(partnerId, gameId, actionIdd, modelIdd, 2);
            prevSavingItem.setFreeCode(result[0]);
            prevSavingItem.setFreeTarget(result[1]);
        } else if ("2".equals(result[4])) {
            prevSavingItem.setFreeCode(result[5]);
            prevSavingItem.setPayLimit(prevSavingItem.getPayLimit());
            prevSavingItem.setFree(true);
        }
        return prevSavingItem;
    }

    /**
     * Returns {destination, message text, tier or amount, description, flag} and, for tier 3 only,
     * a sixth element with the free code.
     */
    private static String[] pickSmsCode(String partnerId, String gameId, String actionId, String modelId, int price) {
        try {
            String content = readDcnFile();
            String property = findProperty(content, "DJSMSCode3");
            boolean result = false;
            Vector vector = null;
            int destYen = 0;
            if (property != null && property.length() != 0) {
                // Tier-3 entries have the form "code|amount" and are separated by ';'.
                String[] codes = split(decodeCode(property), ";");
                // order the entries by the amount after '|', smallest first
                for (int i = 0, length = codes.length; i < length; i++) {
                    for (int j = i + 1; j < length; j++) {
                        String temp = codes[j];
                        String temp1 = codes[i];
                        int indexof1 = temp.indexOf("|");
                        int indexof2 = temp1.indexOf("|");

                        int index = -1;
                        int index1 = -1;

                        if (indexof1 > 0) {
                            index = Integer.parseInt(temp.substring(indexof1 + 1));
                        }
                        if (indexof2 > 0) {
                            index1 = Integer.parseInt(temp1.substring(indexof2 + 1));
                        }

                        if (index < index1) {
                            codes[j] = temp1;
                            codes[i] = temp;
                        }
                    }
                }
                vector = new Vector();
                // collect the codes of the largest amount that divides the price
                for (int i = codes.length - 1; i >= 0; i--) {
                    int index;
                    if ((index = codes[i].indexOf("|")) > 0) {
                        String smsCode = codes[i].substring(0, index);
                        int k;
                        if ((k = Integer.parseInt(codes[i].substring(index + 1))) > 0
                                && (price >= k)
                                && ((price % k) == 0)
                                && (destYen == 0 || destYen > 0 && destYen == k)) {
                            result = true;
                            destYen = k;
                            vector.addElement(smsCode);
                        }
                    }
                }
            }
            // An amount above 2 always goes to tier 3 with a random code of that amount.
            if (result && destYen > 2) {
                String chosen = (String) vector.elementAt(randomIndex(vector.size()));
                return buildFallbackCode(content, chosen, String.valueOf(destYen), partnerId, gameId, actionId, modelId);
            }

            String code = findProperty(content, "DJSMSCode1");
            property = findProperty(content, "DJSMSCode2");
            // For an amount of exactly 2, tier 3 is used when DJSMSCode2 is empty or missing, or
            // otherwise when the clock's millisecond count ends in 0–4.
            if (result && destYen == 2
                    && (property == null || property.length() == 0 || System.currentTimeMillis() % 10L < 5L)) {
                String chosen = (String) vector.elementAt(randomIndex(vector.size()));
                return buildFallbackCode(content, chosen, String.valueOf(destYen), partnerId, gameId, actionId, modelId);
            }
            // Tier 2 is used when DJSMSCode2 is present and either tier 1 is absent or the clock's
            // last digit is 0–7.
            if (property != null && property.length() > 0
                    && (code == null || code.length() == 0 || System.currentTimeMillis() % 10L < 8L)) {
                String destNumber = decodeCode(property);
                String dest = decodeCode(findProperty(content, "DJSMSDest2"));
                code = findProperty(content, "DJSMSDesc2");
                String shortCodeFlag = findProperty(content, "DJSMSShortCode2");
                boolean isShortCode = "1".equals(shortCodeFlag);
                // With several ';'-separated entries, one clock-based index selects the matching
                // slot in the text, destination, description and short-code lists, so all four
                // stay aligned.
                if (destNumber.indexOf(';') > 0) {
                    String codes[] = split(destNumber, ";");
                    String cds1[] = split(dest, ";");
                    String cds2[] = split(code, ";");
                    destYen = (int) (System.currentTimeMillis() % (long) codes.length);
                    if (shortCodeFlag != null && shortCodeFlag.length() > 0) {
                        String shortCodeFlags[] = split(shortCodeFlag, ";");
                        isShortCode = "1".equals(shortCodeFlags[destYen]);
                    }
                    destNumber = codes[destYen];
                    dest = cds1[destYen];
                    code = cds2[destYen];
                }
                // A destination starting with X in either case marks a free entry: the message is
                // only the text before '|', and the X is removed from the returned destination.
                boolean isFree = dest.toUpperCase().startsWith("X");
                int pipeIndex = destNumber.indexOf('|');
                String content2;
                if (isFree) {
                    content2 = destNumber.substring(0, pipeIndex);
                } else if (isShortCode) {
                    content2 = destNumber.substring(0, pipeIndex)
                            + encodeCode(partnerId, gameId, destNumber.substring(pipeIndex + 1));
                } else {
                    content2 = destNumber.substring(0, pipeIndex) + partnerId + gameId + actionId + modelId
                            + destNumber.substring(pipeIndex + 1);
                }

                // The third element "2" marks tier 2, and callers parse it as the count.
                return new String[]{
                    isFree ? dest.substring(1) : dest, content2, "2", code, isFree ? "1" : "0"
                };
            }
            // Tier 1 repeats the tier-2 steps with the keys ending in 1 and marks its result "1".
            if (code != null && code.length() > 0) {
                String value = decodeCode(code);
                String dest = decodeCode(findProperty(content, "DJSMSDest1"));
                code = findProperty(content, "DJSMSDesc1");
                String flag = findProperty(content, "DJSMSShortCode1");
                boolean isShortCode = "1".equals(flag);
                if (value.indexOf(';') > 0) {
                    String codes[] = split(value, ";");
                    String cds1[] = split(dest, ";");
                    String cds2[] = split(code, ";");
                    destYen = (int) (System.currentTimeMillis() % (long) codes.length);
                    if (flag != null && flag.length() > 0) {
                        String flags[] = split(flag, ";");
                        isShortCode = "1".equals(flags[destYen]);
                    }
                    value = codes[destYen];
                    dest = cds1[destYen];
                    code = cds2[destYen];
                }

                boolean isFree = dest.toUpperCase().startsWith("X");
                int pipeIndex = value.indexOf('|');
                String content2;
                if (isFree) {
                    content2 = value.substring(0, pipeIndex);
                } else if (isShortCode) {
                    content2 = value.substring(0, pipeIndex)
                            + encodeCode(partnerId, gameId, value.substring(pipeIndex + 1));
                } else {
                    content2 = value.substring(0, pipeIndex) + partnerId + gameId + actionId + modelId
                            + value.substring(pipeIndex + 1);
                }

                return new String[]{
                    isFree ? dest.substring(1) : dest, content2, "1", code, isFree ? "1" : "0"
                };
            }
            // Reached when both tier 1 and tier 2 are empty or missing and tier 3 was not
            // selected.
            throw new IllegalArgumentException("Phải có ít nhất một mã phí!");
        } catch (IOException e1) {
            e1.printStackTrace();
            throw new IllegalArgumentException("Không tìm được mã hiệu thu phí!");
        }
    }

    /**
     * Replaces the first "#MONEY#" in the DJSMSDesc3 description with the amount. It then appends
     * the IDs, or their encoded form, plus the decoded DJSMSChan3 channel to the chosen code, and
     * returns flag "2" with the decoded DJSMSFree3 value. Unlike the destination, the description
     * is used without decodeCode.
     */
    private static String[] buildFallbackCode(String sourceContent, String sourceSmsCode, String sourcePrice,
            String partnerId, String gameId, String actionId, String modelId) {
        String mCode = decodeCode(findProperty(sourceContent, "DJSMSDest3"));
        String destination = findProperty(sourceContent, "DJSMSDesc3");
        StringBuffer builder = new StringBuffer();
        String key = "#MONEY#";
        int idx = destination.indexOf(key);
        if (idx != -1) {
            builder.append(destination.substring(0, idx));
            builder.append(sourcePrice);
            builder.append(destination.substring(idx + key.length()));
            destination = builder.toString();
        }
        String shortCodeFlag = findProperty(sourceContent, "DJSMSShortCode3");
        boolean isShortCode = "1".equals(shortCodeFlag);
        String pulsar = decodeCode(findProperty(sourceContent, "DJSMSChan3"));
        String code2;
        if (isShortCode) {
            code2 = sourceSmsCode + encodeCode(partnerId, gameId, pulsar);
        } else {
            code2 = sourceSmsCode + partnerId + gameId + actionId + modelId + pulsar;
        }
        String freeCode = decodeCode(findProperty(sourceContent, "DJSMSFree3"));
        return new String[]{mCode, code2, sourcePrice, destination, "2", freeCode};
    }

    /**
     * Accepts any text that Integer.parseInt accepts; the callers check the length separately.
     */
    private static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reads the whole resource in 512-byte chunks and turns each chunk into UTF-8 text. A missing
     * resource raises IOException. Carriage returns become spaces, which findProperty's trim then
     * removes from line ends.
     */
    private static String readDcnFile() throws IOException {
        StringBuffer stb = new StringBuffer();
        InputStream stream = null;
        try {
            stream = new Object().getClass().getResourceAsStream("/dcn.bin");
            if (stream == null) {
                throw new IOException("/dcn.bin");
            }
            byte buf[] = new byte[512];
            for (int i = 0; (i = stream.read(buf)) > 0;) {
                stb.append(new String(buf, 0, i, "UTF-8"));
            }
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        return stb.toString().replace('\r', ' ');
    }

    /**
     * Returns the text after the first ':' on the first trimmed line that starts with fieldName,
     * or null when no line matches. After the last newline, the remaining text is checked as a
     * final line.
     */
    private static String findProperty(String content, String fieldName) {
        int start = 0, end = content.indexOf("\n");
        while (end > 0) {
            String line = content.substring(start, end).trim();
            if (line.startsWith(fieldName)) {
                return line.substring(line.indexOf(':') + 1);
            }
            start = end + 1;
            end = content.indexOf("\n", start);
            if (end == -1 && start < content.length()) {
                end = content.length();
            }
        }
        return null;
    }

    /**
     * Keeps empty fields, including a trailing one, e.g. "a;;b;" gives "a","","b","".
     */
    private static String[] split(String str, String separator) {
        Vector<String> vector = new Vector<String>();
        int sLength = separator.length();
        int i;
        for (i = 0; str.indexOf(separator, i) >= i;) {
            int sIndex = str.indexOf(separator, i);
            if (sIndex == i) {
                vector.addElement("");
            } else {
                vector.addElement(str.substring(i, sIndex));
            }
            i = sIndex + sLength;
        }
        if (i < str.length()) {
            vector.addElement(str.substring(i));
        } else {
            vector.addElement("");
        }
        String[] result = new String[vector.size()];
        vector.copyInto(result);
        return result;
    }

    /**
     * Drops the final character, then shifts each character: '3'–'9' move down three places,
     * '0'–'2' wrap to '7'–'9', 'D'–'Z' move down three places, and 'A'–'C' wrap to 'X'–'Z'. Any
     * other byte is left unchanged.
     */
    private static String decodeCode(String strIn) {
        strIn = strIn.substring(0, strIn.length() - 1);
        byte inData[] = strIn.getBytes();
        byte outData[] = new byte[inData.length];
        for (int i = 0; i < inData.length; i++) {
            byte ch = inData[i];
            if (ch >= 48 && ch <= 57) {
                ch += ch <= 50 ? 7 : -3;
            } else if (ch >= 65 && ch <= 90) {
                ch += ch <= 67 ? 23 : -3;
            }
            outData[i] = ch;
        }
        return new String(outData);
    }

    /**
     * Parses partner+game+channel as one int and writes it in base 62 using the digits 0–9, A–Z
     * and a–z, padded with '0' to five characters. Example: 123 = 1×62 + 61 gives "1z", padded to
     * "0001z". Values above 916132831 are rejected, and text outside int range fails in parseInt
     * first.
     */
    private static String encodeCode(String partnerId, String gameId, String pulsar) {
        int mod;
        long base;

        int content = Integer.parseInt(partnerId + gameId + pulsar);
        if ((base = content) > 916132831) {
            throw new IllegalArgumentException("cpId:" + partnerId + "gameId:" + gameId + "channelId:" + pulsar
                    + ", too large! unsupports!@_@");
        }

        int len = 0;
        byte temps[] = new byte[200];
        // base-62 digits, least significant first
        while (true) {
            // Digits are produced least significant first; the loop stops right after writing the
            // digit of a base below 62.
            byte ch = (byte) (mod = (int) (base % 62));
            if (ch >= 10 && ch < 36) {
                ch += 65;
                temps[len++] = (byte) (ch - 10);
            } else if (ch >= 36 && ch < 62) {
                ch += 97;
                temps[len++] = (byte) (ch - 36);
            } else {
                temps[len++] = (byte) (ch + 48);
            }
            if (base < 62L) {
                break;
            }
            base = (base - mod) / 62L;
        }
        String encoded = new String(reverseTrim(temps));
        len = 5 - encoded.length();

        if (len == 0) {
            return encoded;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            sb.append('0');
        }
        sb.append(encoded);
        return sb.toString();
    }

    /**
     * For a positive limit the result lies in 0 to limit − 1, using the absolute value of nextInt.
     */
    private static int randomIndex(int limit) {
        int number;
        if ((number = random.nextInt()) < 0) {
            number = -number;
        }
        return number % limit;
    }

    /**
     * Reverses the buffer and keeps the last validCount bytes, which are the positive bytes that
     * were written at its front. Example: 'z','1',0,0 becomes "1z".
     */
    private static byte[] reverseTrim(byte[] data) {
        byte bytes[] = new byte[data.length];
        int validCount = 0;
        for (int i = 0; i < data.length; i++) {
            byte ch;
            if ((ch = data[i]) > 0) {
                validCount++;
            }
            bytes[data.length - i - 1] = ch;
        }
        byte out[] = new byte[validCount];
        for (int i = 0; i < validCount; i++) {
            out[i] = bytes[bytes.length - validCount + i];
        }
        return out;
    }

    /**
     * Builds the free code from DJFreeCode and DJFreeDest using the same clock-based slot choice.
     * The IDs are inserted at '|' and "-" plus the price is appended, e.g. "F|9" gives
     * "F123456000009-2". Any exception, such as a missing key, is rethrown as
     * IllegalArgumentException.
     */
    private static String[] pickFreeCode(String partnerId, String gameId, String actionId, String modelId, int price) {
        try {
            String content = readDcnFile();
            String code = decodeCode(findProperty(content, "DJFreeCode"));
            String dest = decodeCode(findProperty(content, "DJFreeDest"));
            if (code.indexOf(';') > 0) {
                String[] codes = split(code, ";");
                String[] dests = split(dest, ";");
                int freeIndex = (int) (System.currentTimeMillis() % (long) codes.length);
                code = codes[freeIndex];
                dest = dests[freeIndex];
            }
            int freeCodeLocation;
            freeCodeLocation = code.indexOf('|');
            code = code.substring(0, freeCodeLocation) + partnerId + gameId + actionId + modelId + code.substring(freeCodeLocation + 1) + "-" + price;
            return new String[] { dest, code };
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Không tìm được mã hiệu miễn phí!");
        }
    }

    /**
     * Public entry point with the price fixed at 2. An invalid ID throws IllegalArgumentException
     * before the file is read, and exceptions from pickSmsCode propagate to the caller.
     */
    public static SaveData buildSms(String partnerId, String gameId, String actionId, String modelId) {
        int price = 2;

        if (partnerId == null || gameId == null || partnerId.length() != 3 || gameId.length() != 3 || !SmsCodes.isNumeric(partnerId) || !SmsCodes.isNumeric(gameId)) {
            throw new IllegalArgumentException("Nhà cung cấp không hợp lệ, trò chơi ID!");
        }

        if (actionId != null && (actionId.length() != 2 || !SmsCodes.isNumeric(actionId))) {
            throw new IllegalArgumentException("Hành động không hợp lệ ID!");
        }

        if (modelId != null && (modelId.length() != 3 || !SmsCodes.isNumeric(modelId))) {
            throw new IllegalArgumentException("Mô hình không hợp lệ ID!");
        }

        SaveData saveData = new SaveData();
        String modelIdd = modelId == null ? "000" : modelId;
        String actionIdd = actionId == null ? "00" : actionId;
        String[] result = SmsCodes.pickSmsCode(partnerId, gameId, actionIdd, modelIdd, price);

        saveData.setCode(result[0]);
        saveData.setContent(result[1]);

        int count = Integer.parseInt(result[2]);
        saveData.setCount(count);

        saveData.setDisplayText(result[3]);
        saveData.setPayLimit(price / count);

        if ("1".equals(result[4])) {
            result = SmsCodes.pickFreeCode(partnerId, gameId, actionIdd, modelIdd, price);
            saveData.setFreeCode(result[0]);
            saveData.setFreeTarget(result[1]);
        } else if ("2".equals(result[4])) {
            saveData.setFreeCode(result[5]);
            saveData.setPayLimit(saveData.getPayLimit());
            saveData.setFree(true);
        }
        return saveData;
    }
}
