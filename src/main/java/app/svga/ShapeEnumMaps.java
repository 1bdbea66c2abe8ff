/*
 * Builds three lookup tables that turn the ordinal of an SVGA proto ShapeType, LineCap or LineJoin
 * constant into a fixed case number counting from 1. A switch over these tables then does not
 * depend on the order in which the enums declare their constants. Each table is sized to its
 * enum's values() and filled once in the static initializer.
 */
package app.svga;

import com.opensource.svgaplayer.proto.ShapeEntity;

/** ShapeEntity 枚举的 switch 映射表。 */
public abstract class ShapeEnumMaps {
    /**
     * Entries left unset stay 0, which matches no case, so a switch falls to its default. Example:
     * RECT maps to 2 and KEEP maps to 4.
     */
    public static final int[] $SwitchMap$com$opensource$svgaplayer$proto$ShapeEntity$ShapeType;
    public static final int[] $SwitchMap$com$opensource$svgaplayer$proto$ShapeEntity$ShapeStyle$LineCap;
    public static final int[] $SwitchMap$com$opensource$svgaplayer$proto$ShapeEntity$ShapeStyle$LineJoin;

    static {
        int[] shapeTypes = new int[ShapeEntity.ShapeType.values().length];
        // NoSuchFieldError is swallowed so that a constant absent from the enum at run time leaves
        // its slot at 0 instead of failing class initialization.
        try {
            shapeTypes[ShapeEntity.ShapeType.SHAPE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            shapeTypes[ShapeEntity.ShapeType.RECT.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            shapeTypes[ShapeEntity.ShapeType.ELLIPSE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            shapeTypes[ShapeEntity.ShapeType.KEEP.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$com$opensource$svgaplayer$proto$ShapeEntity$ShapeType = shapeTypes;
        // LineCap maps BUTT to 1, ROUND to 2 and SQUARE to 3, while LineJoin below maps BEVEL to
        // 1, MITER to 2 and ROUND to 3. The same number therefore means a different constant in
        // each table.
        int[] lineCaps = new int[ShapeEntity.ShapeStyle.LineCap.values().length];
        try {
            lineCaps[ShapeEntity.ShapeStyle.LineCap.LineCap_BUTT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            lineCaps[ShapeEntity.ShapeStyle.LineCap.LineCap_ROUND.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            lineCaps[ShapeEntity.ShapeStyle.LineCap.LineCap_SQUARE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$com$opensource$svgaplayer$proto$ShapeEntity$ShapeStyle$LineCap = lineCaps;
        int[] lineJoins = new int[ShapeEntity.ShapeStyle.LineJoin.values().length];
        try {
            lineJoins[ShapeEntity.ShapeStyle.LineJoin.LineJoin_BEVEL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            lineJoins[ShapeEntity.ShapeStyle.LineJoin.LineJoin_MITER.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            lineJoins[ShapeEntity.ShapeStyle.LineJoin.LineJoin_ROUND.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$com$opensource$svgaplayer$proto$ShapeEntity$ShapeStyle$LineJoin = lineJoins;
    }
}
