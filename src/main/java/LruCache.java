/**
 * Keeps up to 16 objects keyed by int in three parallel arrays, and evicts the least recently used
 * slot when it is full. Each hit in get or put stamps the slot with a rising use counter. On a
 * miss, put overwrites the slot with the lowest stamp, so empty slots (stamp 0) fill before live
 * ones. remove, removeRange and clear return slots to key 0 and stamp 0.
 */
public final class LruCache {

    private int capacity = 16;
    private Object[] values;
    private int[] keys;
    private int[] lastUsed;
    private int useCounter;

    public LruCache(int initialSize) {
        values = new Object[capacity];
        keys = new int[capacity];
        lastUsed = new int[capacity];
    }

    public final Object get(int key) {
        for (int i = capacity - 1; i >= 0; i--) {
            if (key == keys[i]) {
                lastUsed[i] = ++useCounter;
                return values[i];
            }
        }
        return null;
    }

    public final void put(Object value, int key) {
        if (value == null) {
            return;
        }
        // Starting min at the counter lets any older slot win. For example, on the second put
        // (counter 1) slot 15 has stamp 0 and is chosen, and the strict comparison keeps it over
        // the lower empty slots.
        int min = useCounter;
        int minIndex = 0;
        for (int i = capacity - 1; i >= 0; i--) {
            if (key == keys[i]) {
                values[i] = value;
                lastUsed[i] = ++useCounter;
                return;
            }
            if (lastUsed[i] < min) {
                min = lastUsed[i];
                minIndex = i;
            }
        }
        values[minIndex] = value;
        keys[minIndex] = key;
        lastUsed[minIndex] = ++useCounter;
    }

    public final Object remove(int key) {
        for (int i = capacity - 1; i >= 0; i--) {
            if (key == keys[i]) {
                Object removed = values[i];
                values[i] = null;
                keys[i] = lastUsed[i] = 0;
                return removed;
            }
        }
        return null;
    }

    public final void removeRange(int fromKey, int toKey) {
        for (int i = capacity - 1; i >= 0; i--) {
            if (keys[i] >= fromKey && keys[i] <= toKey) {
                values[i] = null;
                keys[i] = lastUsed[i] = 0;
            }
        }
    }

    public final void clear() {
        for (int i = capacity - 1; i >= 0; i--) {
            values[i] = null;
            keys[i] = lastUsed[i] = 0;
        }
    }
}
