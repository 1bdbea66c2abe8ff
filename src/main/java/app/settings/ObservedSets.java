/*
 * Holds a process-wide, insertion-ordered, raw-typed LinkedHashSet next to a singleton INSTANCE
 * that has no fields of its own.
 */
package app.settings;

import java.util.LinkedHashSet;

/** 全局共享的 LinkedHashSet。 */
public final class ObservedSets {
    public static final ObservedSets INSTANCE = new ObservedSets();
    public static final LinkedHashSet pending = new LinkedHashSet();
}
