/*
 * Lists four rotations in ninety-degree steps: 0, 90, 180 and 270.
 */
package live;

public enum LiveRotation {
    V2TXLiveRotation0,
    V2TXLiveRotation90,
    V2TXLiveRotation180,
    V2TXLiveRotation270
}
