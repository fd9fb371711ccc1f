/*
 * Stores typed values in numbered records of one record store, opening "Beach_store" (created if
 * absent) and closing it on every call. Typed writers and readers reduce to writeBytes and
 * readBytes; ints are kept as decimal text, booleans as one 0 or 1 byte.
 */
import javax.microedition.rms.RecordStore;

public class RecordStoreHelper {
  public static void writeBytes(int record, byte[] data) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("Beach_store", true);
      // setRecord needs an existing id, so ids at or past the next free one are padded in first.
      if (record >= store.getNextRecordID()) {
        ensureRecordExists(store, record);
      }
      store.setRecord(record, data, 0, data.length);
      store.closeRecordStore();
    } catch (Exception e) {
      try {
        store.closeRecordStore();
      } catch (Exception e2) {
      }
    }
  }
  
  public static void writeByte(int record, byte data) {
    byte[] bytes = new byte[1];
    bytes[0] = data;
    writeBytes(record, bytes);
  }
  
  public static void writeInt(int record, int data) {    
    writeString(record, Integer.toString(data));
  }
  
  public static void writeString(int record, String data) {
    writeBytes(record, data.getBytes());
  }
  
  public static void writeBoolean(int record, boolean data) {
    writeByte(record, (byte)(data ? 1 : 0));
  }
  
  public static byte[] readBytes(int record) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("Beach_store", true);
      byte[] data = store.getRecord(record);
      store.closeRecordStore();
      return data;
    } 
    catch (Exception e) {
      try {
        store.closeRecordStore();
      } 
      catch (Exception e2) {
      }
      return null;
    }
  }
  
  public static String readString(int record) {
    return new String(readBytes(record));
  }
  
  public static int readInt(int record) {
    return Integer.parseInt(readString(record));
  }
  
  public static boolean readBoolean(int record) {
    // Only a first byte of 1 reads as true.
    return readBytes(record)[0] == 1;
  }
  
  // Pads the store with one-byte placeholder records until the given id exists.
  public static void ensureRecordExists(RecordStore store, int record) {
    try {
      byte[] placeholder = new byte[1];
      int nextId = store.getNextRecordID();      
      // With next id 3 and record 5, the loop adds ids 3, 4 and 5, then stops.
      while (record >= nextId++) {
        store.addRecord(placeholder, 0, placeholder.length);
      }
    } catch (Exception e) {}
  }
}
