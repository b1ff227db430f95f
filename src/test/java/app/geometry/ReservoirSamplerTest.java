/*
 * Checks a fixed-capacity sampler: it keeps every item while filling, then stays at capacity with
 * distinct items, and a capacity of zero keeps nothing.
 */
package app.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReservoirSamplerTest {

    @Test
    void keepsEveryItemWhileFillingThenAtMostItsCapacity() {
        ReservoirSampler sampler = new ReservoirSampler(5);
        for (int i = 0; i < 5; i++) sampler.offer(i);
        assertEquals(new HashSet<>(List.of(0, 1, 2, 3, 4)), new HashSet<>(sampler.snapshot()));
        for (int i = 5; i < 1000; i++) sampler.offer(i);
        List kept = sampler.snapshot();
        assertEquals(5, kept.size());
        assertEquals(5, new HashSet<>(kept).size());
        // At least one kept item must come from the 995 offers made after the sampler was full.
        assertTrue(kept.stream().anyMatch(item -> (Integer) item >= 5));
        ReservoirSampler none = new ReservoirSampler(0);
        none.offer(1);
        assertEquals(0, none.snapshot().size());
    }
}
