/*
 * Holds two static arrays of attribute ids: styleAttrs with one id and tintAttrs with three.
 */
package app.picker;

/**
 * 属性 id 数组。
 */
public abstract class AttrIds {
    public static final int[] styleAttrs = {
            2130903999
    };

    public static final int[] tintAttrs = {
            2130903888,
            2130903889,
            2130903890
    };
}
