import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Wrapper around javax.microedition.rms.RecordStore. Record data is
 * XOR-encoded with a device-derived key and a 5-byte checksum is
 * appended to every record.
 */
public final class RecordStoreHandle {
	private RecordStore store;
	private static byte[] cachedKey = null;

	private RecordStoreHandle(RecordStore rs) {
		this.store = rs;
	}

	/** Open the named record store and return a handle to it. */
	public static RecordStoreHandle open(String recordStoreName, boolean createIfNecessary) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(recordStoreName, createIfNecessary);
		return new RecordStoreHandle(rs);
	}

	/** Open the named record store as shared */
	public static RecordStoreHandle openShared(String recordStoreName, boolean createIfNecessary, int auth, boolean writable) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(recordStoreName, createIfNecessary, auth, writable);
		return new RecordStoreHandle(rs);
	}
	/** Open named store */
	private static RecordStoreHandle openNamed(String recordStoreName, String vendorName, String suiteName) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(recordStoreName, vendorName, suiteName);
		return new RecordStoreHandle(rs);
	}
	/** Close this record store. */
	public final void close() throws RecordStoreException { store.closeRecordStore(); }

	/** Delete the specified record store. */
	public static void delete(String recordStoreName) throws RecordStoreException { RecordStore.deleteRecordStore(recordStoreName); }
	/** Set mode */
	private void setMode(int authMode, boolean writable) throws RecordStoreException { store.setMode(authMode, writable); }
	/** List all stores */
	public static String[] listStores() { return RecordStore.listRecordStores(); }

	/** Get name */
	private String getName() throws RecordStoreException { return store.getName(); }
	/** Derive XOR key from device properties */
	private static byte[] deriveKey() {
		// The key is derived once and reused, so records stay readable for the lifetime of the
		// process.
		if(cachedKey != null) return cachedKey;
		String[] imeiKeys = {"Platform", "microedition.platform", "phone.imei", "com.nokia.imei", "com.nokia.mid.imei", "com.sonyericsson.imei", "com.samsung.imei"};
		String imei = "";
		// The values of all present properties are joined in list order. Missing properties are
		// skipped.
		for(int ik=0; ik<imeiKeys.length; ik++) {
			String v = System.getProperty(imeiKeys[ik]);
			if(v != null) imei = new StringBuffer(imei).append(v).toString();
		}
		byte[] defaultKey = {0, 0, 0, 0, 0, 0}; // key seed (placeholder)
		byte[] imeiBytes = imei.getBytes();
		for(int i=0; i<imeiBytes.length; i++) {
			// Every property byte is XORed into every key slot.
			for(int j=0; j<defaultKey.length; j++) defaultKey[j] ^= imeiBytes[i];
		}
		cachedKey = defaultKey;
		return defaultKey;
	}

	/** Get store version */
	private int getVersion() throws RecordStoreException { return store.getVersion(); }

	/** Get number of records */
	public final int getNumRecords() throws RecordStoreException { return store.getNumRecords(); }
	/** Get size */
	private int getSize() throws RecordStoreException { return store.getSize(); }

	/** Get size available */
	private int getSizeAvailable() throws RecordStoreException { return store.getSizeAvailable(); }

	/** Get last modified timestamp */
	private long getLastModified() throws RecordStoreException { return store.getLastModified(); }

	/** Add record listener */
	private void addListener(RecordListener l) { store.addRecordListener(l); }

	/** Remove record listener */
	private void removeListener(RecordListener l) { store.removeRecordListener(l); }

	/** Get next record ID */
	private int getNextRecordId() throws RecordStoreException { return store.getNextRecordID(); }

	/**
	 * Add a record to the end of this record store.
	 * @return the record's ID number
	 */
	public final int addRecord(byte[] data, int off, int len) throws RecordStoreException {
		// The stored record is len + 5 bytes long.
		byte[] enc = encodeRecord(data, off, len);
		return store.addRecord(enc, 0, enc.length);
	}
	/** Encode data: XOR with key, then append a 5-byte checksum of the encoded bytes */
	private static byte[] encodeRecord(byte[] data, int off, int len) {
		// Buffer layout is the encoded data followed by 5 checksum bytes.
		byte[] withCrc = new byte[len + 5]; // data plus 5-byte checksum
		System.arraycopy(data, off, withCrc, 0, len);
		byte[] key = deriveKey();
		byte[] crc = new byte[] {5, 2, 3, 4, 1};
		int keyLen = key.length;
		for(int i=0; i<len; i++) {
			int ki = i % keyLen;
			// Byte i is XORed with key[0] through key[i % keyLen]. With a 6-byte key, byte 8 uses
			// key[0]^key[1]^key[2]. Applying the same XORs again restores the byte, which
			// getRecord relies on.
			for(int k=0; k<=ki; k++) withCrc[i] ^= key[k];
			// The checksum is computed over the encoded bytes, not the plain data. Byte i folds
			// into slot i % 5 of a seed that starts as {5,2,3,4,1}.
			crc[i % 5] ^= withCrc[i];
		}
		System.arraycopy(crc, 0, withCrc, len, 5);
		return withCrc;
	}

	/** Delete record */
	private void deleteRecord(int recordId) throws RecordStoreException { store.deleteRecord(recordId); }

	/** Get size of specified record */
	public final int getRecordSize(int recordId) throws RecordStoreException {
		int sz = store.getRecordSize(recordId);
		// The 5 checksum bytes are not counted in the reported size.
		return sz > 5 ? sz - 5 : sz;
	}

	/** Read specified record into buffer */
	public final int readRecord(int recordId, byte[] buffer, int offset) throws RecordStoreException {
		byte[] rec = getRecord(recordId);
		int copyLen = rec.length > buffer.length - offset ? buffer.length - offset : rec.length;
		System.arraycopy(rec, 0, buffer, offset, copyLen);
		return copyLen;
	}

	/** Returns the byte array stored in this record */
	public final byte[] getRecord(int recordId) throws RecordStoreException {
		byte[] raw = store.getRecord(recordId);
		if(raw == null) return null;
		byte[] key = deriveKey();
		// Verify checksum
		byte[] expectedCrc = new byte[] {5, 2, 3, 4, 1};
		int dataLen = raw.length - 5;
		// Verify the checksum on the still-encoded bytes, using the same seed and folding as
		// encodeRecord, and only then decode.
		for(int i=0; i<dataLen; i++) {
			expectedCrc[i % 5] ^= raw[i];
		}
		boolean ok = true;
		for(int i=0; i<5; i++) {
			if(raw[i + dataLen] != expectedCrc[i]) { ok = false; break; }
		}
		// A checksum mismatch returns null, the same result as an empty record.
		if(!ok) return null; // integrity check failed
		// Decrypt in-place
		int keyLen = key.length;
		// Decoding repeats the same XOR sequence used in encodeRecord.
		for(int i=0; i<dataLen; i++) {
			int ki = i % keyLen;
			for(int k=0; k<=ki; k++) raw[i] ^= key[k];
		}
		// Return plaintext without checksum
		byte[] result = new byte[dataLen];
		System.arraycopy(raw, 0, result, 0, dataLen);
		return result;
	}

	/** Set/overwrite record */
	public final void setRecord(int recordId, byte[] data, int off, int len) throws RecordStoreException {
		byte[] enc = encodeRecord(data, off, len);
		store.setRecord(recordId, enc, 0, enc.length);
	}

	/** Get enumeration of records */
	public final RecordEnumeration enumerate(RecordFilter filter, RecordComparator comparator, boolean enumerateAll) throws RecordStoreException {
		return store.enumerateRecords(filter, comparator, enumerateAll);
	}
}
