/*
 * Keeps one process-wide registry of named constants and their text overrides. Constants register
 * themselves by name, and an override may arrive before or after its constant, because overrides
 * are stored by name and applied both when set and at registration. The text a constant reports
 * when it registers is kept as its default, so removing an override resets the constant from that
 * text. The mutating methods and both HTML table builders synchronize on the single instance,
 * which owns the three maps.
 */
package com.peldavik.constants;

import com.google.common.html.HtmlEscapers;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.logging.Logging;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class GlobalConstants {
    /**
     * Matched anywhere in a name with contains, not only as a prefix; names holding it are left
     * out of override logs and both HTML tables.
     */
    private final static String FEATURE_MANAGER_CONSTANT_PREFIX = "featureManager.feature.";
    private static final GlobalConstants INSTANCE = new GlobalConstants();

    /**
     * Keyed by name and sorted, so the all-constants table lists rows in name order; registering a
     * name again replaces the earlier constant.
     */
    @SuppressWarnings("rawtypes")
    private Map constants = new TreeMap(); // Map<String, Constant>
    /**
     * Override text by name, kept even for names not registered yet and even when the text failed
     * to parse.
     */
    @SuppressWarnings("rawtypes")
    private Map overrides = new HashMap();
    /** The built-in value of each constant, as setFromOverride reads it. */
    @SuppressWarnings("rawtypes")
    private Map defaults = new HashMap();
    /**
     * Needs a word character at both ends and only word characters or dots between, so a name has
     * at least two characters: 'a.b' and 'ab' match, while 'a', '.a' and 'a.' do not.
     */
    private static final Pattern constantPattern = Pattern.compile("^[\\w]+[\\w.]*[\\w]+$");

    public static GlobalConstants getInstance() {
        return INSTANCE;
    }

    private GlobalConstants() {
    }

    /**
     * Applies the override to the constant if it is already registered and keeps it for constants registered later.
     */
    @SuppressWarnings("unchecked")
    public synchronized void setOverrideValue(String name, String value) {
        // An override for a registered constant takes effect now; otherwise it only waits in
        // overrides until that name registers.
        Constant constant = (Constant) constants.get(name);
        if (constant != null) {
            setOverrideAndMaybeLog(constant, value);
        }
        overrides.put(name, value);
    }

    /** Drops the override of the constant, which gets its built-in value back. */
    public synchronized void removeOverrideValue(String name) {
        overrides.remove(name);
        Constant constant = (Constant) constants.get(name);
        if (constant != null) {
            // Re-applies the default text captured at registration through the same
            // setFromOverride path, without trimming it first.
            constant.setFromOverride((String) defaults.get(name));
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized void setOverrideValues(Map overrideMap) {
        for (Object o : overrideMap.entrySet()) {
            Map.Entry me = (Map.Entry)o;
            setOverrideValue((String)me.getKey(), (String)me.getValue());
        }
    }

    /**
     * Called from constant constructors; the default text is recorded before any pending override
     * is applied, so defaults keeps the built-in value rather than the overridden one.
     */
    synchronized void registerConstantAndSetAnyOverride(Constant constant) {
        checkConstant(constant.getName());

        constants.put(constant.getName(), constant);
        defaults.put(constant.getName(), constant.getValueText());
        String overrideValue = (String) overrides.get(constant.getName());
        if (overrideValue != null) {
            setOverrideAndMaybeLog(constant, overrideValue);
        }
    }

    /**
     * Only NumberFormatException is caught and logged, for hidden names too; other exceptions from
     * setFromOverride propagate to the caller.
     */
    private void setOverrideAndMaybeLog(Constant constant, String overrideValue) {
        try {
            constant.setFromOverride(overrideValue.trim());
            if (!isHiddenConstant(constant.getName())) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Overriding default value for constant '%s' with %s", constant.getName(),
                           overrideValue);
            }
        } catch (NumberFormatException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                       "Ignoring override value for constant '%s': '%s' is not valid (can't be parsed)", constant.getName(),
                       overrideValue);
        }
    }

    /**
     * Returns null for a name that never registered.
     */
    Constant getConstant(String name) {
        return (Constant) constants.get(name);
    }

    /**
     * Each typed getter casts the looked-up constant: an unknown name gives null, and a constant
     * of another type gives a ClassCastException.
     */
    public BooleanConstant getBooleanConstant(String name) {
        return (BooleanConstant) getConstant(name);
    }

    public IntegerConstant getIntegerConstant(String name) {
        return (IntegerConstant) getConstant(name);
    }

    public LongConstant getLongConstant(String name) {
        return (LongConstant) getConstant(name);
    }

    public StringConstant getStringConstant(String name) {
        return (StringConstant) getConstant(name);
    }

    public BytesConstant getBytesConstant(String name) {
        return (BytesConstant) getConstant(name);
    }

    public TimeConstant getTimeConstant(String name) {
        return (TimeConstant) getConstant(name);
    }

    private void checkConstant(String name) {
        if (!constantPattern.matcher(name).matches()) {
            ErrorReporter.report(new IllegalArgumentException("Global constant name must start and end with alphanumeric characters, and only " +
                "contain alphanumeric, underscore(_), and dot(.) characters: " + name));
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized String toHtmlTableForAllConstants() {
        StringBuilder table = new StringBuilder();
        // One row per visible constant in name order: the escaped name, the constant's toString as
        // value, its type label, and whether an override is stored for that name.
        for (Object o : constants.entrySet()) {
            Map.Entry me = (Map.Entry)o;
            if (!isHiddenConstant((String)me.getKey())) {
                table.append("<tr>");
                table.append("<td>" + escapeHtml((String)me.getKey()) + "</td>");
                table.append("<td>" + escapeHtml(me.getValue()) + "</td>");
                table.append("<td>" + getType((Constant) me.getValue()) + "</td>");
                table.append("<td>" + overrides.containsKey(me.getKey()) + "</td>");
                table.append("</tr>");
            }
        }
        return table.toString();
    }

    @SuppressWarnings("unchecked")
    public synchronized String toHtmlTableForConstantOverrides() {
        StringBuilder table = new StringBuilder();
        // Lists stored overrides in hash order, including ones whose constant has not registered
        // yet, which is why the lookup below can return null.
        for (Object o : overrides.entrySet()) {
            Map.Entry me = (Map.Entry)o;
            if (!isHiddenConstant((String)me.getKey())) {
                table.append("<tr>");
                table.append("<td>" + escapeHtml((String)me.getKey()) + "</td>");
                table.append("<td>" + escapeHtml((String)me.getValue()) + "</td>");
                Constant c = (Constant) constants.get(me.getKey());
                if (c == null) {
                    table.append("<td>Not registered yet</td>");
                } else {
                    table.append("<td>" + getType(c) + "</td>");
                }
                table.append("</tr>");
            }
        }
        return table.toString();
    }

    private static String escapeHtml(Object value) {
        return HtmlEscapers.htmlEscaper().escape(String.valueOf(value));
    }

    /**
     * Maps the subclass to a label, checked in this order; an unlisted type trips the assertion
     * when assertions are enabled and otherwise yields the placeholder text.
     */
    private String getType(Constant c) {
        if (c instanceof BooleanConstant) {
            return "Boolean";
        }
        if (c instanceof IntegerConstant) {
            return "Integer";
        }
        if (c instanceof LongConstant) {
            return "Long";
        }
        if (c instanceof DoubleConstant) {
            return "Double";
        }
        if (c instanceof StringConstant) {
            return "String";
        }
        if (c instanceof BytesConstant) {
            return "Bytes";
        }
        if (c instanceof TimeConstant) {
            return "Time";
        }
        assert (false) : "Unknown global constant type for " + c.getName();
        return "<implement me>";
    }

    private static boolean isHiddenConstant(String key) {
        return key.contains(FEATURE_MANAGER_CONSTANT_PREFIX);
    }
}
