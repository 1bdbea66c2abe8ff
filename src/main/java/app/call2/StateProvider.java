/*
 * Single-method contract for objects that can report a call intent state.
 */
package app.call2;

public interface StateProvider {
    CallIntentState getState();
}
