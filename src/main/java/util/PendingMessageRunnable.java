/*
 * A runnable with two jobs, chosen by which constructor built it. Mode 0 shows the message as a
 * short toast and remembers it. Mode 1 validates the message through RecordValidator and then
 * works through stored records, reading the first entry of the map loaded by EdgeToEdgeHelper
 * under that class's lock and processing it. Processing stops at the first empty record or false
 * result.
 */
package util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import app.device.AppHelper;

import app.dispatch.DispatchHolder;

import app.util.CommonUtils;

import app.util3.EdgeToEdgeHelper;

import app.util3.RecordValidator;

import app.view.ViewFinder;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PendingMessageRunnable implements Runnable {
    public final Context context;
    public final String message;
    public final int mode;

    /**
     * Argument order selects the behaviour: context then message means the toast.
     */
    public PendingMessageRunnable(Context context, String message) {
        mode = 0;
        this.context = context;
        this.message = message;
    }

    /**
     * Message then context means the record processing.
     */
    public PendingMessageRunnable(String message, Context context) {
        mode = 1;
        this.message = message;
        this.context = context;
    }


    @Override
    public final void run() {
        switch (mode) {
            case 0:
                AppHelper.getInstance();

                Context appContext = this.context.getApplicationContext();

                String text = this.message;
                // The duration argument 0 is Toast.LENGTH_SHORT. The application context is used
                // instead of the given one.
                Toast.makeText(appContext, text, 0).show();
                CommonUtils.lastToastText = text;
                break;
            default:
                // A non-empty message is processed first, and if that returns false nothing else
                // runs. A null or empty message goes straight to the stored records.
                if (!TextUtils.isEmpty(this.message) && !RecordValidator.process(this.context, this.message)) {
                    return;
                }

                // Processes up to four stored records, oldest first.
                for (int i = 0; i < 4; i++) {
                    Context context = this.context;
                    String record;
                    // The map is loaded and its first value read while holding the
                    // EdgeToEdgeHelper class lock. RecordValidator.process runs after the lock is
                    // released.
                    synchronized (EdgeToEdgeHelper.class) {
                        ViewFinder.log("RecordPref", "stat peek");
                        record = null;
                        if (context != null) {
                            DispatchHolder holder = EdgeToEdgeHelper.load(context);
                            // The first entry is only read, not removed, by this method.
                            if (!((LinkedHashMap) holder.delegate).isEmpty()) {
                                try {
                                    record = (String) ((Map.Entry) ((LinkedHashMap) holder.delegate).entrySet().iterator().next())
                                            .getValue();
                                } catch (Throwable e) {
                                    // A failure while reading is logged and leaves record null,
                                    // which ends the loop below.
                                    ViewFinder.logError(e);
                                }
                            }
                        }
                    }

                    // A null context, an empty map or a false result ends the run early. Four
                    // successes end it by count.
                    if (TextUtils.isEmpty(record) || !RecordValidator.process(this.context, record)) {
                        return;
                    }
                }
        }

    }
}
