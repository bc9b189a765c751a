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
    private boolean failed;
    public  boolean full;
    private byte[] buffer;
    private byte[] emptyRecord;

    public static RecordStoreFile create(String s, boolean b)
    {
        return new RecordStoreFile(s, b);
    }

    public final void open(String s)
    {
        openStore(s, false);
    }

    public static boolean deleteStore(String s)
    {
        try
        {
            RecordStore.deleteRecordStore(s);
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

    private RecordStoreFile(String s, boolean b)
    {
        failed = false;
        full = false;
        buffer = new byte[1024];
        emptyRecord = new byte[] { 45 };

        openStore(s, b);
    }

    private void openStore(String s, boolean b)
    {
        store = null;
        try
        {
            store = RecordStore.openRecordStore(s, b);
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

    public final void ensureRecord(int i)
    {
        full = false;

        try
        {
            store.getNextRecordID();
            int j = store.getNextRecordID() - 1;

            if (j != i) {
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

    public final int readInt(int i)
    {
        failed = false; // this read's own outcome, not an earlier one's
        final int j = readRecordInto(i, buffer, 0);

        if (!failed && (j == 4))
            return ((buffer[0] & 0xff) << 24) | ((buffer[1] & 0xff) << 16) | ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
        else
            return 0;
    }

    public final void writeInt(int i, int j)
    {
        buffer[0] = (byte)((j >> 24) & 0xff);
        buffer[1] = (byte)((j >> 16) & 0xff);
        buffer[2] = (byte)((j >> 8) & 0xff);
        buffer[3] = (byte)(j & 0xff);
        writeRecordFrom(i, buffer, 0, 4);
    }

    public final int readRecord(int i, byte[] data, int j)
    {
        return readRecordInto(i, data, j);
    }

    public final void writeRecord(int i, byte[] data, int j, int k)
    {
        writeRecordFrom(i, data, j, k);
    }

    private int readRecordInto(int i, byte[] data, int j)
    {
        int k = 0;
        i++;
        try
        {
            return store.getRecord(i, data, j);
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
        failed = true;
        return k;
    }

    private void writeRecordFrom(int i, byte[] data, int j, int k)
    {
        full = false;
        i++;
        try
        {
            store.setRecord(i, data, j, k);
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
