/*
 * Persists two byte blobs in RMS, each as record 1 of its own store, "qqdb" or "server". The
 * public load and save methods share the synchronized readRecord and writeRecord, which open the
 * store (creating it if absent) and close it on every path. A RecordStoreException is logged
 * inside those helpers and causes no deletion. Any other exception that escapes them makes the
 * public method delete the whole store, so the next access starts from empty.
 */
package BrineVan;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStorage {
	/**
	 * Returns null when the store has no records or cannot be read.
	 */
	public static byte[] loadQqData() {
		final String QQ_RMS_NAME = "qqdb";
		try {
			return readRecord(QQ_RMS_NAME, 1);
		} catch (Exception ex) {
			ErrorLogger.logError(ex);
			deleteStore(QQ_RMS_NAME);
			return null;
		}
	}

	public static void saveQqData(byte[] qqData) {
		final String QQ_RMS_NAME = "qqdb";
		try {
			writeRecord(qqData, QQ_RMS_NAME, 1);
		} catch (Exception ex) {
			ErrorLogger.logError(ex);
			deleteStore(QQ_RMS_NAME);
		}
	}

	public static byte[] loadServerData() {
		final String SERVER_RMS_NAME = "server";
		try {
			return readRecord(SERVER_RMS_NAME, 1);
		} catch (Exception ex) {
			ErrorLogger.logError(ex);
			deleteStore(SERVER_RMS_NAME);
			return null;
		}
	}

	public static void saveServerData(byte[] serverData) {
		final String SERVER_RMS_NAME = "server";
		try {
			writeRecord(serverData, SERVER_RMS_NAME, 1);
		} catch (Exception ex) {
			ErrorLogger.logError(ex);
			deleteStore(SERVER_RMS_NAME);
		}
	}

	/**
	 * Returns null for a store with no records, and also when a RecordStoreException is logged;
	 * otherwise returns the bytes of recordID.
	 */
	private static synchronized byte[] readRecord(String recordDBName,
			int recordID) {
		RecordStore _rs = null;
		try {
			_rs = RecordStore.openRecordStore(recordDBName, true);
			if (_rs.getNumRecords() == 0) {
				return null;
			}
			return _rs.getRecord(recordID);
		} catch (RecordStoreException ex) {
			ErrorLogger.logError(ex);
		} finally {
			if (_rs != null)
				try {
					_rs.closeRecordStore();
				} catch (Exception ignore) {
				}
		}
		return null;
	}

	/**
	 * Adds the record when the store is empty and returns the id RMS assigns; otherwise it
	 * overwrites recordID. The value -1 means a RecordStoreException was logged. Null data throws
	 * NullPointerException, which reaches the caller and triggers deletion.
	 */
	private static synchronized int writeRecord(byte[] data,
			String recordDBName, int recordID) {
		RecordStore _rs = null;
		try {
			_rs = RecordStore.openRecordStore(recordDBName, true);
			if (_rs.getNumRecords() == 0) {
				return _rs.addRecord(data, 0, data.length);
			}
			_rs.setRecord(recordID, data, 0, data.length);
			return recordID;
		} catch (RecordStoreException ex) {
			ErrorLogger.logError(ex);
		} finally {
			if (_rs != null)
				try {
					_rs.closeRecordStore();
				} catch (Exception ignore) {
				}
		}
		return -1;
	}

	/**
	 * Deletion failures, including a store that does not exist, are only logged.
	 */
	private static void deleteStore(String recordDBName) {
		try {
			RecordStore.deleteRecordStore(recordDBName);
		} catch (RecordStoreNotFoundException ex) {
			ErrorLogger.logError(ex);
		} catch (RecordStoreException ex) {
			ErrorLogger.logError(ex);
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}
}
