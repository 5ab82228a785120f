/*
 * Keeps one SaveData record per request in a record store named by buildKey, always as record 1.
 * loadSave and saveData each open the store through openStore, do their work and close it in a
 * finally block. Their field order must match exactly, since the bytes carry no field tags.
 * ActivationHandler removes the same store by calling buildKey with the same fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveRecordManager {
    /**
     * Any exception while opening is printed and becomes null, which both callers treat as nothing
     * to load or save.
     */
    private static RecordStoreHandle openStore(final String serviceCode, final String content, final String sequenceNo, final String statusCode, final int portNumber) {
        RecordStoreHandle open = null;
        try {
            open = RecordStoreHandle.openShared(SaveRecordManager.buildKey(serviceCode, content, sequenceNo, statusCode, portNumber), true, 1, true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return open;
    }

    /**
     * The key is "dcn" followed by service code, content, sequence number and port; statusCode is
     * not part of it. For example, "A", "B", "05" and 32270 give "dcnAB0532270", and a null or
     * empty sequence is written as "00".
     */
    public static String buildKey(final String serviceCode, final String content, String sequenceNo, final String statusCode, final int portNumber) {
        if (sequenceNo == null || sequenceNo.length() == 0) {
            sequenceNo = "00";
        }
        if (statusCode != null) {
            statusCode.length();
        }
        final StringBuffer sb = new StringBuffer();
        sb.append("dcn").append(serviceCode).append(content).append(sequenceNo).append(portNumber);
        return sb.toString();
    }

    public static SaveData loadSave(final String serviceCode, final String content, final String sequenceNo, final String statusCode, final int portNumber) {
        final RecordStoreHandle store;
        if ((store = SaveRecordManager.openStore(serviceCode, content, sequenceNo, statusCode, portNumber)) == null) {
            return null;
        }
        try {
            // An empty store returns null, the same result as an open or read failure.
            if (store.getNumRecords() == 0) {
                return null;
            }
            final byte[] array = new byte[store.getRecordSize(1)];
            final int length = store.readRecord(1, array, 0);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array, 0, length);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            final SaveData saveData = new SaveData();
            final int version = dataInputStream.readInt();
            saveData.setVersion(version);
            // The body exists only when the stored version is below portNumber, matching the test
            // in saveData. With port 32270, version 5 reads every field while version 40000 reads
            // none. The length check covers a record holding just the 4-byte version.
            if (version < portNumber && array.length > 4) {
                saveData.setPlayerId(dataInputStream.readInt());
                saveData.setCode(dataInputStream.readUTF());
                saveData.setContent(dataInputStream.readUTF());
                saveData.setDisplayText(dataInputStream.readUTF());
                saveData.setPayLimit(dataInputStream.readInt());
                saveData.setFreeCode(dataInputStream.readUTF());
                saveData.setFreeTarget(dataInputStream.readUTF());
                saveData.setFree(dataInputStream.readBoolean());
                saveData.setCount(dataInputStream.readInt());
                saveData.setTimestamp(dataInputStream.readLong());
            }
            byteArrayInputStream.close();
            dataInputStream.close();
            return saveData;
        }
        catch (Exception ex) {
            // A truncated or malformed record, for example one that ends before all fields are
            // read, lands here and gives null.
            ex.printStackTrace();
            return null;
        }
        finally {
            try {
                store.close();
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * The bytes are built before the store is written, so an exception such as a null string field
     * reaching writeUTF leaves the stored record as it was. Failures are only printed.
     */
    public static void saveData(final SaveData saveData, final String serviceCode, final String content, final String sequenceNo, final String statusCode, final int portNumber) {
        final RecordStoreHandle store;
        if ((store = SaveRecordManager.openStore(serviceCode, content, sequenceNo, statusCode, portNumber)) == null) {
            return;
        }
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(saveData.getVersion());
            if (saveData.getVersion() < portNumber) {
                dataOutputStream.writeInt(saveData.getPlayerId());
                dataOutputStream.writeUTF(saveData.getCode());
                dataOutputStream.writeUTF(saveData.getContent());
                dataOutputStream.writeUTF(saveData.getDisplayText());
                dataOutputStream.writeInt(saveData.getPayLimit());
                dataOutputStream.writeUTF(saveData.getFreeCode());
                dataOutputStream.writeUTF(saveData.getFreeTarget());
                dataOutputStream.writeBoolean(saveData.isFree());
                dataOutputStream.writeInt(saveData.getCount());
                dataOutputStream.writeLong(saveData.getTimestamp());
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // A new store gets its first record through addRecord, which MIDP numbers 1; later
            // saves overwrite record 1 in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                store.setRecord(1, byteArray, 0, byteArray.length);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                store.close();
            }
            catch (RecordStoreNotOpenException ex2) {
                ex2.printStackTrace();
            }
            catch (RecordStoreException ex3) {
                ex3.printStackTrace();
            }
        }
    }
}
