package net.syrolix.common;

import java.util.ArrayList;

/**
 * A list kept in the order of its elements' compareTo as they are inserted; the elements must be
 * Comparable.
 */
public class SortedArrayList<T> extends ArrayList<T> {

    public void insertSorted(T element) {
        insertSorted(element, false);
    }

    /**
     * Inserts after the elements that come before it or compare equal, so equal elements keep
     * their insertion order. With reverse true the list is kept in the reverse of compareTo; as
     * HtmlTableEntry compares in reverse, that gives ascending ids.
     */
    @SuppressWarnings("unchecked")
    public void insertSorted(T element, boolean reverse) {
        int index = 0;
        while (index < size()) {
            int order = ((Comparable<T>) element).compareTo(get(index));
            if (reverse ? order > 0 : order < 0) {
                break;
            }
            index++;
        }
        add(index, element);
    }
}
