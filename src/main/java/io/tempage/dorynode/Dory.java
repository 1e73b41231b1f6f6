/*
 * Holds app-wide constants and thin logging helpers over android.util.Log. The constants cover
 * task field keys, placeholder tokens for external storage folders, default task code and logging
 * flags, bundled documentation locations and third-party notices as HTML. The tokens in
 * ENVIRONMENT_VALUE_SOURCES are the keys of the map from ENVIRONMENT_VALUE_TARGETS, which resolves
 * each one to an absolute device path on first use.
 */
package io.tempage.dorynode;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.util.Hashtable;
import java.util.Map;

public class Dory
{
    public static final String TAG                              = "DORYNODE";

    public static final String TASK_NAME = "name";
    public static final String TASK_TYPE = "type";
    public static final String TASK_SOURCE = "source";
    public static final String TASK_STARTONBOOT = "startOnBoot";
    public static final String TASK_ID = "id";

    /**
     * Display labels for the placeholders. Index i here pairs with index i in
     * ENVIRONMENT_VALUE_SOURCES, so both arrays must keep the same length (six entries) and the
     * same order.
     */
    public static final String[] ENVIRONMENT_VALUE_TITLES            =
            {
                    "EXTERNAL STORAGE",
                    "EXTERNAL DOWNLOADS",
                    "EXTERNAL MUSIC",
                    "EXTERNAL DOCUMENTS",
                    "EXTERNAL DCIM",
                    "EXTERNAL PICTURES"
            };
    /**
     * Each token here is a key filled in by ENVIRONMENT_VALUE_TARGETS, so a new token needs a
     * matching put there.
     */
    public static final String[] ENVIRONMENT_VALUE_SOURCES           =
            {
                    "${EXTERNAL_STORAGE}",
                    "${EXTERNAL_DOWNLOADS}",
                    "${EXTERNAL_MUSIC}",
                    "${EXTERNAL_DOCUMENTS}",
                    "${EXTERNAL_DCIM}",
                    "${EXTERNAL_PICTURES}"
            };

    /**
     * Shared, lazily filled cache behind ENVIRONMENT_VALUE_TARGETS; Hashtable rejects null keys
     * and values.
     */
    private static Map<String,String> env = new Hashtable<String, String>();
    /**
     * Fills the cache with all six tokens only while it is empty, so the storage paths are read
     * once and later calls return the same mutable map. Anything a caller puts into or removes
     * from it is seen by every later caller, and emptying it makes the next call refill it.
     */
    public static final Map<String, String> ENVIRONMENT_VALUE_TARGETS()    {
        if(env.isEmpty()){
            env.put("${EXTERNAL_STORAGE}", Environment.getExternalStorageDirectory().getAbsolutePath().toString());
            env.put("${EXTERNAL_DOWNLOADS}", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath().toString());
            env.put("${EXTERNAL_MUSIC}", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath().toString());
            env.put("${EXTERNAL_DCIM}", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath().toString());
            env.put("${EXTERNAL_PICTURES}", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath().toString());
            // DIRECTORY_DOCUMENTS exists only from KitKat on. On older versions the folder is
            // built by hand under the storage root, e.g. a root of /storage/emulated/0 gives
            // /storage/emulated/0/Documents.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                env.put("${EXTERNAL_DOCUMENTS}", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath().toString());
            }else{
                env.put("${EXTERNAL_DOCUMENTS}", Environment.getExternalStorageDirectory().getAbsolutePath().toString() + "/Documents");
            }
        }

        return env;
    }

    public static final long LIVE_RELOAD_DELAY_MINIMUM          = 300;
    public static final long LIVE_RELOAD_DELAY                  = 10;

    public static final String TASK_DEFAULT_CODE_SCRIPT         = "1+2";    // javascript
    public static final String TASK_DEFAULT_CODE_TMPFILE        = "console.log('hello world');"; // nodejs
    public static final boolean TASK_LOGGING_SCRIPT             = false;
    public static final boolean TASK_LOGGING_TMPFILE            = true;
    public static final boolean TASK_LOGGING_NPM                = false;

    public static final String STARTUP_COUNTDOWN                = "_startupCountDown";

    public static final String DOC_API_TEXT_ZOOM                = "100";
    public static final String DOC_API_PATH                     = "file:///android_asset/doc/api/";
    public static final String DOC_API_HOME_PATH                = "file:///android_asset/doc/api/index.html";

    public static final String OPENSOURCE_HTML                  = "<strong>node.js</strong> - https://github.com/nodejs/node<br>MIT<br><br>" +
            "<strong>libuv</strong> - https://github.com/libuv/libuv<br>MIT<br><br>" +
            "<strong>dorypuppy</strong> - https://github.com/ivere27/dorypuppy<br>Apache License 2.0<br><br>" +
            "<strong>jgit</strong> - https://github.com/eclipse/jgit<br>EDL<br><br>" +
            "<strong>Android-Terminal-Emulator\n" +
            "</strong> - https://github.com/jackpal/Android-Terminal-Emulator<br>Apache License 2.0<br><strong>Android-Terminal-Emulator\n" +
            "</strong> - https://github.com/fuenor/Android-Terminal-Emulator<br>Apache License 2.0";

	/**
	 * String.valueOf turns a null message into the text null before it reaches Log. Each
	 * one-argument variant below logs under TAG instead of a caller's tag.
	 */
	public static void d(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void d(String message) {
		Log.d(TAG, String.valueOf(message));
	}

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void i(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void w(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }


}
