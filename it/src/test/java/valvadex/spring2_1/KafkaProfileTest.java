/*
 * Tests that KafkaProfile.createId follows the agent's sampling settings, each set as a system
 * property and reloaded through StandinAgent: rate 0 gives 0, rate 50 keeps some of 1000 ids but
 * not all, and rate 1 with mtrace_alltx_enabled gives no 0.
 */
package valvadex.spring2_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import valvadex.it.StandinAgent;

class KafkaProfileTest {

    @AfterEach
    void defaults() {
        // Runs after each test so that the next one starts from the defaults.
        StandinAgent.clear("mtrace_rate", "mtrace_alltx_enabled");
    }

    @Test
    void createIdSamplesByTheRate() {
        StandinAgent.set("mtrace_rate", "0");
        assertEquals(0, KafkaProfile.createId());
        StandinAgent.set("mtrace_rate", "50");
        int kept = 0;
        for (int i = 0; i < 1000; i++) {
            long id = KafkaProfile.createId();
            if (id != 0) {
                kept++;
                // For example, id 12345 gives 123 % 100 = 23, which is under 50.
                assertTrue(Math.abs((id / 100) % 100) < 50, "kept over the rate: " + id);
            }
        }
        assertTrue(kept > 0 && kept < 1000, "kept " + kept);
        StandinAgent.set("mtrace_rate", "1");
        StandinAgent.set("mtrace_alltx_enabled", "true");
        for (int i = 0; i < 100; i++) {
            assertNotEquals(0, KafkaProfile.createId());
        }
    }
}
