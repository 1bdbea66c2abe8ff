/*
 * Plain holder of a selected flag and an untyped list of choices, with no behavior of its own.
 */
package app.model;

import java.util.ArrayList;

public final class Selection2 {
    public boolean selected;
    public ArrayList choices;
}
