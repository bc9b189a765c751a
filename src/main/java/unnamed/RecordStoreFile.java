/*
 * Treats one RecordStore as a zero-based array of records holding raw bytes or 4-byte big-endian
 * ints. Each RMS exception is caught inside the class. Callers learn of trouble only through
 * return values, readInt's 0 result and the public full flag. Index i maps to record ID i+1, and
 * ensureRecord must append an index's record before writeRecordFrom's setRecord can update it.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreFile
{
    private RecordStore store;
    /**
     * Set by caught failures; cleared by the constructor and at the start of readInt, which then
     * tests it to reject a failed read.
     */
    private boolean failed;
    public  boolean full;
    /**
     * Scratch space for readInt and writeInt, which use only its first 4 bytes.
     */
    private byte[] buffer;
    /**
     * addRecord is called with length 0, so none of this array's bytes is stored.
     */
    private byte[] emptyRecord;

    public static RecordStoreFile create(String name, boolean createIfNecessary)
    {
        return new RecordStoreFile(name, createIfNecessary);
    }

    public final void open(String name)
    {
        openStore(name, false);
    }

    /**
     * Returns false instead of throwing when the store is missing or cannot be deleted.
     */
    public static boolean deleteStore(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
            return true;
        }
        catch (RecordStoreNotFoundException ex)
        {
        }
        catch (RecordStoreException ex)
        {
        }

        return false;
    }

    private RecordStoreFile(String name, boolean createIfNecessary)
    {
        failed = false;
        full = false;
        buffer = new byte[1024];
        emptyRecord = new byte[] { 45 };

        openStore(name, createIfNecessary);
    }

    /**
     * On any throwable store stays null and failed is set; a full device also sets full. open
     * passes false, so it never creates a store.
     */
    private void openStore(String name, boolean createIfNecessary)
    {
        store = null;
        try
        {
            store = RecordStore.openRecordStore(name, createIfNecessary);
            return;
        }
        catch (RecordStoreFullException ex)
        {
            full = true;
        }
        catch (RecordStoreNotFoundException ex1)
        {
        }
        catch (RecordStoreException ex2)
        {
        }
        catch (Throwable th)
        {
        }

        failed = true;
    }

    /**
     * Returns false and leaves store set when closing throws.
     */
    public final boolean close()
    {
        try
        {
            store.closeRecordStore();
            store = null;
            return true;
        }
        catch (RecordStoreNotOpenException ex)
        {
        }
        catch (RecordStoreException ex1)
        {
        }

        return false;
    }

    public final boolean isOpen()
    {
        return (store != null);
    }

    /**
     * Appends only when index equals the highest ID assigned so far. Example: with IDs 1-3 used,
     * getNextRecordID returns 4, so ensureRecord(3) adds ID 4 and any other index does nothing.
     * full is reset first so it reflects only this call.
     */
    public final void ensureRecord(int index)
    {
        full = false;

        try
        {
            int recordCount = store.getNextRecordID() - 1;

            if (recordCount != index) {
                return;
            } 
            store.addRecord(emptyRecord, 0, 0);
            return;
        }
        catch (RecordStoreNotOpenException ex)
        {
        }
        catch (RecordStoreFullException ex1)
        {
            failed = true;
            full = true;
            return;
        }
        catch (RecordStoreException ex2)
        {
        }

        failed = true;
    }

    public final int readInt(int index)
    {
        failed = false; // this read's own outcome, not an earlier one's
        final int length = readRecordInto(index, buffer, 0);

        // Returns 0 for a failed read or any record not exactly 4 bytes long, so a stored 0 looks
        // the same as a missing value.
        if (!failed && (length == 4))
            return ((buffer[0] & 0xff) << 24) | ((buffer[1] & 0xff) << 16) | ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
        else
            return 0;
    }

    public final void writeInt(int index, int value)
    {
        buffer[0] = (byte)((value >> 24) & 0xff);
        buffer[1] = (byte)((value >> 16) & 0xff);
        buffer[2] = (byte)((value >> 8) & 0xff);
        buffer[3] = (byte)(value & 0xff);
        writeRecordFrom(index, buffer, 0, 4);
    }

    public final int readRecord(int index, byte[] data, int offset)
    {
        return readRecordInto(index, data, offset);
    }

    public final void writeRecord(int index, byte[] data, int offset, int length)
    {
        writeRecordFrom(index, data, offset, length);
    }

    private int readRecordInto(int index, byte[] data, int offset)
    {
        // Converts the zero-based index into the 1-based RMS record ID.
        index++;
        try
        {
            return store.getRecord(index, data, offset);
        }
        catch (RecordStoreNotOpenException ex)
        {
        }
        catch (InvalidRecordIDException ex1)
        {
        }
        catch (RecordStoreException ex2)
        {
        }
        catch (ArrayIndexOutOfBoundsException ex3)
        {
        }
        // Reached from any caught exception, including a record too long for data from offset; the
        // result 0 then looks like an empty record.
        failed = true;
        return 0;
    }

    private void writeRecordFrom(int index, byte[] data, int offset, int length)
    {
        // Reset so full reports only this write.
        full = false;
        index++;
        try
        {
            store.setRecord(index, data, offset, length);
            return;
        }
        catch (RecordStoreNotOpenException ex)
        {
        }
        catch (InvalidRecordIDException ex1)
        {
        }
        catch (RecordStoreFullException ex2)
        {
            failed = true;
            full = true;
            return;
        }
        catch (SecurityException ex3)
        {
        }
        catch (RecordStoreException ex4)
        {
        }
        failed = true;
    }
}
