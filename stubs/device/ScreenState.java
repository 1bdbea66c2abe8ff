// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package device;

public class ScreenState {
    public static final ScreenState INSTANCE = new ScreenState();
    public boolean screenOn = true, unlocked = true, locked, locationDim;

    public boolean isScreenOn() { return screenOn; }
    public boolean isUnlocked() { return unlocked; }
    public boolean isLocked() { return locked; }
    public boolean isLocationDim() { return locationDim; }
}
