/*
 * Checks ConsistentHash routing over three named objects. Lookups are the same on two rings built
 * alike, and they return distinct objects up to the number asked for and held. First choices
 * spread roughly evenly, and only the keys of a removed object move. Adding and removing objects
 * changes the count and the listed objects.
 */
package com.elverel.domain.caching.util.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Routing of keys over a consistent-hash ring.
 */
class ConsistentHashTest {

    private static ConsistentHash<String> ring() {
        // Each call builds an equal ring, which lets the test compare lookups between separate
        // instances.
        return new ConsistentHash<>(new ArrayList<>(List.of(NamedObject.get("a", "A"), NamedObject.get("b", "B"),
                                                            NamedObject.get("c", "C"))));
    }

    private static byte[] key(int i) {
        return ("key" + i).getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void keysSpreadEvenlyAndStayWhenAnotherNodeLeaves() {
        ConsistentHash<String> ring = ring();
        ConsistentHash<String> same = ring();
        List<String> first = new ArrayList<>();
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < 1000; i++) {
            List<String> order = ring.getUniqueOrderedObjects(key(i), 3);
            assertEquals(3, new HashSet<>(order).size());
            assertEquals(order, same.getUniqueOrderedObjects(key(i), 3));
            first.add(order.get(0));
            counts.merge(order.get(0), 1, Integer::sum);
        }
        // With 1000 keys over three objects the even share is about 333; the bounds 280 and 390
        // allow for the spread of hashing.
        counts.values().forEach(n -> assertTrue(n > 280 && n < 390, counts.toString()));

        ring.remove(NamedObject.get("b", "B"));
        for (int i = 0; i < 1000; i++) {
            // Keys whose first choice was B are skipped; every other key must keep its first
            // choice after B leaves.
            if (!"B".equals(first.get(i))) {
                assertEquals(first.get(i), ring.getUniqueOrderedObjects(key(i), 1).get(0));
            }
        }
    }

    @Test
    void requestedCountIsCappedByTheObjects() {
        assertEquals(3, ring().getUniqueOrderedObjects(key(1), 10).size());
        // A count of zero gives an empty list, not an error.
        assertTrue(ring().getUniqueOrderedObjects(key(1), 0).isEmpty());
    }

    @Test
    void addedAndRemovedNodesAreCountedAndReturned() {
        ConsistentHash<String> ring = ring();
        ring.add(NamedObject.get("d", "D"));
        assertEquals(4, ring.getNumberOfObjects());
        assertEquals(4, ring.getUniqueOrderedObjects(key(1), 4).size());
        assertEquals(Set.of("A", "B", "C", "D"), new HashSet<>(ring.getAllUnordered()));

        ring.remove(NamedObject.get("b", "B"));
        assertEquals(3, ring.getNumberOfObjects());
        assertEquals(3, ring.getOrderedObjects(key(1), 10).size());
        // After b is removed, the listing keeps A, C and D in the order they were added.
        assertEquals(List.of("A", "C", "D"), ring.getAllUnordered());
    }
}
