package callsession

/** Runs a call task posted to the call's main handler: the first commit's runnable. */
typealias CallTaskRunnable = app.call2.InvokeRunnable
