/*
 * Receives location fixes and routes each to one of six owners, chosen by the constructor
 * overload. Each overload also passes its own value to the superclass. Kinds 1 through 5 store or
 * forward the fix to a session, holder, presenter, result callback or pending store. Kind 0, for
 * NetLocationStrategy, runs the fix through a jump filter kept in the strategy's FilterState,
 * which may substitute the last accepted fix. It then adds the reported fix to history, tags it,
 * notifies the strategy and updates its indoor flag and counters.
 */
package app.location;

import android.os.SystemClock;

import com.amap.location.support.bean.location.AmapLocation;

import app.util3.AppLog;
import app.util3.AppUtils;

import helpers.IoUtils;

import history.LocationHistory;

import locator.AccostCallback;
import locator.AccountSessionPresenter;
import locator.FilterState;
import locator.LocationConsumer;

import messaging.AnalyticsStore;

import monitor.ResultCallback;

import session.ConnectionSpecs;
import session.LastLocationHolder;
import session.LocationSession;
import session.SessionDispatcher;

import status.AccostValidator;

import upload.PendingAccostStore;

public final class NetLocationListener extends request.CacheEntry {
	/**
	 * Fixed per constructor; each value matches the owner type that onLocation casts to.
	 */
	public final int kind;

	public final Object owner;

	public NetLocationListener(final PendingAccostStore pendingSollatixStore) {
		super(256);
		this.kind = 5;
		this.owner = pendingSollatixStore;
	}

	public NetLocationListener(final ResultCallback resultCallback) {
		super(2);
		this.kind = 4;
		this.owner = resultCallback;
	}

	public NetLocationListener(final AccountSessionPresenter accountSessionPresenter) {
		super(32);
		this.kind = 3;
		this.owner = accountSessionPresenter;
	}

	public NetLocationListener(final LastLocationHolder lastLocationHolder) {
		super(8);
		this.kind = 2;
		this.owner = lastLocationHolder;
	}

	public NetLocationListener(final ConnectionSpecs connectionSpecs) {
		super(64);
		this.kind = 1;
		this.owner = connectionSpecs;
	}

	public NetLocationListener(final NetLocationStrategy netLocationStrategy) {
		super(1);
		this.kind = 0;
		this.owner = netLocationStrategy;
	}

