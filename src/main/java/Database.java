/*
 * Opens or creates a named record store and mirrors its record IDs in a Vector, so callers can
 * address records by position. The constructor fills the IDs in enumeration order, addRecord
 * appends each new ID, and deleteRecord removes one, which keeps positions aligned with a caller's
 * parallel list. Failures are swallowed and reported as null or false.
 */
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class Database {
    protected RecordStore   rs;
    /**
     * Boxed IDs; indexOf compares by value, so getIndex finds an ID from a fresh Integer.
     */
    protected Vector        ids     = new Vector();  

    Database(String name) {
        try {
            rs = RecordStore.openRecordStore(name, true);
    
            // Enumerate the record IDs and fill 'ids'
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            while (e.hasNextElement())
                ids.addElement(new Integer(e.nextRecordId()));
            e.destroy();
    
        } catch (Exception e) {}
    }

    void close() {
        try {
            rs.closeRecordStore();
        }
        catch (Exception e) {}
    }

    int getIndex(int id)        { return ids.indexOf(new Integer(id));  }
    int getId(int index)        { return (Integer)ids.elementAt(index); }
    int numRecords()            { return ids.size();                    }
    byte[] getRecord(int id) {
        try                 { return rs.getRecord(id); }
        catch (Exception e) { return null;             }
    }

    boolean addRecord(byte[] record) {
        try {
            // The ID is appended only if the store accepted the record, because a throw skips
            // addElement.
            ids.addElement(new Integer(rs.addRecord(record, 0, record.length)));
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    boolean setRecord(int id, byte[] record) {
        try {
            rs.setRecord(id, record, 0, record.length);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    boolean deleteRecord(int id) {
        try {
            rs.deleteRecord(id);
            // Runs only after the store delete succeeded, so a failed delete leaves ids unchanged.
            ids.removeElementAt(getIndex(id));
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
}
