package animators;

/**
 * An entry kept in {@link EntryRegistry}.
 */
public interface ResultCallback {
}
