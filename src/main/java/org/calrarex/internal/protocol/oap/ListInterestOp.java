/*
 * Keeps a list of interest operations in which no two elements are equal, and locks the list
 * itself in every method. getOpList returns a copy, so callers can iterate over it without holding
 * the lock.
 */
package org.calrarex.internal.protocol.oap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.calrarex.internal.core.OperationProcessor;

class ListInterestOp {
    private final List<InterestOperation> list = new LinkedList<InterestOperation>();
    public void add(final InterestOperation operation) {
        synchronized (list) {
            // Duplicates are detected with equals through a linear scan.
            if (!list.contains(operation)) {
                list.add(operation);
            }
        }
    }
    public void remove(final InterestOperation operation) {
        synchronized (list) {
            list.remove(operation);
        }
    }
    public void remove(final OperationProcessor op) {
        synchronized (list) {
            // Matches are collected first and removed afterwards, so the list is not changed while
            // it is being iterated. The nested remove takes the same lock again, which the thread
            // already holds.
            final List<InterestOperation> removeList = new LinkedList<InterestOperation>();
            for (final InterestOperation op2 : list) {
                if (op2.getSource().getOperationProcessor() != null && op2.getSource().getOperationProcessor().equals(op)) {
                    removeList.add(op2);
                }
            }
            for (final InterestOperation op2 : removeList) {
                remove(op2);
            }
        }
    }
    public int size() {
        synchronized (list) {
            return list.size();
        }
    }
    public Collection<InterestOperation> getOpList() {
        synchronized (list) {
            return new ArrayList<InterestOperation>(list);
        }
    }
}
