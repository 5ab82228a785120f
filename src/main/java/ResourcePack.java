import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Index of files packed into numbered chunk files that sit next to the index file.
 */
public final class ResourcePack {
    private static String packId;
    private static String packDir;
    private static int entryCount;
    private static String[] entryNames;
    private static int[] entryOffsets;
    private static short[] entryChunks;
    private static int[] entryStarts;
    private static Object lock;

    static {
        packId = null;
        packDir = null;
        entryCount = 0;
        entryNames = null;
        entryOffsets = null;
        entryChunks = null;
        entryStarts = null;
        ResourcePack.lock = new Object();
    }

    /**
     * Returns true whenever the stream exists, even if the header does not match or reading fails,
     * in which case the index stays as before.
     */
    public static boolean open(final String path) {
        final InputStream resourceAsStream = ResourcePack.lock.getClass().getResourceAsStream(path);
        if (resourceAsStream == null) {
            return false;
        }
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        final byte[] array = new byte[3];
        try {
            dataInputStream.read(array);
            // Header: magic "jzy" followed by format version 1
            if ("jzy".equals(new String(array)) && 1 == dataInputStream.readByte()) {
                ResourcePack.packId = dataInputStream.readUTF();
                // Each record holds a name, total length, first chunk number from 0 to 255, and
                // start offset within that chunk.
                ResourcePack.entryNames = new String[ResourcePack.entryCount = dataInputStream.readInt()];
                ResourcePack.entryOffsets = new int[ResourcePack.entryCount];
                ResourcePack.entryChunks = new short[ResourcePack.entryCount];
                ResourcePack.entryStarts = new int[ResourcePack.entryCount];
                for (int i = 0; i < ResourcePack.entryCount; ++i) {
                    ResourcePack.entryNames[i] = dataInputStream.readUTF();
                    ResourcePack.entryOffsets[i] = dataInputStream.readInt();
                    ResourcePack.entryChunks[i] = (short)(dataInputStream.readByte() & 0xFF);
                    ResourcePack.entryStarts[i] = dataInputStream.readInt();
                }
                // Character 47 is '/', so chunks are looked up in the index file's folder.
                ResourcePack.packDir = path.substring(0, path.lastIndexOf(47));
            }
            dataInputStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    public static synchronized byte[] readEntry(String name) {
        // Names are stored without a leading slash.
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        if (ResourcePack.entryNames != null) {
            for (int i = 0; i < ResourcePack.entryNames.length; ++i) {
                if (name.equals(ResourcePack.entryNames[i])) {
                    short n = ResourcePack.entryChunks[i];
                    int n2 = ResourcePack.entryOffsets[i];
                    int n3 = 0;
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // An entry may span several consecutive chunk files
                    while (n2 > 0) {
                        final String string;
                        final byte[] readBytes;
                        // A missing chunk returns null and throws away the bytes already
                        // collected.
                        if ((readBytes = ScriptParser.readBytes(string = new StringBuffer(String.valueOf(ResourcePack.packDir)).append("/").append(ResourcePack.packId).append(n + n3).toString())) == null) {
                            System.out.println(new StringBuffer("Đọc các gói tập tin").append(string).append("Thất bại").toString());
                            return null;
                        }
                        if (n3 == 0) {
                            int n4;
                            if (n2 <= readBytes.length - ResourcePack.entryStarts[i]) {
                                n4 = n2;
                            }
                            else {
                                n4 = readBytes.length - ResourcePack.entryStarts[i];
                            }
                            byteArrayOutputStream.write(readBytes, ResourcePack.entryStarts[i], n4);
                            n2 -= n4;
                        }
                        else {
                            int n5;
                            if (n2 <= readBytes.length) {
                                n5 = n2;
                            }
                            else {
                                n5 = readBytes.length;
                            }
                            byteArrayOutputStream.write(readBytes, 0, n5);
                            n2 -= n5;
                        }
                        ++n3;
                    }
                    return byteArrayOutputStream.toByteArray();
                }
            }
            return null;
        }
        return null;
    }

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
