/*
 * Contract for objects that supply one label string on request.
 */
package app.feed;

public interface LabelProvider {
    String getLabel();
}
