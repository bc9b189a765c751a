/*
 * Keeps eight save slots, numbered two per event, one for single play and one for the
 * championship. Each slot holds progress, country, best result and an 11-value name buffer in the
 * memory image. All slots are written together with the 128 record values at RECORDS into record 0
 * of one record store, by save after each change. loadProfiles reads that record back only on its
 * first call. Best results are turned into text by the formatter of the selected event.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Progress and records per slot, a slot being an event (0 hurdles, 1 swimming, 2 javelin,
 * 3 table tennis) played as a single event or as a championship, with the player's name and
 * country; kept in the record store together with the events' record slots.
 */
public final class SaveSlots
{
    /**
     * The 128 ids from here on belong to the eight slots, 16 each, as getRecordBase in SportEvent
     * computes.
     */
    public static final int RECORDS = 0x84070000; // 16 record ids per slot
    private static final int NAMES = 0x84050020;  // a name buffer per slot
    private static final String STORE = "slots.sav";

    public static int selectedEvent;
    private static boolean championship;
    /**
     * -1 is also what clearSlot writes back.
     */
    private static int[] progress = { -1, -1, -1, -1, -1, -1, -1, -1 };
    private static int[] countries = new int[8];
    /**
     * A value of 0 means the slot has no record yet, both for loadRecordText and isNewRecord.
     */
    static int[] records = new int[8];
    /**
     * Makes loadProfiles read the store only on its first call.
     */
    private static boolean loaded;

    static int slot()
    {
        // Event 2 played as a championship gives slot 5.
        return 2 * selectedEvent + (championship ? 1 : 0);
    }

    public static void selectSlot(int event, boolean asChampionship)
    {
        selectedEvent = event;
        championship = asChampionship;
    }

    public static boolean isChampionship()
    {
        return championship;
    }

    public static int getProgress()
    {
        return progress[slot()];
    }

    public static void setProgress(int round)
    {
        progress[slot()] = round;
    }

    public static void clearSlot(int event)
    {
        // Uses the given event but the current championship flag, so only one of the event's two
        // slots is cleared.
        progress[2 * event + (championship ? 1 : 0)] = -1;
    }

    public static int getCountry()
    {
        return countries[slot()];
    }

    public static void setCountry(int country)
    {
        countries[slot()] = country;
        // Writes the whole save at once, like setName.
        save();
    }

    public static int getNameTextId()
    {
        return NAMES + slot();
    }

    public static void setName(int address)
    {
        // At most 10 characters plus the terminator, which fits the 11 values save writes per
        // name.
        Platform.copyText(address, Platform.getOffset(getNameTextId()), 10, true);
        save();
    }

    // the slot's record as text, in its event's format; empty without a record
    public static void loadRecordText(int textId)
    {
        int address = Platform.getOffset(textId);
        Platform.clearText(address);
        if (records[slot()] != 0)
        {
            writeResult(address, records[slot()]);
        }
    }

    /**
     * The format follows selectedEvent, whichever slot the value came from.
     */
    static void writeResult(int address, int value)
    {
        switch (selectedEvent)
        {
            case 0:
                Sprint100mScreen.writeTimeText(address, value);
                break;
            case 1:
                SwimRace.formatTime(address, value);
                break;
            case 2:
                ThrowGame.formatScore(address, value);
                break;
            default:
                RallyScreen.formatPoints(address, value);
                break;
        }
    }

    /**
     * Later calls change nothing, and true is returned in every case.
     */
    public static boolean loadProfiles()
    {
        if (!loaded)
        {
            loaded = true;
            RecordStoreFile file = RecordStoreFile.create(STORE, false);
            if (file.isOpen())
            {
                byte[] data = new byte[1024];
                int length = file.readRecord(0, data, 0);
                file.close();
                try
                {
                    // The layout read back is 8 slots of 3 ints and 11 bytes (184 bytes), then 128
                    // ints (512 bytes), 696 bytes in all.
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, length));
                    for (int slot = 0; slot < 8; slot++)
                    {
                        progress[slot] = in.readInt();
                        countries[slot] = in.readInt();
                        records[slot] = in.readInt();
                        int name = Platform.getOffset(NAMES + slot);
                        for (int i = 0; i < 11; i++)
                        {
                            // Name bytes are stored unsigned, as writeByte keeps 0 to 255.
                            Platform.writeByte(name + i, in.readByte());
                        }
                    }
                    // Each record value goes to the address its own id maps to. A record that ends
                    // early throws EOFException, which is printed, and the values read before it
                    // are kept.
                    for (int id = RECORDS; id < RECORDS + 128; id++)
                    {
                        Platform.writeInt(Platform.getOffset(id), in.readInt());
                    }
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        return true;
    }

    public static void save()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            for (int slot = 0; slot < 8; slot++)
            {
                out.writeInt(progress[slot]);
                out.writeInt(countries[slot]);
                out.writeInt(records[slot]);
                int name = Platform.getOffset(NAMES + slot);
                for (int i = 0; i < 11; i++)
                {
                    // writeByte keeps only the low 8 bits of each stored value.
                    out.writeByte(Platform.readInt(name + i));
                }
            }
            // Written in the same order loadProfiles reads them, after the slots.
            for (int id = RECORDS; id < RECORDS + 128; id++)
            {
                out.writeInt(Platform.readInt(Platform.getOffset(id)));
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        RecordStoreFile file = RecordStoreFile.create(STORE, true);
        if (file.isOpen())
        {
            file.ensureRecord(0);
            file.writeRecord(0, bytes.toByteArray(), 0, bytes.size());
            file.close();
        }
    }
}
