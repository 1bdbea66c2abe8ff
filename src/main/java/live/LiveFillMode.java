/*
 * Lists three fill modes: fill, fit and scale-fill, in that order.
 */
package live;

public enum LiveFillMode {
    V2TXLiveFillModeFill,
    V2TXLiveFillModeFit,
    V2TXLiveFillModeScaleFill
}
