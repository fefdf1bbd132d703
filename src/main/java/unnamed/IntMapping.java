/*
 * Declares a function that maps one int to another.
 */
package unnamed;

public interface IntMapping {
    int map(int i);
}
