// Stand-in for the APM agent that loads this plug-in: a map that keeps its newest entries up to a maximum.
package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkedMap<K, V> {
    private final LinkedHashMap<K, V> map;
    private int max = Integer.MAX_VALUE;

    public LinkedMap(int capacity, float loadFactor) {
        map = new LinkedHashMap<K, V>(capacity, loadFactor) {
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > max;
            }
        };
    }

    public LinkedMap() {
        this(16, 0.75f);
    }

    public LinkedMap<K, V> setMax(int max) {
        this.max = max;
        return this;
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    public synchronized void clear() {
        map.clear();
    }
}
