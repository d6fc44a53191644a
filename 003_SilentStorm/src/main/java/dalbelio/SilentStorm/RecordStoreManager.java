/*
 * Saves game settings and numbered save slots in MIDP record stores, turning fields of GameData,
 * the Game singleton and its Unit objects into one byte record per store. Each save deletes its
 * store, reopens it, writes everything through a DataOutputStream into a byte array and adds that
 * array as the store's only record. Each load opens the store, reads record 1 and takes the values
 * back in the same order. The writeArray and readArray overloads share one format, a short length
 * followed by the elements, so every load method must mirror its save method field by field.
 */
package dalbelio.SilentStorm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps no game data itself; it holds only the slot name prefix and the last opened store handle.
 */
final class RecordStoreManager {
    
    public RecordStoreManager() {
    }    
        
    /**
     * Restores the three GameData settings, storedSetting on the Game singleton and eighteen
     * tables from the "ssm_settings" store. A missing store is created empty by openRecordStore
     * with create set to true, which lands in the zero-record branch: only the three settings are
     * reset to 0, while storedSetting and the tables keep their current values.
     * RecordStoreException and IOException are swallowed, so a failed read keeps whatever was
     * loaded before the failure.
     */
    public final void loadSettings() {
        try {
            System.out.println("loading setting");
            store = RecordStore.openRecordStore("ssm_settings", true);
            if (0 == store.getNumRecords()) {
                GameData.firstSetting = 0;
                GameData.secondSetting = 0;
				GameData.thirdSetting = 0;
            } else {
                try {
                    // Record 1 is the only record, because saveSettings recreates the store before
                    // each add.
                    byte[] record = store.getRecord(1);
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                    DataInputStream in = new DataInputStream(byteStream);
                    GameData.firstSetting = in.readInt();
                    GameData.secondSetting = in.readInt();
                    GameData.thirdSetting = in.readInt();
                    Game.getInstance().storedSetting = in.readInt();
                    // The loop interleaves two table ranges: i = 0 reads tables[300] then
                    // tables[311], and i = 8 reads tables[308] then tables[319]. Tables 309 and
                    // 310 are not part of the record. This order must match saveSettings exactly,
                    // or every later value shifts.
                    for(int i = 0; i < 9; i++) {
                        readArray(in, GameData.tables[300 + i]);
                        readArray(in, GameData.tables[311 + i]);
                    }
                    in.close();
                } catch (IOException e) {
                }
            }
            // Reached even after a caught IOException, so the store is closed in that case too.
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }
    
    /**
     * Writes the same fields that loadSettings reads, in the same order and at the same widths.
     */
    public final void saveSettings() {
        try {
            System.out.println("save setting");
            if (recordStoreExists("ssm_settings")) {
                // Deleting the whole store and reopening it leaves a new store whose single record
                // gets ID 1 under MIDP's numbering, which is the ID loadSettings asks for.
                RecordStore.deleteRecordStore("ssm_settings");
            }
            store = RecordStore.openRecordStore("ssm_settings", true);
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(byteStream);
                out.writeInt(GameData.firstSetting);
                out.writeInt(GameData.secondSetting);
                out.writeInt(GameData.thirdSetting);
                out.writeInt(Game.getInstance().storedSetting);
                for(int i = 0; i < 9; i++) {
                        writeArray(out, GameData.tables[300 + i]);
                        writeArray(out, GameData.tables[311 + i]);
                }
                byte[] data = byteStream.toByteArray();
                out.close();
                // If an IOException stops the writing, addRecord is skipped and the fresh store
                // stays empty, so the next loadSettings takes the zero-record branch.
                store.addRecord(data, 0, data.length);
            } catch (IOException e) {
                System.out.println("error record1");
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("error record2");
        }
    }
    
    /**
     * Slots 0 to 9 map to stores "SSMRec0" to "SSMRec9", and any other slot maps to "SSMRec-".
     * Opening with create set to true turns an unused slot into an empty store, and the method
     * then returns false. Once a record exists it returns true, including when an exception is
     * caught partway through reading.
     */
    public final boolean loadRecord(int slot) {
        try {
            String name = String.valueOf(new StringBuffer().append(recordPrefix).append(digitToString(slot)));            
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }
            try {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(byteStream);
                // savedLevel was written as a full int, and the cast keeps only its low 8 bits: a
                // stored 300 comes back as 44.
                Game.getInstance().savedLevel = (byte)in.readInt();
                Game.getInstance().savedFlag = in.readBoolean();
                // Each unit list is preceded by its own int count, written by writeUnits; here the
                // count is read first and handed to readUnits.
                int count = in.readInt();
                readUnits(in, Game.getInstance().firstUnits, count);
                count = in.readInt();
                readUnits(in, Game.getInstance().secondUnits, count);
                count = in.readInt();
                readUnits(in, Game.getInstance().thirdUnits, count);
                readArray(in, Game.getInstance().stateArray);
                // Twelve tables, 129 through 140, follow stateArray in exactly the order
                // saveRecord writes them.
                readArray(in, GameData.tables[129]);
                readArray(in, GameData.tables[130]);
                readArray(in, GameData.tables[131]);
                readArray(in, GameData.tables[132]);
                readArray(in, GameData.tables[133]);
                readArray(in, GameData.tables[134]);
                readArray(in, GameData.tables[135]);
                readArray(in, GameData.tables[136]);
                readArray(in, GameData.tables[137]);
				readArray(in, GameData.tables[138]);
                readArray(in, GameData.tables[139]);
                readArray(in, GameData.tables[140]);
                count = in.readInt();
                // The list is emptied first, so loaded entries replace the current ones instead of
                // extending them; each entry is a fresh four-int array.
                Game.getInstance().quadList.removeAllElements();
                for(int x = 0; x < count; x++) {
                        int[] entry = new int[4];
                        readArray(in, entry);
                        Game.getInstance().quadList.addElement(entry);
                }
                // The array takes the saved count, so every saved id comes back.
                int ids[] = new int[in.readShort()];
                for(int i = 0; i < ids.length; i++) {
                        ids[i] = in.readInt();
                }
                // savedIds is cleared before refilling, and the ids, already held in a local
                // array, are passed through addSavedId one by one in their saved order.
                Game.getInstance().savedIds.removeAllElements();
                for(int i = 0; i < ids.length; i++) {
                        Game.getInstance().addSavedId(ids[i]);
                }
                in.close();
            } catch (IOException e) {
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return true;
    }
        
    /**
     * Takes the count that the caller has already read from the stream; the vector is cleared
     * first, so a count of zero leaves it empty and consumes no unit bytes.
     */
    public final void readUnits(DataInputStream in, Vector units, int count) {
        units.removeAllElements();
        if (count == 0) {
            return;
        }
        // An IOException ends the loop early; units added before it stay in the vector, including
        // the partly filled one whose remaining fields keep the values addNewUnit gave them.
        try {
            for(int index = 0; index < count; index++) {
                // a fresh unit is appended to the vector and then filled from the stream
                Game.getInstance().addNewUnit(units);
                // Because the vector was cleared at the start, the unit appended on pass index
                // sits at position index: the third pass reads element 2.
                Unit unit = (Unit)units.elementAt(index);
                System.out.println(new StringBuffer().append("load unit ").append(index).toString());
                // Fields are read in exactly the order and widths that writeUnits uses, with
                // bytes, shorts for positions, angle and animationTick, and a long for
                // lastUpdateTime. A single mismatch shifts every following value, including the
                // next list's count.
                unit.unitType = in.readByte();
                unit.team = in.readByte();
                unit.state = in.readByte();
                unit.health = in.readInt();
                unit.posX = in.readShort();
                unit.posY = in.readShort();
                unit.direction = in.readByte();
                unit.action = in.readByte();
                unit.timer = in.readInt();
                unit.cooldown = in.readInt();
                unit.energy = in.readInt();
                unit.lastUpdateTime = in.readLong();
                unit.level = in.readByte();
                unit.active = in.readBoolean();
                unit.selected = in.readBoolean();
                unit.visible = in.readBoolean();
                unit.frame = in.readByte();
                unit.angle = in.readShort();
                unit.speed = in.readInt();
                unit.destX = in.readInt();
                unit.destY = in.readInt();
                unit.targetId = in.readInt();
                unit.experience = in.readInt();
                unit.weaponType = in.readByte();
                unit.armorType = in.readByte();
                unit.moving = in.readBoolean();
                unit.animationTick = in.readShort();
                unit.counter = in.readInt();
                unit.ammo = in.readInt();
                unit.fuel = in.readInt();
                unit.orderType = in.readByte();
                unit.alive = in.readBoolean();
                // The seven per-unit arrays come last, each with its own short length prefix.
                readArray(in, unit.pathData);
                readArray(in, unit.orderData);
                readArray(in, unit.slotData);
                readArray(in, unit.flagData);
                readArray(in, unit.upgradeData);
                readArray(in, unit.cargoData);
                readArray(in, unit.extraData);
                System.out.println("");
            }
        } catch (IOException e) {
        }
    }
        
    /**
     * The store name is built before the try so it can be logged. The store is deleted and
     * recreated so the single record gets ID 1, which loadRecord and loadRecordHeader read. The
     * byte layout is savedLevel as an int, savedFlag, three counted unit lists, stateArray, tables
     * 129 to 140, a counted list of quads and finally the saved ids.
     */
    public final void saveRecord(int slot) {
        String name = String.valueOf(new StringBuffer().append(recordPrefix).append(digitToString(slot)));
        try {
            System.out.println(new StringBuffer().append("delete prev record = ").append(name).toString());
            if (recordStoreExists(name)) {
                RecordStore.deleteRecordStore(name);
            }
            System.out.println(new StringBuffer().append("open record = ").append(name).toString());
            store = RecordStore.openRecordStore(name, true);
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(byteStream);
                // savedLevel goes first, which lets loadRecordHeader read it without parsing the
                // rest of the record.
                out.writeInt(Game.getInstance().savedLevel);
                out.writeBoolean(Game.getInstance().savedFlag);
                writeUnits(out, Game.getInstance().firstUnits);
                writeUnits(out, Game.getInstance().secondUnits);
                writeUnits(out, Game.getInstance().thirdUnits);
                writeArray(out, Game.getInstance().stateArray);
                writeArray(out, GameData.tables[129]);
                writeArray(out, GameData.tables[130]);
                writeArray(out, GameData.tables[131]);
                writeArray(out, GameData.tables[132]);
                writeArray(out, GameData.tables[133]);
                writeArray(out, GameData.tables[134]);
                writeArray(out, GameData.tables[135]);
                writeArray(out, GameData.tables[136]);
                writeArray(out, GameData.tables[137]);
				writeArray(out, GameData.tables[138]);
                writeArray(out, GameData.tables[139]);
                writeArray(out, GameData.tables[140]);
                // Quads are written as an int count followed by each int[] with its own length
                // prefix, so the loader reads two kinds of length: the list count, then each
                // entry's length.
                int count = Game.getInstance().quadList.size();
                out.writeInt(count);
                for(int x = 0; x < count; x++) {
                        writeArray(out, (int[])Game.getInstance().quadList.elementAt(x));
                }
                // All saved ids are written, and loadRecord reads back as many as were written.
                int ids[] = new int[Game.getInstance().savedIds.size()];
                for(int i = 0; i < ids.length; i++) {
                    ids[i] = ((Integer)Game.getInstance().savedIds.elementAt(i)).intValue();
                }
                // The ids go out as a short length plus ints, matching the readShort and readInt
                // calls in loadRecord.
                writeArray(out, ids);
                byte[] data = byteStream.toByteArray();
                out.close();
                // Only reached when all the writing finished; otherwise the recreated store stays
                // empty and loadRecord later returns false.
                store.addRecord(data, 0, data.length);
            } catch (IOException e) {
                System.out.println("error record1");
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("error record2");
            System.out.println(e.getMessage());
        }
    }
    
    
    /**
     * Writes an int count, then each unit's fields in the fixed order that readUnits expects. The
     * count goes out before the loop, so an empty vector writes just four zero bytes. An
     * IOException stops the writing after the count and any units already written, and it is only
     * logged.
     */
    public final void writeUnits(DataOutputStream out, Vector units) {
        int count = units.size();
        try {
            out.writeInt(count);
            for(int index = 0; index < count; index++) {
                System.out.println(new StringBuffer().append("save unit ").append(index).toString());
                Unit unit = (Unit)units.elementAt(index);
                out.writeByte(unit.unitType);
                out.writeByte(unit.team);
                out.writeByte(unit.state);
                out.writeInt(unit.health);
                out.writeShort(unit.posX);
                out.writeShort(unit.posY);
                out.writeByte(unit.direction);
                out.writeByte(unit.action);
                out.writeInt(unit.timer);
                out.writeInt(unit.cooldown);
                out.writeInt(unit.energy);
                out.writeLong(unit.lastUpdateTime);
                out.writeByte(unit.level);
                out.writeBoolean(unit.active);
                out.writeBoolean(unit.selected);
                out.writeBoolean(unit.visible);
                out.writeByte(unit.frame);
                out.writeShort(unit.angle);
                out.writeInt(unit.speed);
                out.writeInt(unit.destX);
                out.writeInt(unit.destY);
                out.writeInt(unit.targetId);
                out.writeInt(unit.experience);
                out.writeByte(unit.weaponType);
                out.writeByte(unit.armorType);
                out.writeBoolean(unit.moving);
                out.writeShort(unit.animationTick);
                out.writeInt(unit.counter);
                out.writeInt(unit.ammo);
                out.writeInt(unit.fuel);
                out.writeByte(unit.orderType);
                out.writeBoolean(unit.alive);
                writeArray(out, unit.pathData);
                writeArray(out, unit.orderData);
                writeArray(out, unit.slotData);
                writeArray(out, unit.flagData);
                writeArray(out, unit.upgradeData);
                writeArray(out, unit.cargoData);
                writeArray(out, unit.extraData);
            }
        } catch (IOException e) {
            System.out.println("error record1");
        }
    }


    /**
     * Each writeArray overload writes the length as a two-byte short and then the elements at
     * their natural width, so a short[] of 3 takes 2 + 6 = 8 bytes. It returns false when the
     * stream throws, but the callers in this class ignore the result.
     */
    final boolean writeArray(DataOutputStream out, short values[]) {
        int length = values.length;
        try {
            out.writeShort(length);
            for(int i = 0; i < length; i++) {
                out.writeShort(values[i]);
            }
            return true;
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * One byte per element: a byte[] of 5 takes 2 + 5 = 7 bytes.
     */
    final boolean writeArray(DataOutputStream out, byte[] values) {
        int length = values.length;
        try {
            out.writeShort(length);
            for(int x = 0; x < length; x++) {
                out.writeByte(values[x]);
            }
            return true;
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Each boolean takes one byte, so a boolean[4] takes 2 + 4 = 6 bytes.
     */
    final boolean writeArray(DataOutputStream out, boolean[] values) {
        int length = values.length;
        try {
            out.writeShort(length);
            for(int i = 0; i < length; i++)
                out.writeBoolean(values[i]);

            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Four bytes per element: the four-int quad entries take 2 + 16 = 18 bytes each.
     */
    final boolean writeArray(DataOutputStream out, int values[]) {
        int length = values.length;
        try {
            out.writeShort(length);
            for(int i = 0; i < length; i++) {
                out.writeInt(values[i]);
            }
            return true;
        } catch (IOException e) {
        }
        return false;
    }

    // A stored array longer than the target is read into a temporary array so the stream stays aligned.
    final boolean readArray(DataInputStream in, short values[]) {
        try {
            short length;
            // Elements are read for the full stored length. When that length is shorter than the
            // target, only the first slots are overwritten and the rest keep their values: a
            // stored length of 2 read into a short[5] updates values[0] and values[1] only.
            if ((length = in.readShort()) > values.length) {
                values = new short[length];
            }
            for(int i = 0; i < length; i++) {
                values[i] = in.readShort();
            }
            return true;
        } catch (IOException e) {
        }
        return false;
    }

    final boolean readArray(DataInputStream in, int values[]) {
        try {
            short length;
            // Same rule as the short version, at four bytes per element.
            if ((length = in.readShort()) > values.length) {
                values = new int[length];
            }
            for(int i = 0; i < length; i++) {
                values[i] = in.readInt();
            }
            return true;
        } catch (IOException e) {
        }
        return false;
    }

    final boolean readArray(DataInputStream in, byte values[]) {
        try {
            short length;
            // Same rule as the short version, at one byte per element.
            if ((length = in.readShort()) > values.length) {
                values = new byte[length];
            }
            for(int i = 0; i < length; i++)
            {
                values[i] = in.readByte();
            }

            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    final boolean readArray(DataInputStream in, boolean[] values) {
        try {
            short length;
            // Same rule again, with each boolean read as one byte.
            if ((length = in.readShort()) > values.length) {
                values = new boolean[length];
            }
            for(int i = 0; i < length; i++)
            {
                values[i] = in.readBoolean();
            }

            return true;
        }
        catch (IOException e) {
            return false;
        }
    }


    /**
     * Maps 0 to 9 to its single decimal digit. Every other value, including negatives and 10,
     * gives "-", so all such slots share the store name "SSMRec-".
     */
    final String digitToString(int digit) {
        String text = "-";
        switch(digit) {
            case 0:
                text = "0";
                break;

            case 1:
                text = "1";
                break;

            case 2:
                text = "2";
                break;

            case 3:
                text = "3";
                break;

            case 4:
                text = "4";
                break;

            case 5:
                text = "5";
                break;

            case 6:
                text = "6";
                break;

            case 7:
                text = "7";
                break;

            case 8:
                text = "8";
                break;

            case 9:
                text = "9";
                break;
        }
        return text;
    }
    
    final boolean recordStoreExists(String name) {
        String names[];
        // listRecordStores returns null when the MIDlet suite owns no stores, which is why the
        // null check comes before the loop; compareTo returning 0 is an exact, case-sensitive
        // match.
        if ((names = RecordStore.listRecordStores()) != null)
        {
            for(int i = 0; i < names.length; i++)
            {
                if (name.compareTo(names[i]) == 0)
                {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Reads only the leading int of a slot's record into savedLevel, using the same slot naming
     * and empty-store rule as loadRecord, without rebuilding units, tables or ids. Like
     * loadRecord, it creates an empty store for an unused slot and returns false for it.
     */
    public final boolean loadRecordHeader(int slot) {
        try {
            String name = String.valueOf(new StringBuffer().append(recordPrefix).append(digitToString(slot)));

            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }
            try {
                byte record[] = store.getRecord(1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(byteStream);
                Game.getInstance().savedLevel = (byte)in.readInt();
                in.close();
            } catch (IOException e) {
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return true;
    }

    /**
     * Set in the instance initializer and joined with digitToString to form the slot store names.
     */
    private String recordPrefix;
    /**
     * Each load and save opens this afresh, so no call depends on the handle left by an earlier
     * one.
     */
    private RecordStore store;

    {
        recordPrefix = "SSMRec";
        store = null;
    }
}
