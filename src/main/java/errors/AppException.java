/*
 * A checked exception type with an optional message and no extra fields.
 */
package errors;

public final class AppException extends Exception {
    public AppException() {}
    public AppException(String message) {super(message);}
}
