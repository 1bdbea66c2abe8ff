package util;

/** Small string builders shared by the app. */
public final class StringUtils {
    private StringUtils() {
    }

    public static String appendAndBuild(StringBuilder builder, Object value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    /** A per-account path: the directory prefix followed by the account id. */
    public static String concat(long accountId, String prefix) {
        return prefix + accountId;
    }

    /** "name · status", for example "小雨 · 当前在线". */
    public static String withStatus(String name, String status) {
        return name + " · " + status;
    }
}
