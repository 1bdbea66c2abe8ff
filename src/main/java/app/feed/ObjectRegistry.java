/*
 * Holds one shared instance plus a static map that keeps insertion order.
 */
package app.feed;

import java.util.LinkedHashMap;

public final class ObjectRegistry {
    public static final ObjectRegistry instance = new ObjectRegistry();
    public static final LinkedHashMap registry = new LinkedHashMap();
}
