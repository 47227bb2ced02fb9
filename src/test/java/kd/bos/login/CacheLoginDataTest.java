/*
 * Checks cache expiry: an entry with a 1-second lifetime can be read at once, a lifetime of 0 is
 * never readable, and an entry stored without a lifetime persists.
 */
package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CacheLoginDataTest {

    @Test
    void entriesExpire() throws Exception {
        CacheLoginData.setAttribute("t", "short", "v", 1);
        CacheLoginData.setAttribute("t", "none", "v", 0);
        CacheLoginData.setAttribute("t", "kept", "v");
        assertEquals("v", CacheLoginData.getAttribute("t", "short"));
        assertNull(CacheLoginData.getAttribute("t", "none"));
        assertNull(CacheLoginData.getAttribute("other", "short"));
        // Sleeps just past the one-second lifetime; the same key under another type was already
        // shown to be a separate entry.
        Thread.sleep(1100);
        assertNull(CacheLoginData.getAttribute("t", "short"));
        assertEquals("v", CacheLoginData.getAttribute("t", "kept"));
    }
}
