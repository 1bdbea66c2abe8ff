/*
 * Resolves and caches app storage paths under keys 1, 2 and 3, using the Pictures, Movies and
 * Music folders of the external files directory, each with the cache directory as a fallback.
 * getDirectory returns the cached path, or fills the cache through initDirectories and looks
 * again. The cache is a static HashMap shared by all callers.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import app.ui.ActivityUtils;

import java.io.File;
import java.util.HashMap;

public abstract class StorageDirs {
    public static final HashMap directoryCache = new HashMap();

    /**
     * A type other than 1, 2 or 3 is never stored, so it returns null after an init pass.
     */
    public static String getDirectory(int type, Context context) {

        Integer key = type;
        String path = (String) directoryCache.get(key);
        if (path == null) {
            initDirectories(context);
            // Still null when the context counted as a destroyed activity, because initDirectories
            // then stores nothing.
            return (String) directoryCache.get(type);
        } else {
            return path;
        }
    }

    public static void initDirectories(Context context) {

        // An Activity, or a ContextWrapper whose direct base is an Activity, counts as usable only
        // if ActivityUtils.isDestroyed returns false. Every other context counts as usable.
        boolean isActivity = context instanceof Activity;
        boolean usable = true;
        boolean destroyed;
        if (isActivity) {
            destroyed = ActivityUtils.isDestroyed((Activity) context);
            usable = true ^ destroyed;
        } else {
            boolean isWrapper = context instanceof ContextWrapper;
            if (isWrapper) {
                // Only one wrapper level is unwrapped. A wrapper around a wrapper around an
                // activity is treated as usable without a check.
                if (((ContextWrapper) context).getBaseContext() instanceof Activity) {
                    Context baseContext = ((ContextWrapper) context).getBaseContext();
                    usable = true ^ ActivityUtils.isDestroyed((Activity) baseContext);
                }
            }
        }

        if (usable) {
            File dir;
            String path;
            // Each key is filled only while it is absent, so a cached path is kept even if that
            // folder is later removed.
            if (directoryCache.get(1) == null) {
                // getExternalFilesDir can return null, for example when shared storage is
                // unavailable. A null result, or a folder that does not exist, falls through to
                // getCacheDir, while breaking out of the labelled block keeps the external folder.
                dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                label51:
                {
                    if (dir != null) {
                        {
                            if (dir != null && dir.exists()) {
                                break label51;
                            }
                        }
                    }

                    dir = context.getCacheDir();
                }

                // The path string is cached, not the File.
                path = dir.getPath();
                directoryCache.put(1, path);
            }

            if (directoryCache.get(2) == null) {
                // The same fallback applies for key 2, using the Movies folder.
                dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                label45:
                {
                    if (dir != null) {
                        {
                            if (dir != null && dir.exists()) {
                                break label45;
                            }
                        }
                    }

                    dir = context.getCacheDir();
                }

                path = dir.getPath();
                directoryCache.put(2, path);
            }

            if (directoryCache.get(3) == null) {
                // The same fallback applies for key 3, using the Music folder.
                dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
                label39:
                {
                    if (dir != null) {
                        {
                            if (dir != null && dir.exists()) {
                                break label39;
                            }
                        }
                    }

                    dir = context.getCacheDir();
                }

                path = dir.getPath();
                directoryCache.put(3, path);
            }
        }

    }
}
