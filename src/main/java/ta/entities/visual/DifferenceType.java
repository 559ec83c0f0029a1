/*
 * Enumerates the three kinds of difference: added, removed or changed.
 */
package ta.entities.visual;

public enum DifferenceType {
    ADDED,
    REMOVED,
    CHANGED
}
