/*
 * Checks EntityLoadBatchPlanner.plan on 11 type keys: at a threshold of 11 nothing is removed,
 * while at 10 the two tied top types each keep one entry. The plan's removes(index) says whether
 * an entity in the batch is dropped.
 */
package com.brinemex.serverwarashi.common.modules.entityload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

class EntityLoadBatchPlannerTest {
    @Test
    void aBatchAtTheThresholdIsKeptAndTiedTypesAreTargetedInKeyOrderKeepingTheirFirstOccurrences() {
        List<String> types = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            types.addAll(List.of("c", "b", "a"));
        }
        Collections.addAll(types, "d", "d");

        assertEquals(0, EntityLoadBatchPlanner.plan(types, types.size(), 2, 1).removalCount(), "at the threshold");

        EntityLoadBatchPlanner.Plan<String> plan = EntityLoadBatchPlanner.plan(types, types.size() - 1, 2, 1);
        assertEquals(List.of(new EntityLoadBatchPlanner.Removal<>("a", 2), new EntityLoadBatchPlanner.Removal<>("b", 2)),
                plan.removals(), "a, b and c tie at 3: a and b take the two slots");
        // The batch is c b a c b a c b a d d. Keeping the first a (index 2) and the first b (index
        // 1) removes a at 5 and 8 and b at 4 and 7.
        List<Integer> removed = IntStream.range(0, types.size()).filter(plan::removes).boxed().toList();
        assertEquals(List.of(4, 5, 7, 8), removed, "c and d stay whole, and the first b (1) and a (2) stay");
    }
}
