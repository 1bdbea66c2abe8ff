/*
 * Exposes DEFAULT_INDEX, a constant that the static initializer sets to zero.
 */
package constants;

import java.util.LinkedHashMap;

public abstract class ConfigDefaults {

    public static final int DEFAULT_INDEX;

    static {
        DEFAULT_INDEX = 0;
        new LinkedHashMap<>();
    }
}
