/*
 * Promotes the call service to the foreground with the given notification and service type, under
 * a fixed notification id.
 */
package app.system;

import android.app.Notification;

import com.obdavio.qinghuan.call.CallForegroundService;

public abstract class ForegroundNotifier {

    public static void startForeground(CallForegroundService service, Notification notification, int foregroundServiceType) {
        service.startForeground(4201, notification, foregroundServiceType);
    }
}
