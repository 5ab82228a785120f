/**
 * A charge: the SMS number, text and price SmsCodes builds from the provider's codes, kept by
 * SaveRecordManager until the charge succeeds.
 */
public final class SaveData {
    /**
     * Every field keeps Java's default, 0, false or null, until its setter runs; nothing here
     * checks a value or derives one field from another.
     */
    private int version;
    private int playerId;
    private String code;
    private String content;
    private String displayText;
    private int payLimit;
    /**
     * freeCode and freeTarget are stored apart from the free flag, so setting them leaves isFree
     * unchanged and isFree does not require them.
     */
    private String freeCode;
    private String freeTarget;
    private boolean free;
    private int count;
    private long timestamp;

    /**
     * Each getter returns exactly the value last passed to its setter, with no checks, so a null
     * String or negative int reads back as given.
     */
    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }
    public int getPlayerId() { return playerId; }
    public void setPlayerId(int playerId) { this.playerId = playerId; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getDisplayText() { return displayText; }
    public void setDisplayText(String displayText) { this.displayText = displayText; }
    public int getPayLimit() { return payLimit; }
    public void setPayLimit(int payLimit) { this.payLimit = payLimit; }
    public String getFreeCode() { return freeCode; }
    public void setFreeCode(String freeCode) { this.freeCode = freeCode; }
    public String getFreeTarget() { return freeTarget; }
    public void setFreeTarget(String freeTarget) { this.freeTarget = freeTarget; }
    public boolean isFree() { return free; }
    public void setFree(boolean free) { this.free = free; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    /**
     * timestamp is a long, so setTimestamp stores any long value without narrowing it.
     */
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
