/*
 * Pool that lazily creates one element per position. When the table has at least currentLimit
 * slots, a position indexes it directly. Otherwise positions share slots by pos modulo table
 * length, and positions records which position owns each slot. A slot taken over by another
 * position has its element passed to recycleElement and then reused. get calls ensureCapacity
 * before every lookup.
 */
package com.mivorio.dev459376.app648814;

import java.util.Arrays;

public abstract class ObjectPool<E> {
    private int[] positions;
    private int size = 0;
    private E[] elements;
    private int currentLimit;
    private int capacityLimit;

    /**
     * capacityLimit (above 0) is the smallest table size and the growth step; limit is the first
     * limit of positions.
     */
    protected ObjectPool(int capacityLimit, int limit) {
        this.capacityLimit = capacityLimit;
        this.currentLimit = limit;
    }

    public final void ensureCapacity(int capacity, int limit) {
        if (elements != null && capacity > elements.length) {
            final int newCapacity;
            // Rounds up to the next multiple strictly above capacity: with capacityLimit 8,
            // capacity 10 gives 16 and capacity 16 gives 24.
            newCapacity = capacityLimit * (capacity / capacityLimit + 1);
            if (positions != null) {
                if (elements == null || elements.length < positions.length) {
                    throw new IllegalStateException("positions.length > elements.length");
                }
                final E[] newElements = newArray(newCapacity);
                final int[] newPositions = new int[newCapacity];
                Arrays.fill(newPositions, -1);
                // Rehashes each owned slot to pos modulo the new size; an unowned slot that still
                // holds an element is passed to recycleElement and dropped.
                for (int i = 0; i < positions.length; i++) {
                    final int pos = positions[i];
                    if (pos != -1) {
                        final int index = pos % newCapacity;
                        newElements[index] = elements[i];
                        newPositions[index] = pos;
                    } else if (elements[i] != null) {
                        recycleElement(elements[i]);
                    }
                }
                elements = newElements;
                positions = newPositions;
            } else if (elements != null) {
                final E[] newElements = newArray(newCapacity);
                System.arraycopy(elements, 0, newElements, 0, elements.length);
                elements = newElements;
            }
        }
        // First allocation: a limit not above size gives a plain table of limit slots with no
        // ownership tracking; otherwise the table gets at least capacityLimit slots, all unowned
        // (-1).
        if (elements == null) {
            if (limit <= size) {
                elements = newArray(limit);
                positions = null;
            } else {
                final int initialCapacity = Math.max(capacity, capacityLimit);
                elements = newArray(initialCapacity);
                positions = new int[initialCapacity];
                Arrays.fill(positions, -1);
            }
        }
        currentLimit = limit;
    }

    protected abstract void recycleElement(E element);

    protected abstract E[] newArray(int size);

    protected abstract E createElement();

    public final E get(int pos) {
        // Passing the current length never triggers growth, so this only allocates the table on
        // first use and reapplies currentLimit.
        ensureCapacity(elements != null ? elements.length : capacityLimit, currentLimit);
        if (elements != null) {
            if (elements.length >= currentLimit) {
                if (elements[pos] != null) {
                    // already created
                } else {
                    elements[pos] = createElement();
                }
                return elements[pos];
            } else {
                // Example: with table length 8, currentLimit 20 and pos 11, the slot is 3; if slot
                // 3 belongs to pos 3, that element is recycled and returned for pos 11.
                final int idx = pos % elements.length;
                if (elements[idx] != null) {
                    if (positions != null && positions[idx] == pos) {
                        // already created
                    } else {
                        recycleElement(elements[idx]);
                    }
                } else {
                    elements[idx] = createElement();
                }
                if (positions != null) {
                    positions[idx] = pos;
                }
                return elements[idx];
            }
        }
        return null;
    }
}
