/*
 * Checks subtract on CdnStats and P2PStats. Counters become the difference between the current
 * snapshot and the earlier one, while the name, flags, max bandwidth and peer counts keep their
 * current values, and subtracting null returns the same instance. anyNonZero on the result reports
 * traffic: a change in errors alone, or in errors and peers for P2P, gives false.
 */
package com.npaw.youbora.lib6.balancer.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatsSubtractTest {

    /**
     * Only the counters and the max bandwidth vary between snapshots; every other constructor
     * argument is fixed, so the differences come from these alone.
     */
    private static CdnStats cdn(long bytes, int chunks, long time, int errors, long maxBandwidth) {
        return new CdnStats("cdn-a", "provider", bytes, chunks, time, errors, maxBandwidth, 10L,
                0, 0, 20L, 5L, 40L, false, true);
    }

    /**
     * The peer count fills two arguments, and the download chunks and time are fixed at zero.
     */
    private static P2PStats p2p(long bytes, long uploadBytes, int uploadChunks, int errors, int peers) {
        return new P2PStats("p2p", "provider", bytes, 0, 0L, uploadBytes, uploadChunks, 0L,
                errors, 0, 0, 0, 900L, 10L, 0, 0, 20L, 5L, 40L, false, true, peers, peers, 0, 0L, 0L);
    }

    @Test
    public void cdnStatsSubtractAndAnyNonZero() {
        // The expected differences: 5000-3000, 12-10, 800-500 and 3-1.
        CdnStats delta = cdn(5000L, 12, 800L, 3, 900L).subtract(cdn(3000L, 10, 500L, 1, 700L));
        assertEquals(2000L, delta.getDownloadBytes());
        assertEquals(2, delta.getDownloadChunks());
        assertEquals(300L, delta.getDownloadTime());
        assertEquals(2, delta.getErrors());
        // Point-in-time values keep the current ones.
        assertEquals(900L, delta.getMaxBandwidth());
        assertEquals("cdn-a", delta.getName());
        assertTrue(delta.isActive());
        assertTrue(delta.anyNonZero());

        CdnStats same = cdn(5000L, 12, 800L, 3, 900L);
        assertSame(same, same.subtract(null));
        // Only errors changed: no traffic.
        assertFalse(cdn(5000L, 12, 800L, 4, 900L).subtract(same).anyNonZero());
    }

    @Test
    public void p2pStatsSubtractAndAnyNonZero() {
        // Download bytes are equal at 100, so their difference is 0; uploads give 4000-1000 and
        // 40-25 chunks, and errors give 2-1.
        P2PStats delta = p2p(100L, 4000L, 40, 2, 7).subtract(p2p(100L, 1000L, 25, 1, 3));
        assertEquals(0L, delta.getDownloadBytes());
        assertEquals(3000L, delta.getUploadBytes());
        assertEquals(15, delta.getUploadChunks());
        assertEquals(1, delta.getErrors());
        // Active peers keeps the current 7 instead of becoming 7-3.
        assertEquals(7, delta.getActivePeers());
        assertEquals(900L, delta.getMaxBandwidth());
        // Upload traffic alone counts.
        assertTrue(delta.anyNonZero());

        P2PStats same = p2p(100L, 4000L, 40, 2, 7);
        assertSame(same, same.subtract(null));
        // Errors (5 against 2) and peers (9 against 7) differ, but with no traffic difference
        // anyNonZero is false.
        assertFalse(p2p(100L, 4000L, 40, 5, 9).subtract(same).anyNonZero());
        // Two instances built from equal arguments compare equal.
        assertEquals(same, p2p(100L, 4000L, 40, 2, 7));
    }
}
