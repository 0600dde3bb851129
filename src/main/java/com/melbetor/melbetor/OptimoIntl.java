/*
 * Exposes the default locale's country, language, decimal separator and grouping separator to
 * JavaScript as module constants, read each time getConstants runs. nvl substitutes US, en, a
 * period or a comma for null or empty values.
 */
package com.melbetor.melbetor;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class OptimoIntl extends ReactContextBaseJavaModule {
    public OptimoIntl(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "OptimoIntl";
    }

    @Override
    public Map<String, Object> getConstants() {
        final Locale locale = Locale.getDefault();
        final Map<String, Object> constants = new HashMap<>();
        final DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        constants.put("country", nvl(locale.getCountry(), "US"));
        constants.put("language", nvl(locale.getLanguage(), "en"));
        constants.put("decimalSeparator", nvl(String.valueOf(dfs.getDecimalSeparator()), "."));
        constants.put("groupingSeparator", nvl(String.valueOf(dfs.getGroupingSeparator()), ","));
        return constants;
    }

    /**
     * Treats null and the empty string alike; any other value, even whitespace, is kept.
     */
    private static String nvl(final String s, final String defVal) {
        return s == null || s.length() <= 0 ? defVal : s;
    }
}
