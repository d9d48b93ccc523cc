package locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import app.ultrasound.PrefsStore;

/**
 * Puts the language the user chose into a context's resources. A saved choice is kept in
 * PrefsStore under locale_language and locale_country, which MyApplication reads at each start and
 * for each activity.
 */
public class LocaleApplier {

    public static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /** True when the context's resources already use the saved language and country. */
    public static boolean hasAppliedLocale(Context context) {
        Locale current = getLocale(context);
        return current.getLanguage().equals(PrefsStore.getValue(context, "locale_language"))
                && current.getCountry().equals(PrefsStore.getValue(context, "locale_country"));
    }

    /** Updates the context's resources to the locale, and saves it as the choice when save is set. */
    public static void applyLocale(Context context, Locale locale, boolean save) {
        if (save) {
            PrefsStore prefs = PrefsStore.getInstance(context);
            prefs.putString("locale_language", locale.getLanguage());
            prefs.putString("locale_country", locale.getCountry());
        }
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** The base context in the saved language, or the base itself when none is saved. */
    public static Context wrapContext(Context base) {
        String language = PrefsStore.getValue(base, "locale_language");
        if (language.isEmpty()) {
            return base;
        }
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(new Locale(language, PrefsStore.getValue(base, "locale_country")));
        return base.createConfigurationContext(configuration);
    }
}
