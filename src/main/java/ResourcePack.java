/*
 * Reads the index of a packed resource archive and returns entries by name, assembling each
 * entry's bytes from numbered chunk files in the same directory as the index. All state is static,
 * so one index is active at a time and a later successful open replaces it. open must run before
 * readEntry or hasEntry can find anything; until then they return null or false.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourcePack {
    private static String packId;
    private static String packDir;
    private static int entryCount;
    private static String[] entryNames;
    private static int[] entryLengths;
    private static short[] entryChunks;
    private static int[] entryStarts;
    /**
     * Only its Class is used, to look up resources through getResourceAsStream.
     */
    private static Object resourceAnchor;

    static {
        packId = null;
        packDir = null;
        entryCount = 0;
        entryNames = null;
        entryLengths = null;
        entryChunks = null;
        entryStarts = null;
        ResourcePack.resourceAnchor = new Object();
    }

    public static boolean open(final String path) {
        final InputStream resourceAsStream = ResourcePack.resourceAnchor.getClass().getResourceAsStream(path);
        if (resourceAsStream == null) {
            return false;
        }
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        final byte[] magic = new byte[3];
        try {
            dataInputStream.read(magic);
            // Header: magic "jzy" followed by format version 1
            if ("jzy".equals(new String(magic)) && 1 == dataInputStream.readByte()) {
                ResourcePack.packId = dataInputStream.readUTF();
                // Each index record holds a UTF name, an int length, a first chunk number and an
                // int start offset inside that chunk.
                ResourcePack.entryNames = new String[ResourcePack.entryCount = dataInputStream.readInt()];
                ResourcePack.entryLengths = new int[ResourcePack.entryCount];
                ResourcePack.entryChunks = new short[ResourcePack.entryCount];
                ResourcePack.entryStarts = new int[ResourcePack.entryCount];
                for (int i = 0; i < ResourcePack.entryCount; ++i) {
                    ResourcePack.entryNames[i] = dataInputStream.readUTF();
                    ResourcePack.entryLengths[i] = dataInputStream.readInt();
                    // Masking keeps the chunk number unsigned, so a stored byte of -1 becomes 255.
                    ResourcePack.entryChunks[i] = (short)(dataInputStream.readByte() & 0xFF);
                    ResourcePack.entryStarts[i] = dataInputStream.readInt();
                }
                // Keeps the path up to the last '/' (character code 47), without the slash itself;
                // for example, "/res/pack" gives "/res".
                ResourcePack.packDir = path.substring(0, path.lastIndexOf(47));
            }
            dataInputStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // Returns true whenever the resource exists, even if the header does not match or reading
        // throws; only a missing resource gives false.
        return true;
    }

    /**
     * A leading '/' is stripped so that "/a.png" and "a.png" find the same entry, and the first
     * matching name wins.
     */
    public static synchronized byte[] readEntry(String name) {
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        if (ResourcePack.entryNames != null) {
            for (int i = 0; i < ResourcePack.entryNames.length; ++i) {
                if (name.equals(ResourcePack.entryNames[i])) {
                    short firstChunk = ResourcePack.entryChunks[i];
                    int remaining = ResourcePack.entryLengths[i];
                    int chunksRead = 0;
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // An entry may span several consecutive chunk files
                    while (remaining > 0) {
                        final String chunkPath;
                        final byte[] chunkData;
                        // The chunk path is packDir, '/', packId and the chunk number. For packDir
                        // "/res", packId "p" and first chunk 3, the second chunk read is
                        // "/res/p4". A missing chunk makes the whole read return null.
                        if ((chunkData = ScriptParser.readBytes(chunkPath = new StringBuffer(String.valueOf(ResourcePack.packDir)).append("/").append(ResourcePack.packId).append(firstChunk + chunksRead).toString())) == null) {
                            System.out.println(new StringBuffer("Đọc các gói tập tin").append(chunkPath).append("Thất bại").toString());
                            return null;
                        }
                        if (chunksRead == 0) {
                            int count;
                            // The first chunk is read from the entry's start offset. For example,
                            // an entry of length 1000 starting at 700 in a 1200-byte chunk takes
                            // 500 bytes here and the other 500 from the next chunk, starting at 0.
                            if (remaining <= chunkData.length - ResourcePack.entryStarts[i]) {
                                count = remaining;
                            }
                            else {
                                count = chunkData.length - ResourcePack.entryStarts[i];
                            }
                            byteArrayOutputStream.write(chunkData, ResourcePack.entryStarts[i], count);
                            remaining -= count;
                        }
                        else {
                            int count;
                            if (remaining <= chunkData.length) {
                                count = remaining;
                            }
                            else {
                                count = chunkData.length;
                            }
                            byteArrayOutputStream.write(chunkData, 0, count);
                            remaining -= count;
                        }
                        // A zero-length entry skips the loop and yields an empty array without
                        // reading any chunk.
                        ++chunksRead;
                    }
                    return byteArrayOutputStream.toByteArray();
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Checks the index only; it does not confirm that the chunk files exist.
     */
    public static boolean hasEntry(String name) {
        if (name == null) {
            return false;
        }
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        if (ResourcePack.entryNames != null) {
            for (int i = 0; i < ResourcePack.entryNames.length; ++i) {
                if (name.equals(ResourcePack.entryNames[i])) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
