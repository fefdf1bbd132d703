/*
 * Declares membership, iteration and size queries for a collection of int values.
 */
package unnamed;

public interface IntCollection {
    boolean contains (int what);
    IntIterator iterator ();
    int size ();

    interface IntIterator {
    }
}
