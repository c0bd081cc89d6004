/*
 * Keeps up to four tagged byte records in the record store SecuViewer, with record 1 holding an
 * index of a cursor plus a used flag, record id and tag for each slot. Callers address data by tag
 * through readSlot and writeSlot; findSlot loads the index once through ensureOpen and then scans
 * the tags. writeSlot overwrites the tag's record in place. If that fails or the tag is new, it
 * adds a record in the cursor slot, deleting unused records to make room, and moves the cursor to
 * the next free slot. Index changes are written back to record 1 before the store is closed.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class SlotStorage {
    /**
     * Slot that receives the next tag not yet in the index.
     */
    private static int cursor;
    private static boolean loaded;
    private static boolean[] slotUsed;
    private static int[] recordIds;
    private static int[] slotTags;

    private static boolean ensureOpen() {
        // The index is read only on the first call; later calls return the cached loaded flag.
        if (slotUsed == null) {
            try {
                RecordStore store = RecordStore.openRecordStore("SecuViewer", true);
                loaded = true;
                int count;
                if ((count = store.getNumRecords()) > 0) {
                    // Record 1 is the index, added first when the store is created.
                    ByteReader reader = new ByteReader(store.getRecord(1));
                    cursor = reader.readInt();
                    slotUsed = reader.readBooleanArray();
                    recordIds = reader.readIntArray();
                    slotTags = reader.readIntArray();
                    // More than two records marks the store as not loaded, although the index is
                    // still used.
                    if (count > 2) {
                        loaded = false;
                    }
                } else {
                    cursor = 0;
                    slotUsed = new boolean[4];
                    recordIds = new int[4];
                    slotTags = new int[4];
                    // A new store starts with an index of four empty slots.
                    saveIndex(store, true);
                }

                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }

        return loaded;
    }

    public static final byte[] readSlot(int id) {
        int slot;
        // An unknown tag returns null without opening the store.
        if ((slot = findSlot(id)) == -1) {
            return null;
        } else {
            byte[] data = null;

            try {
                RecordStore store;
                data = (store = RecordStore.openRecordStore("SecuViewer", false)).getRecord(recordIds[slot]);
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }

            return data;
        }
    }

    public static final boolean writeSlot(int id, byte[] data, boolean flush) {
        boolean ok = true;
        int slot;
        if ((slot = findSlot(id)) == -1) {
            // A new tag takes the cursor slot and is refused with false if that slot is still
            // marked used; ok false here means there is no record to overwrite.
            if (slotUsed[slot = cursor]) {
                return false;
            }

            ok = false;
        }

        boolean indexChanged = false;

        try {
            RecordStore store = RecordStore.openRecordStore("SecuViewer", false);
            if (ok) {
                try {
                    store.setRecord(recordIds[slot], data, 0, data.length);
                    // An in-place overwrite marks the slot used the first time.
                    if (!slotUsed[slot]) {
                        slotUsed[slot] = true;
                        indexChanged = true;
                    }
                } catch (RecordStoreFullException e) {
                    ok = false;
                } catch (RecordStoreException e) {
                    ok = false;
                }
            }

            if (!ok) {
                // On failure, or for a new tag, the slot's old record is deleted so that a fresh
                // one can be added.
                if (recordIds[slot] != 0) {
                    try {
                        store.deleteRecord(recordIds[slot]);
                    } catch (InvalidRecordIDException e) {
                    } catch (RecordStoreException e) {
                    }

                    recordIds[slot] = slotTags[slot] = 0;
                    indexChanged = true;
                }

                // offset walks the other three slots in ring order; from slot 2 it visits 3, 0 and
                // 1.
                int offset = 1;

                do {
                    try {
                        recordIds[slot] = store.addRecord(data, 0, data.length);
                        slotTags[slot] = id;
                        slotUsed[slot] = true;
                        indexChanged = true;
                        ok = true;
                    } catch (RecordStoreFullException e) {
                        // free the next record that is not in use, then retry
                        while(offset < 4) {
                            int other;
                            if ((other = slot + offset) >= 4) {
                                other -= 4;
                            }

                            // Only records that exist and are not marked used may be deleted.
                            if (recordIds[other] == 0 || slotUsed[other]) {
                                ++offset;
                                continue;
                            }

                            store.deleteRecord(recordIds[other]);
                            recordIds[other] = slotTags[other] = 0;
                            indexChanged = true;
                            break;
                        }

                        // After every other slot has been tried, the store is reopened for one
                        // more add; if that also fails, offset passes 4 and the loop ends with ok
                        // false.
                        if (offset == 4) {
                            store.closeRecordStore();
                            store = RecordStore.openRecordStore("SecuViewer", false);
                            ++offset;
                        } else if (offset > 4) {
                            break;
                        }
                    } catch (RecordStoreException e) {
                        break;
                    }
                } while(!ok);

                if (ok) {
                    // The cursor moves at least one step and stops on the first free slot; if all
                    // four are used, it returns to where it started.
                    for(int i = 0; i < 4; ++i) {
                        if (++cursor >= 4) {
                            cursor -= 4;
                        }

                        if (!slotUsed[cursor]) {
                            break;
                        }
                    }
                }
            }

            if (indexChanged) {
                saveIndex(store, false);
            }

            store.closeRecordStore();
        } catch (RecordStoreException e) {
            ok = false;
        }

        return ok;
    }

    private static final int findSlot(int id) {
        ensureOpen();

        int slot;
        // Scans slots 3 down to 0 and ends at -1 when no slot carries the tag.
        for(slot = 3; slot >= 0 && id != slotTags[slot]; --slot) {
        }

        return slot;
    }

    private static final void saveIndex(RecordStore store, boolean create) {
        ByteWriter writer;
        (writer = new ByteWriter(46)).writeInt(cursor);
        writer.writeBooleanArray(slotUsed);
        writer.writeIntArray(recordIds);
        writer.writeIntArray(slotTags);
        byte[] data = writer.toBytes(true);

        try {
            if (create) {
                store.addRecord(data, 0, 46);
            } else {
                store.setRecord(1, data, 0, 46);
            }
        } catch (RecordStoreException e) {
        }

    }
}
