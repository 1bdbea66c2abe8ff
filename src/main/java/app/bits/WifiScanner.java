/*
 * Keeps the latest Wi-Fi scan results for readers and drives periodic scans through a handler.
 * register() clears the cache and attaches scanReceiver and scanCallback to the network and Wi-Fi
 * providers. scanCallback then fills results and lastScanTime under scanLock, and snapshot()
 * copies them out under the same lock. triggerScan() asks the Wi-Fi provider for a scan, but only
 * when enabled and ConnectionSpecs allows it.
 */
package app.bits;

import app.util3.AppLog;

import callbacks.DecorViewInsetsHelper;

import data.collect.CollectionConfig;

import messaging.AnalyticsStore;

import network.NetworkProvider;

import services.ViewFinder;

import system.ConnectionSpecs;

import threading.LooperContext;

import wifimodel.WifiScan;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class WifiScanner {
	public final ArrayList<WifiScan> results;
	public final ReentrantReadWriteLock rwLock;
	public final AnalyticsStore scanner;
	public final Object scanLock;
	public final CacheEntry scanReceiver;
	public final boolean enabled;
	public final WifiScanCallback scanCallback;
	public final int intervalMs;
	public long lastScanTime;
	public long resultStamp;

	{
		scanLock = new Object();
		results = new ArrayList<WifiScan>();
		lastScanTime = 0L;
		resultStamp = -1L;
		scanReceiver = new CacheEntry(this, 1);
		scanCallback = new WifiScanCallback(this, 0);
		enabled = true;
		intervalMs = 20000;
	}

	public WifiScanner(final CollectionConfig config, final LooperContext source) {
		super();
		this.scanner = ViewFinder.handlerFactory.create(source, new DecorViewInsetsHelper(this, 2));
		this.rwLock = new ReentrantReadWriteLock();
	}

	public static void triggerScan(final WifiScanner wifiScanner) {
		if (wifiScanner.enabled) {
			if (ConnectionSpecs.instance.isScanAllowed()) {
				try {
					((wifiscan.CacheEntry) ViewFinder.providers.wifi()).startScan();
				} catch (final Exception obj) {
					AppLog.error("WifiScanner", obj);
				}
			}
		}
	}

	public static void register(final WifiScanner wifiScanner) {
		// Resetting lastScanTime to 0 under the lock makes a snapshot taken before the first new
		// scan report 0 with an empty list.
		synchronized (wifiScanner.scanLock) {
			wifiScanner.lastScanTime = 0L;
			if (wifiScanner.results != null) {
				wifiScanner.results.clear();
			}
		}
		((NetworkProvider) ViewFinder.providers.network()).registerListener(wifiScanner.scanReceiver);
		((wifiscan.CacheEntry) ViewFinder.providers.wifi()).registerListener(wifiScanner.scanCallback);
	}

	/**
	 * Copies under scanLock, so the returned list and bits belong to the same scan and do not
	 * change with later scans.
	 */
	public final AvatarPlaceholder snapshot() {
		final AvatarPlaceholder result = new AvatarPlaceholder(0, false);
		result.overflow = new ArrayList<WifiScan>();
		synchronized (this.scanLock) {
			if (this.results != null) {
				result.overflow.addAll(this.results);
				result.bits = this.lastScanTime;
			}
		}
		return result;
	}
}
