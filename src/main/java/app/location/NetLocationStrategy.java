/*
 * Starts and stops network location updates through a NetLocationListener, with running guarding
 * against a double request or removal. start() sets the listener's interval, repeat mode and
 * timeout, 3 s in high-frequency mode and 10 s otherwise, before requesting updates. stop()
 * removes the listener and clears the filter's last fix and timers.
 */
package app.location;

import app.util3.AppLog;

import locator.FilterState;

import netloc.AccostRecord;

import settings.UploadConfig;

import status.AccostValidator;

import threading.LooperContext;

public final class NetLocationStrategy extends strategies.CacheEntry {
	public netloc.CacheEntry source;
	public FilterState filterState;
	public AccostRecord provider;
	public boolean running;
	public boolean bypassFilter;
	public LooperContext config;
	public int lastCode;
	public boolean indoorStatus;
	public NetLocationListener listener;
	public boolean forceRequest;

	@Override
	public final void start() {
		if (!this.running) {
			this.running = true;
			this.listener.intervalMs = (int) this.interval;
			this.listener.once = false;
			this.listener.timeoutMs = AccostValidator.highFrequency ? 3000 : 10000;
			if (UploadConfig.forceRefresh) {
				this.forceRequest = true;
			}
			this.provider.requestUpdates(this.listener, this.forceRequest, this.config);
			// Cleared after each request, so a forced request applies to one start unless
			// UploadConfig.forceRefresh sets it again.
			this.forceRequest = false;
			AppLog.info("netloc", "req net update");
		}
	}

	@Override
	public final void stop() {
		if (this.running) {
			this.running = false;
			this.provider.removeUpdates(this.listener);
			final FilterState filterState = this.filterState;
			// startElapsed is not reset, so the listener's 10 s grace period does not repeat after
			// a restart.
			synchronized (filterState) {
				filterState.lastLocation = null;
				filterState.lastAcceptElapsed = 0L;
				filterState.lowAccuracySince = 0L;
			}
		}
	}

	@Override
	public final boolean isRunning() {
		return this.running;
	}
}
