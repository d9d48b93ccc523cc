/*
 * Wraps one private SharedPreferences file in a lazily created shared instance; getInstance
 * creates it from the first non-null context, and each put method writes one key and commits.
 */
package app.ultrasound;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    /**
     * Set by getInstance and reset to null only by clear.
     */
    public static PrefsStore instance = null;

    public Context context = null;
    public SharedPreferences prefs = null;

    public PrefsStore(Context context) {
        if (this.context == null) {
            this.context = context;
            this.prefs = context.getSharedPreferences("com.mimero.smartuskit.preferences", 0);
        }
    }

    /**
     * Returns null while no instance exists and context is null; once an instance exists, later
     * contexts are ignored.
     */
    public static synchronized PrefsStore getInstance(Context context) {
        PrefsStore prefsStore;
        synchronized (PrefsStore.class) {
            if (instance == null && context != null) {
                instance = new PrefsStore(context);
            }
            prefsStore = instance;
        }
        return prefsStore;
    }

    /**
     * The next getInstance with a context builds a new instance; this object's prefs field is
     * kept.
     */
    public void clear() {
        instance = null;
        context = null;
    }

    /** The string saved under key, "" when there is none (the saved language is read so). */
    public static String getValue(Context context, String key) {
        // Needs a non-null context unless an instance already exists, since getInstance otherwise
        // returns null.
        return getInstance(context).getString(key, "");
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return this.prefs.getBoolean(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return this.prefs.getFloat(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return this.prefs.getInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return this.prefs.getString(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously before returning; its result is ignored here and in the
        // other put methods.
        editor.commit();
    }

    public void putFloat(String key, float value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
