/*
 * Tracks scan state for a set of mask providers held by TaskHolder. updateMask ORs their masks
 * together and registers with or unregisters from ScanCore.instance to match. Every device-state
 * query is passed straight to ScanCore.instance. newTask wraps a provider in a MaskedTask.
 * writeMask splits a 64-bit mask into two 32-bit words.
 */
package app.scan;

import callback.TaskCallback;

import jobs.MaskedTask;

import source.MaskProvider;

import source.ScanSource;

import handler.ViewFinder;

import holder.Task;

import holder.TaskHolder;

import core.ScanCore;

import java.util.Iterator;

import org.json.JSONObject;

public final class ScanState extends TaskHolder implements ScanSource, MaskProvider {
    public long lastMask = 0;
    public long mask = 0;

    @Override
    public final long getMask() {
        return mask;
    }

    @Override
    public final boolean isNetworkConnected() {
        return ScanCore.instance.isNetworkConnected();
    }

    @Override
    public final boolean isScanEnabled() {
        return ScanCore.instance.isScanEnabled();
    }

    @Override
    public final boolean isWifiEnabled() {
        return ScanCore.instance.isWifiEnabled();
    }

    @Override
    public final boolean isScreenOn() {
        return ScanCore.instance.isScreenOn();
    }

    @Override
    public final boolean isBluetoothEnabled() {
        return ScanCore.instance.isBluetoothEnabled();
    }

    @Override
    public final boolean isCharging() {
        return ScanCore.instance.isCharging();
    }

    @Override
    public final boolean isGpsEnabled() {
        return ScanCore.instance.isGpsEnabled();
    }

    @Override
    public final int getScanMode() {
        return ScanCore.instance.getScanMode();
    }

    @Override
    public final boolean isForeground() {
        return ScanCore.instance.isForeground();
    }

    @Override
    public final boolean isPowerSaveMode() {
        return ScanCore.instance.isPowerSaveMode();
    }

    @Override
    public final Task newTask(Object o, TaskCallback callback) {
        // The object must be a MaskProvider, or the cast throws ClassCastException.
        MaskProvider provider = (MaskProvider) o;
        return new MaskedTask(provider, callback, 7);
    }

    // Combines the masks of all providers; registers with the core when the mask changes
    // and unregisters once no provider requests anything.
    @Override
    public final void updateMask() {
        long newMask = 0;
        Iterator it = getProviders().iterator();
        while (it.hasNext()) {
            // For example, providers with masks 0b0101 and 0b0011 combine to 0b0111.
            newMask |= ((MaskProvider) it.next()).getMask();
        }
        mask = newMask;
        if (newMask > 0) {
            // When already registered with an unchanged mask, the register call is skipped. The
            // result of register becomes started.
            if (!started || mask != lastMask) {
                started = ScanCore.instance.register(this, ViewFinder.defaultConfig);
            }
        } else if (mask == 0) {
            started = false;
            ScanCore.instance.unregister(this);
        }
        // This remembers the mask so the next call can tell whether it changed.
        lastMask = mask;
    }

    @Override
    public final boolean isLocationDim() {
        return ScanCore.instance.isLocationDim();
    }

    @Override
    public final void writeMask(long l, JSONObject j) {
        // The high 32 bits come first. For example, l = 0x0000000500000003 gives {5, 3}.
        int[] ints = new int[]{(int) (l >> 32), (int) (l)};
        writeWords(j, 1, ints[0], ints[1]);
    }
}