	@Override
	public final void onLocation(final model.CacheEntry location) {
		switch (this.kind) {
			case 5: {
				if (location != null) {
					((PendingAccostStore)this.owner).lastLocation = location;
					AppUtils.reportBytes(102138, ((PendingAccostStore)this.owner).lastLocation.extra.getBytes());
				}
				return;
			}
			case 4: {
				final LocationConsumer consumer = (LocationConsumer) AccostCallback.getInstance().consumer;
				// The consumer is called even with a null fix.
				if (consumer != null) {
					consumer.onLocation(location, true);
				}
				// Picks the owner's interval by distance from AccostValidator.lastLocation,
				// truncated to whole metres. At or beyond distanceThreshold it uses farInterval
				// and keeps the distance; below it, it uses nearInterval and resets distance to 0.
				// Example: with a threshold of 500, a distance of 620 selects farInterval.
				if (AccostValidator.lastLocation != null && location != null) {
					((ResultCallback)this.owner).distance = (int)IoUtils.distance(AccostValidator.lastLocation.f, AccostValidator.lastLocation.g, location.latitude, location.longitude);
					if (((ResultCallback)this.owner).distance >= ((ResultCallback)this.owner).distanceThreshold) {
						((ResultCallback)this.owner).currentInterval = ((ResultCallback)this.owner).farInterval;
					}
					else {
						((ResultCallback)this.owner).currentInterval = ((ResultCallback)this.owner).nearInterval;
						((ResultCallback)this.owner).distance = 0;
					}
				}
				return;
			}
			case 3: {
				if (location != null) {
					AppUtils.reportCount(100824);
					if (location.getLocationType() == 1) {
						AppUtils.reportCount(100825);
					}
				}
				((AccountSessionPresenter)this.owner).onLocation(location, false);
				return;
			}
			case 2: {
				// Invalid fixes are ignored, so the holder keeps the previous fix together with
				// its elapsed time.
				if (location != null && location.isValid()) {
					((LastLocationHolder)this.owner).location = location;
					((LastLocationHolder)this.owner).elapsedTime = SystemClock.elapsedRealtime();
				}
				return;
			}
			case 1: {
				if (location != null && location.isValid()) {
					final LocationSession locationSession = ((ConnectionSpecs)this.owner).session;
					if (locationSession != null) {
						locationSession.lastLocation = location;
						// The fix object itself is retimed with wall-clock time before it is
						// dispatched.
						location.time = System.currentTimeMillis();
						final SessionDispatcher dispatcher = locationSession.dispatcher;
						if (dispatcher != null) {
							final AnalyticsStore handler = dispatcher.handler;
							if (handler != null) {
								// Posting runs the dispatch on the handler's thread instead of the
								// caller's.
								handler.post(new androidx.fragment.app.d_2(dispatcher, location, 11));
							}
						}
					}
				}
				return;
			}
			default: {
				// Described before filtering, so the logs below show the raw incoming fix.
				final String description = IoUtils.describe(location);
				model.CacheEntry reported = location;
				if (location != null && location.isValid()) {
					final NetLocationStrategy netStrategy = (NetLocationStrategy)this.owner;
					if (!netStrategy.bypassFilter) {
						// Kept so that a substitution can be detected later by reported carrying a
						// different time.
						final long time = location.time;
						final FilterState filterState = netStrategy.filterState;
						// Rejects implausible jumps and keeps reporting the previous location instead
						synchronized (filterState) {
							if (filterState.enabled) {
								// -1 means the fix passed unchanged; codes 1 to 5 below record why
								// the previous fix was reported instead.
								filterState.code = -1;
								// The first fix after enabling only starts the clock and passes
								// through without becoming lastLocation.
								if (filterState.startElapsed == 0L) {
									filterState.startElapsed = SystemClock.elapsedRealtime();
								}
								else {
									// Leaving this block with break check keeps reported as the
									// incoming fix.
									check: {
										// No filtering during the first 10 s without a known location
										if (filterState.lastLocation == null) {
											if (SystemClock.elapsedRealtime() - filterState.startElapsed < 10000L) {
												break check;
											}
										}
										final model.CacheEntry previous = filterState.lastLocation;
										// Unless both fixes pass AmapLocation.h, the new fix is
										// accepted outright by the else branch.
										if (previous != null && AmapLocation.h(previous) && AmapLocation.h(location)) {
											// A fix with the stored time and accuracy under 300
											// falls through untouched, so it is reported as is
											// without being stored.
											if (location.time != filterState.lastLocation.time || !(location.accuracy < 300.0F)) {
												// GPS fixes, and fixes from a different sourceType,
												// are accepted without plausibility checks.
												if (location.provider.equals("gps")) {
													filterState.lastAcceptElapsed = SystemClock.elapsedRealtime();
													filterState.lastLocation = location;
												}
												else if (location.sourceType != filterState.lastLocation.sourceType) {
													filterState.lastAcceptElapsed = SystemClock.elapsedRealtime();
													filterState.lastLocation = location;
												}
												else if (IoUtils.isEmpty(location.networkId) || location.networkId.equals(filterState.lastLocation.networkId)) {
													final double distance = filterState.lastLocation.distanceTo(location);
													final float oldAccuracy = filterState.lastLocation.accuracy;
													final float newAccuracy = location.accuracy;
													final float accuracyChange = newAccuracy - oldAccuracy;
													final long now = SystemClock.elapsedRealtime();
													final long sinceAccept = now - filterState.lastAcceptElapsed;
													// Low accuracy means the old fix at most 100 and the
													// new at least 300, or both at least 300. The first
													// such fix starts lowAccuracySince. Once that is
													// more than 30 s old, the new fix is accepted as a
													// delayed report. Otherwise a fix is accepted only
													// if 30 s have passed since the last acceptance, and
													// code 1 is set. Example: low since 0 s and a fix at
													// 31 s is accepted.
													if (oldAccuracy <= 100.0F && newAccuracy >= 300.0F || oldAccuracy >= 300.0F && newAccuracy >= 300.0F) {
														final long lowSince = filterState.lowAccuracySince;
														if (lowSince == 0L) {
															AppLog.info("locfilter",
																	"acc become low or continue low" + filterState.lastLocation.toShortString()
																	+ ",new:" + location.toShortString());
															filterState.lowAccuracySince = now;
														}
														else if (now - lowSince > 30000L) {
															AppLog.info("locfilter", "delay report new loc" + location.toShortString());
															filterState.lastAcceptElapsed = now;
															filterState.lastLocation = location;
															filterState.lowAccuracySince = 0L;
															break check;
														}
														if (sinceAccept >= 30000L) {
															filterState.lastAcceptElapsed = now;
															filterState.lastLocation = location;
															filterState.lowAccuracySince = 0L;
														}
														else {
															AppLog.info("locfilter", "time invaild:" + sinceAccept);
															filterState.code = 1;
														}
														reported = filterState.lastLocation;
													}
													else if (newAccuracy < 150.0F && oldAccuracy >= 300.0F) {
														filterState.lastAcceptElapsed = now;
														filterState.lastLocation = location;
														filterState.lowAccuracySince = 0L;
													}
													else {
														if (newAccuracy < 300.0F) {
															filterState.lowAccuracySince = 0L;
														}
														// Jitter between 0.1 and 10 m keeps the old fix
														// unless accuracy improves by more than 300 and at
														// least halves. Example: old 600, new 200 gives a
														// change of -400 and a ratio of 3, so it is
														// accepted.
														if (distance < 10.0 && distance > 0.1) {
															AppLog.info("locfilter", "little shake:" + distance + "m");
															if (accuracyChange >= -300.0F) {
																filterState.code = 2;
																reported = filterState.lastLocation;
															}
															else if (newAccuracy != 0.0F && oldAccuracy / newAccuracy >= 2.0F) {
																filterState.lastAcceptElapsed = now;
																filterState.lastLocation = location;
															}
															else {
																filterState.code = 3;
																reported = filterState.lastLocation;
															}
														}
														else if (distance >= 300.0) {
															if (sinceAccept >= 30000L) {
																filterState.lastAcceptElapsed = now;
																filterState.lastLocation = location;
															}
															else {
																AppLog.info("locfilter",
																		"big shake in short time" + distance + ",old:"
																		+ filterState.lastLocation.toShortString() + ",new:" + location.toShortString());
																filterState.code = 4;
																reported = filterState.lastLocation;
															}
														}
														else {
															// Speed in km/h from metres and whole seconds
															int speed;
															if (sinceAccept > 0L) {
																// Example: 100 m in 2500 ms uses whole seconds 2,
																// giving 100 * 3.6 / 2 = 180, which is rejected with
																// code 5. A positive distance within 999 ms divides
																// by 0 seconds, giving Infinity, which casts to
																// Integer.MAX_VALUE and is also rejected.
																speed = (int) (distance * 3.6 / (sinceAccept / 1000L));
															}
															else {
																speed = Integer.MAX_VALUE;
															}
															if (speed < 130) {
																filterState.lastAcceptElapsed = now;
																filterState.lastLocation = location;
															}
															else {
																AppLog.info("locfilter",
																		"fast move speed:" + speed + ",dt:" + sinceAccept
																		+ ",old:" + filterState.lastLocation.toShortString() + ",new:" + location.toShortString());
																filterState.code = 5;
																reported = filterState.lastLocation;
															}
														}
													}
												}
												else {
													filterState.lastAcceptElapsed = SystemClock.elapsedRealtime();
													filterState.lastLocation = location;
												}
											}
										}
										else {
											filterState.lastAcceptElapsed = SystemClock.elapsedRealtime();
											filterState.lastLocation = location;
										}
									}
								}
							}
						}
						final FilterState currentFilter = netStrategy.filterState;
						int f;
						synchronized (currentFilter) {
							f = currentFilter.code;
						}
						// A different time means the previous fix was substituted, and that stored
						// fix object is marked filtered and adjusted. The detail record 110113 is
						// written only when the code differs from the last call's, so repeated
						// rejections for the same reason are stored once.
						if (reported != null && reported.time != time) {
							reported.filtered = true;
							reported.adjusted = true;
							AppUtils.reportCount(100231);
							AppLog.info("netloc", "net loc filter shake:" + description);
							if (f != netStrategy.lastCode) {
								final StringBuffer sb = new StringBuffer("code:");
								sb.append(f).append("|").append(description).append("|").append(IoUtils.describe(reported));
								AppUtils.storeAndLog(110113, sb.toString().getBytes());
							}
						}
						// Updated on every filtered fix, including accepted ones, so the next
						// substitution after a pass is always recorded.
						netStrategy.lastCode = f;
					}
					else {
						final FilterState filterState = netStrategy.filterState;
						synchronized (filterState) {
							// While bypassed, only an existing lastLocation is refreshed, so
							// filtering resumes against a recent fix and not a stale one.
							if (filterState.lastLocation != null) {
								filterState.lastLocation = location;
							}
						}
					}
					LocationHistory.getInstance().add(reported);
					reported.sourceTag = "amapnl";
					netStrategy.notifyLocation(reported);
					final String floor = reported.floor;
					final String indoorFlag = reported.indoorState;
					boolean indoorStatus = false;
					// Indoor means floor "-1" together with indoorState "3". The source options
					// are changed and logged only when this status flips.
					if ("-1".equals(floor) && "3".equals(indoorFlag)) {
						indoorStatus = true;
					}
					if (netStrategy.indoorStatus != indoorStatus) {
						netStrategy.source.options.indoor = indoorStatus;
						AppLog.info("SdkLocationStrategy", "updateIndoorStatus:" + indoorStatus);
						netStrategy.indoorStatus = indoorStatus;
					}
					// Location types other than 1 to 4 are not counted.
					switch (reported.getLocationType()) {
						case 1: {
							AppUtils.reportCount(108);
							return;
						}
						case 2: {
							AppUtils.reportCount(100042);
							AppUtils.reportCount(107);
							return;
						}
						case 3: {
							AppUtils.reportCount(100048);
							AppUtils.reportCount(107);
							return;
						}
						case 4: {
							AppUtils.reportCount(100044);
							return;
						}
					}
				}
				else {
					// Null or invalid fixes are counted and logged here, and are never forwarded
					// to the strategy.
					AppUtils.reportCount(112);
					AppLog.info("netloc", "receive wrong net loc:" + description);
				}
				return;
			}
		}
	}
}
