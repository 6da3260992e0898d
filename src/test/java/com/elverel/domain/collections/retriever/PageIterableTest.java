/*
 * Drives PageIterable with an in-memory supplier that returns the ids above the last id seen, and
 * checks the pages it yields.
 */
package com.elverel.domain.collections.retriever;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PageIterableTest {

    /** Pages of the given ids, keyed by the last id seen, as the caller's DAO would. */
    private static List<List<Integer>> pages(List<Integer> ids, int pageSize) {
        List<List<Integer>> pages = new ArrayList<>();
        for (List<Integer> page : new PageIterable<>(pageSize, new IPageSupplier<Integer>() {
            @Override
            public List<Integer> getPage(int offsetId, int limit) {
                // Keyset paging: the ids greater than offsetId, at most limit of them.
                return ids.stream().filter(id -> id > offsetId).limit(limit).collect(Collectors.toList());
            }

            @Override
            public int getId(Integer object) {
                return object;
            }
        })) {
            pages.add(page);
        }
        return pages;
    }

    @Test
    void pagesByLastId() {
        assertEquals(List.of(List.of(10, 20, 30), List.of(40, 50, 60), List.of(70)),
                pages(List.of(10, 20, 30, 40, 50, 60, 70), 3));
        // With six ids and pages of three, the iteration ends after two pages, and no empty page
        // shows up in the result.
        assertEquals(List.of(List.of(10, 20, 30), List.of(40, 50, 60)), pages(List.of(10, 20, 30, 40, 50, 60), 3));
    }

    @Test
    void emptyFirstPageGivesNoPages() {
        assertEquals(List.of(), pages(List.of(), 3));
    }
}
