/*
 * Checks that Tag.compareTo orders tags by group and then by element, including groups of 0x8000
 * and above, and that swapping the operands swaps the sign.
 */
package com.dordarex.dicom.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Order of tags as the attribute table sorts its rows.
 */
public class TagTest {

    @Test
    public void highGroupsSortAfterLowGroups() {
        Tag item = new Tag(0xFFFE, 0xE000);
        Tag name = new Tag(0x0010, 0x0010);
        assertTrue(item.compareTo(name) > 0);
        assertTrue(name.compareTo(item) < 0);
        assertTrue(new Tag(0x7FE0, 0x0010).compareTo(new Tag(0x8000, 0x0000)) < 0);
        assertTrue(new Tag(0xFFFE, 0xE000).compareTo(new Tag(0xFFFE, 0xE00D)) < 0);
    }
}
