/*
 * Holds a Context rebuilt for a chosen Locale and reads strings, plural strings, string arrays and
 * styled text through it. parseLocale turns a spec such as "en_US" into a Locale, and applyLocale
 * stores that Locale and replaces the context with one built for it. The getters need setLocale or
 * applyLocale to have run first, because context starts out null.
 */
package com.eltato.pacecontrol;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleResources {
    private Context context;
    private Locale locale;

    protected static Locale parseLocale(String spec) {
        // The limit of 3 keeps any underscores after the second one inside the variant:
        // "de_DE_a_b" gives language de, country DE and variant a_b.
        String[] parts = spec.split("_", 3);
        String language = (parts.length > 0) ? parts[0] : "";
        String country = (parts.length > 1) ? parts[1] : "";
        String variant = (parts.length > 2) ? parts[2] : "";
        return new Locale(language, country, variant);
    }

    protected final Context getContext() {
        return context;
    }

    protected final Locale getLocale() {
        return locale;
    }

    public final String getQuantityString(int id, int n, Object... formatArgs) {
        return context.getResources().getQuantityString(id, n, formatArgs);
    }

    public final String getString(int id) {
        return context.getString(id);
    }

    public final String getFormattedString(int id, Object... formatArgs) {
        return context.getString(id, formatArgs);
    }

    public final String[] getStringArray(int id) {
        return context.getResources().getStringArray(id);
    }

    public final CharSequence getText(int id) {
        return context.getText(id);
    }

    protected void setLocale(Context context, String localeSpec) {
        applyLocale(context, parseLocale(localeSpec));
    }

    protected void applyLocale(Context baseContext, Locale locale) {
        this.locale = locale;
        Configuration config = new Configuration();
        config.setLocale(locale);
        context = baseContext.createConfigurationContext(config);
    }
}
