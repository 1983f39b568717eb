// Stand-in for the APM agent that loads this plug-in: random non-zero ids.
package valvadex.util;

import java.util.concurrent.ThreadLocalRandom;

public class KeyGen {
    public static long next() {
        long key;
        do {
            key = ThreadLocalRandom.current().nextLong();
        } while (key == 0);
        return key;
    }
}
