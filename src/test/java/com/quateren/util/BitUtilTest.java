/*
 * Checks that setBit creates a map from null, that getIds returns the set ids in ascending order,
 * and that calculateBitMap built from id strings yields the same bytes.
 */
package com.quateren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BitUtilTest {

    @Test
    void mapSizedForMaxIdHoldsItsLastId() {
        byte[] map = BitUtil.setBit(null, 1000, 999);
        map = BitUtil.setBit(map, 7, 999);
        assertTrue(BitUtil.isBitSet(map, 1000));
        assertFalse(BitUtil.isBitSet(map, 999));
        assertEquals(Arrays.asList(7, 1000), BitUtil.getIds(map));
        // The ids are given out of order, so the bytes must not depend on order.
        assertArrayEquals(map, BitUtil.calculateBitMap(new String[] {"1000", "7"}, BitUtil.getBitMapSizeInBytes(999)));
    }
}
