// Stand-in for the APM agent that loads this plug-in: an int to int map that keeps its newest entries up to
// a maximum; 0 when absent.
package valvadex.util;

public class IntIntLinkedMap {
    private final LinkedMap<Integer, Integer> map = new LinkedMap<Integer, Integer>();

    public IntIntLinkedMap setMax(int max) {
        map.setMax(max);
        return this;
    }

    public int get(int key) {
        Integer value = map.get(key);
        return value == null ? 0 : value;
    }

    public void put(int key, int value) {
        map.put(key, value);
    }

    public void clear() {
        map.clear();
    }
}
