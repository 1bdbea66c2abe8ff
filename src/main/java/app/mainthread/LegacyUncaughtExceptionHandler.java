/*
 * Forwards a throwable to the handler returned by Thread's static getUncaughtExceptionPreHandler,
 * calling it with the current thread. The method is looked up by reflection once and the result is
 * cached.
 */
package app.mainthread;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;

import app.coroutine.x_2;
import app.coroutine.y_2;

public final class LegacyUncaughtExceptionHandler extends AbstractCoroutineContextElement implements y_2 {
    /**
     * Starts as this, meaning not looked up yet; after the first lookup it holds the Method or
     * null, and a null is never looked up again. Two threads may both look it up at first, but
     * they store the same result.
     */
    private volatile Object _preHandler = this;

    public LegacyUncaughtExceptionHandler() {
        super(x_2.a);
    }

    private final Method getThreadUncaughtExceptionPreHandler() {
        Object obj = _preHandler;
        if (obj != this) {
            return (Method) obj;
        }
        try {
            Method method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", new Class[0]);
            // A method that is not both public and static is cached as null, since it is invoked
            // with no receiver.
            method = Modifier.isPublic(method.getModifiers()) && Modifier.isStatic(method.getModifiers()) ? method : null;
            _preHandler = method;
            return method;
        } catch (Throwable e) {
            _preHandler = null;
            return null;
        }
    }

    // 仅在 API 26、27 上把异常转交给系统的 pre-handler
    public final void handleException(Throwable throwable) throws IllegalAccessException, InvocationTargetException {
        Object preHandler;
        if (Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT >= 28) {
            return;
        }
        Method preHandlerMethod = getThreadUncaughtExceptionPreHandler();
        if (preHandlerMethod != null) {
            preHandler = preHandlerMethod.invoke(null, new Object[0]);
        } else {
            preHandler = null;
        }
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = preHandler instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) preHandler : null;
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), throwable);
        }
    }
}
