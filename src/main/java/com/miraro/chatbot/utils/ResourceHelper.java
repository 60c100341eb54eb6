/*
 * Resolves resource ids by name and fetches strings in a chosen locale. Styleable ids and arrays
 * are found by reflection on the app's generated R class; other ids come from
 * Resources.getIdentifier. The package name is cached on first use. getResourceId also caches a
 * Resources object switched to the chat language, which stays until resetResources clears it.
 * Locale changes through getLocalizedString or setLocale also update the context's shared resource
 * configuration.
 */
package com.miraro.chatbot.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;
import java.util.Locale;

import com.miraro.chatbot.data.ChatSettings;

public final class ResourceHelper {
    /**
     * Taken from the first context passed to any lookup and reused after that.
     */
    private static String packageName = null;
    /**
     * Built once by getResourceId with the chat language applied; resetResources forces a rebuild
     * on the next call.
     */
    private static Resources cachedResources = null;

    /**
     * Looks for the field named "<styleName>_<attrName>" in R.styleable, e.g. "Foo_bar", and
     * returns 0 when it is missing or reflection fails.
     */
    public static int getStyleableAttrId(final Context context, final String styleName, final String attrName) {
        if (packageName == null) {
            packageName = context.getPackageName();
        }
        final String rName = packageName + ".R";
        final String attrIdField = styleName + "_" + attrName;
        try {
            final Class<?> clazz = Class.forName(rName);
            Class<?>[] nestedClasses = clazz.getClasses();
            for (Class<?> nestClass : nestedClasses) {
                if (nestClass.getSimpleName().equals("styleable")) {
                    Field[] fields = nestClass.getFields();
                    for (Field field : fields) {
                        if (field.getName().equals(attrIdField)) {
                            return (Integer) field.get(null);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the fallback text when the context has no Resources; a missing id throws from
     * getString.
     */
    public static String getLocalizedString(final Context context, final String language, final int resourceId) {
        final Resources res = context.getResources();
        String ret = "Can't get string!";
        if (res != null) {
            Configuration conf = new Configuration(res.getConfiguration());
            conf.locale = parseLocale(language);

            // Besides building a separate localized Resources, this changes the context's own
            // resource locale as a side effect.
            applyLocale(res, conf.locale);
            Resources locRes = new Resources(res.getAssets(), res.getDisplayMetrics(), conf);
            ret = locRes.getString(resourceId);
        }
        return ret;
    }

    /**
     * "pt_BR" gives Locale("pt", "BR") and "fr" gives Locale("fr"); with more than one underscore,
     * only the first two parts are used.
     */
    private static Locale parseLocale(String language) {
        Locale loc = null;
        if (language.contains("_")) {
            String[] parts = language.split("_");
            loc = new Locale(parts[0], parts[1]);
        } else {
            loc = new Locale(language);
        }
        return loc;
    }

    public static void resetResources() {
        cachedResources = null;
    }

    private static void applyLocale(Resources res, Locale newLocale) {
        Configuration newConfig = new Configuration(res.getConfiguration());
        newConfig.locale = newLocale;
        res.updateConfiguration(newConfig, null);
    }

    public static int[] getStyleableArray(final Context context, final String name) {
        if (packageName == null) {
            packageName = context.getPackageName();
        }
        Class<?> styleableClass = null;
        try {
            styleableClass = Class.forName(packageName + ".R$styleable");
            final Field[] styleableFields = styleableClass.getFields();
            for (final Field f : styleableFields) {
                if (f.getName().equals(name)) {
                    return (int []) f.get(null);
                }
            }
        } catch  (Throwable ex) {
            ex.printStackTrace();
        }
        // The fallback is a one-element array holding 0, not an empty array.
        return new int[]{0};
    }

    public static int getResourceId(final Context context, final String resType, final String resName) {
        if (packageName == null) {
            packageName = context.getPackageName();
        }
        // The locale is applied only when the cache is built, so a later language change takes
        // effect only after resetResources.
        if (cachedResources == null) {
            cachedResources = context.getResources();
            // Apply the chat language to the cached resources
            try {
                Configuration conf = cachedResources.getConfiguration();
                DisplayMetrics dm = cachedResources.getDisplayMetrics();
                String language = ActivityUtils.sanitizeValue(ChatSettings.getInstance().getLanguage());
                conf.locale = parseLocale(language);
                cachedResources.updateConfiguration(conf, dm);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        int id = 0;
        try {
            // getIdentifier returns 0 for an unknown name, so 0 means "not found".
            id = cachedResources.getIdentifier(resName, resType, packageName);
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }
        return id;
    }

    /**
     * Changes the locale of the context's own resources; it does not touch cachedResources.
     */
    public static void setLocale(Context context, String language) {
        final Resources res = context.getResources();
        if (res != null) {
            Configuration conf = new Configuration(res.getConfiguration());
            conf.locale = parseLocale(language);

            applyLocale(res, conf.locale);
        }
    }

    /**
     * Uses the context directly each time, bypassing the cached package name and resources.
     */
    public static int getLayoutId(final Context context, final String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }
}
