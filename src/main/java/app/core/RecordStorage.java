/*
 * Keeps a 15-byte data array and three int settings in a MIDP record store, as one record for the
 * bytes followed by one 4-byte record per setting. The constructor opens the store, seeds it or
 * reads it, writes it back and closes it. save and load wrap writeRecords or readRecords in open
 * and close, because both need an open store. Errors are printed, not thrown.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class RecordStorage {
	private RecordStore store = null;
	private String storeName = null;
	public byte[] data = null;
	/**
	 * Each value is stored as a 4-byte big-endian int, in records 2 to 4 in order.
	 */
	public int[] settings = null;

	public RecordStorage(String rsName) {
		storeName = rsName;
		data = new byte[15];
		settings = new int[3];
		// open assigns store, and every store call below depends on it.
		open();
		try {

			// An empty store is seeded with defaults: data bytes 0xFF and settings 0. A store that
			// holds records is read first, so writing it back keeps what was saved.
			if (store.getNumRecords() <= 0) {
				resetData();
				System.out.println("==========================");
			} else
				readRecords();
			// Runs after either branch, so a fresh store gets its four records here.
			writeRecords();
			close();

		} catch (Exception e) {
			System.out.println("Constructor Exception");
		}
	}

	public void release() {
		store = null;
		data = null;
		storeName = null;
		System.gc();
	}

	public void resetData() {
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) 0xFF;
		settings[0] = 0;
		settings[1] = 0;
		settings[2] = 0;
	}

	public void open() {
		try {
			// Passing true creates the store when it is absent, which is how the constructor sees
			// zero records and seeds defaults.
			store = RecordStore.openRecordStore(storeName, true);
			System.out.println("++++++" + store.getNumRecords());

		} catch (Exception e) {
			System.out.println("Error opening" + storeName + ":" + e.toString());
		}
	}

	public void close() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Error closing" + e.toString());
		}
	}

	private void writeRecords() {
		try {
			int recordCount = store.getNumRecords();
			// Four records means the layout exists and is overwritten in place at IDs 1 to 4. Any
			// other count appends a new set of four; a new empty store gets IDs 1 to 4.
			if (recordCount != 4) {
				store.addRecord(data, 0, data.length);
				System.out.println("recordNum  1  " + store.getNumRecords());
			} else
				store.setRecord(1, data, 0, data.length);

			for (int j = 0; j < 3; j++) {
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos);
					dos.writeInt(settings[j]);
					byte b[] = bos.toByteArray();
					if (recordCount != 4) {
						store.addRecord(b, 0, bos.size());
						System.out.println("recordNum 2 " + j + "  " + store.getNumRecords());
					} else
						store.setRecord(j + 2, b, 0, b.length);
					bos.close();
					dos.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception e) {
			System.out.println("Error adding record full");
		}
	}

	private void readRecords() {
		try {
			if (store.getNumRecords() < 0) {
				resetData();
				return;
			}
			System.out.println("Read " + store.getNumRecords());
			int count = 0;
			// Record IDs start at 1, and record 1 is copied straight into data.
			store.getRecord(1, data, 0);
			byte[] record = new byte[3];
			// k runs from 1 to count - 1, so records 2 to count fill settings in order; four
			// records fill settings[0..2]. The 3-byte buffer grows to the record size, which is 4
			// for an int.
			for (int k = 1; k < store.getNumRecords(); k++) {
				if (store.getRecordSize(k + 1) > record.length)
					record = new byte[store.getRecordSize(k + 1)];
				store.getRecord(k + 1, record, 0);
				ByteArrayInputStream bis = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bis);
				settings[count] = dis.readInt();
				count++;
				dis.close();
				bis.close();
			}

		} catch (Exception e) {
			System.out.println("Error reading record " + e.toString());
		}
	}

	public void save() {
		open();
		writeRecords();
		close();
	}

	public void load() {
		open();
		readRecords();
		close();
	}
}
