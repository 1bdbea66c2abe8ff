/*
 * Holds three int values that are set once in the constructor and then read directly as public
 * final fields.
 */
package chat.cache;

public final class IntTriple {
    public final int firstValue;
    public final int secondValue;
    public final int thirdValue;

    public IntTriple(int first, int second, int third) {
        this.firstValue = first;
        this.secondValue = second;
        this.thirdValue = third;
    }
}
