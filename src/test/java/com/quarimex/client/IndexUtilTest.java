package com.quarimex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class IndexUtilTest {
    @Test
    void eachRelationHasItsOwnColour() {
        long distinct = Arrays.stream(Relation.values()).mapToInt(r -> IndexUtil.getIndex(r, 1L)).distinct().count();
        assertEquals(Relation.values().length, distinct);
        assertEquals(0xFFFF5555, IndexUtil.getIndex(Relation.ENEMY, 1L));
    }
}
