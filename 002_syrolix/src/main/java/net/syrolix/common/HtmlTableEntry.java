/*
 * A sortable table row that pairs a comparable id with row data. Sorting puts rows in descending
 * id order, and String ids ignore case.
 */
package net.syrolix.common;

public class HtmlTableEntry<K extends Comparable<K>,V> implements Comparable<HtmlTableEntry<K,V>> {

    public K id_m = null;
    public V row_m = null;

    public HtmlTableEntry() {

    }

    public HtmlTableEntry(K id, V data) {
        row_m = data;
        id_m = id;
    }

    public void setRow(V row) {
        row_m = row;
    }

    public V getRow() {
        return row_m;
    }

    @Override
    public int compareTo(HtmlTableEntry<K,V> entry) {

        // This compares the argument's id against this id, which reverses the natural order; a
        // null id in either entry throws NullPointerException.
        if (entry.id_m.getClass() == String.class) {
            return ((String) entry.id_m).compareToIgnoreCase((String) id_m);
        }

        return entry.id_m.compareTo(id_m);
    }
}
