package com.peldavik.monitoring.templates;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the placeholders of alert messages. %(name)s takes the value of an affected entity's
 * property (e.g. %(device-id)s), %(0)s the first sensor parameter. The conversion letter formats
 * the value: s as it is, b as a byte size, t as a duration in seconds, c as a number. Placeholders
 * without a value stay as they are.
 */
public final class MessageTemplate {
    private static final Pattern PLACEHOLDER = Pattern.compile("%\\(([^)]*)\\)([sbtc])");
    private static final String[] SIZE_UNITS = {"bytes", "KiB", "MiB", "GiB", "TiB", "PiB"};

    private MessageTemplate() {
    }

    public static String format(String template, Map<String, String> properties,
            List<String> parameters) {
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            String key = m.group(1);
            String value = key.matches("\\d+")
                    ? (Integer.parseInt(key) < parameters.size() ? parameters.get(Integer.parseInt(key)) : null)
                    : properties.get(key);
            String text = value == null ? m.group() : convert(value, m.group(2).charAt(0));
            m.appendReplacement(result, Matcher.quoteReplacement(text));
        }
        m.appendTail(result);
        return result.toString();
    }

    private static String convert(String value, char conversion) {
        if (conversion == 's') {
            return value;
        }
        double number;
        try {
            number = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return value;
        }
        switch (conversion) {
            case 'b': {
                int unit = 0;
                while (Math.abs(number) >= 1024 && unit < SIZE_UNITS.length - 1) {
                    number /= 1024;
                    unit++;
                }
                return (unit == 0 ? String.valueOf((long) number) : String.format("%.1f", number))
                        + " " + SIZE_UNITS[unit];
            }
            case 't': {
                long seconds = (long) number;
                if (seconds % 86400 == 0 && seconds > 0) {
                    return seconds / 86400 + " days";
                }
                if (seconds % 3600 == 0 && seconds > 0) {
                    return seconds / 3600 + " hours";
                }
                if (seconds % 60 == 0 && seconds > 0) {
                    return seconds / 60 + " minutes";
                }
                return seconds + " seconds";
            }
            default:
                return number == Math.rint(number) ? String.valueOf((long) number) : String.valueOf(number);
        }
    }
}
