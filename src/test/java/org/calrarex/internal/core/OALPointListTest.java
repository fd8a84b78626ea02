/*
 * Checks that remove on an OALPointList iterator takes out the point the iterator last returned
 * and leaves the others listed.
 */
package org.calrarex.internal.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.calrarex.stubs.transport.MemoryAddress;
import org.junit.Test;

/**
 * The list of points a point packet sender walks through.
 */
public class OALPointListTest {

    @Test
    public void iteratorRemoveDropsThePointItReturned() {
        OALPointList list = new OALPointList();
        OALPoint older = new OALPoint(MemoryAddress.unicast("older"), null, null, 1000);
        OALPoint newer = new OALPoint(MemoryAddress.unicast("newer"), null, null, 1000);
        list.add(older);
        list.add(newer);

        // The point added last comes back first, so newer is returned before older.
        OALPointList.Iterator iterator = list.getIterator();
        assertTrue(iterator.next() == newer);
        iterator.remove();

        // A fresh iterator shows what is left after the removal.
        OALPointList.Iterator rest = list.getIterator();
        assertTrue("the removed point is still listed", rest.next() == older);
        assertFalse(rest.hasNext());
    }
}
