/*
 * Parses a filter string into upper-cased keys, each mapped to a list of values, plus leftover
 * free text, and writes it back out in either the filter-box or the URL-fragment format. The
 * constructor parses once through initialize and setFilter. removeParameter edits the parsed map,
 * and getFormatted rebuilds a string using the separators of the requested format. Keys are
 * written back in order of first appearance.
 */
package com.peldavik.ui.webconsole.client.utils.filter;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.http.client.URL;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class FilterData {

    @Nullable
    private Map<String, List<String>> map;
    @Nullable
    private String fullText;

    protected FilterData(@Nullable String value, FilterConstants.Format format) {
        initialize(value, format);
    }

    public void removeParameter(String parameterName) {
        if (map == null) {
            return;
        }
        map.remove(parameterName);
    }

    public String toTextFormat() {
        return getFormatted(FilterConstants.Format.FILTERBOX_TEXT);
    }

    public String toUrlFormat() {
        return getFormatted(FilterConstants.Format.URI_FRAGMENT);
    }

    protected String getFormatted(FilterConstants.Format format) {
        if ((map == null || map.isEmpty()) && Strings.isNullOrEmpty(fullText)) {
            return "";
        }

        List<String> filterList = Lists.newArrayList();
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                // Each entry is written as KEY, a colon, then its values joined by the format's
                // separator. A key with an empty list is written as "KEY:".
                filterList.add(entry.getKey() + ":" + Joiner.on(format.getValuesSeparator()).skipNulls().join(entry.getValue()));
            }
        }

        if (!Strings.isNullOrEmpty(fullText)) {
            // Free text always comes after all keys, wherever it appeared in the input.
            filterList.add(fullText);
        }

        return Joiner.on(format.getParameterSeparator()).join(filterList);
    }

    @Nullable
    protected List<String> getValuesByKey(String key) {
        return (map == null || map.isEmpty()) ? null : map.get(key);
    }

    @Nullable
    protected String getFullText() {
        return fullText;
    }

    private void initialize(String value, FilterConstants.Format format) {
        if (Strings.isNullOrEmpty(value)) {
            return;
        }
        if (format == FilterConstants.Format.URI_FRAGMENT) {
            // Input in URL-fragment form is decoded before parsing, so the same parsing rules
            // apply to both formats.
            value = URL.decode(value);
        }
        // Strips whitespace after colons and around value separators. For example, "state: a"
        // becomes "state:a" before it is split.
        String formattedValue = value.replaceAll(":\\s+", ":").replaceAll(format.getRegexForValuesSeparatorSurroundedByWhitespaces(), format.getValuesSeparator());
        if (formattedValue.contains(format.getParameterSeparator())) {
            // The separator is escaped with a backslash because split takes a regular expression;
            // this escaping covers a one-character separator.
            String[] parameters = formattedValue.split("\\" + format.getParameterSeparator());
            for (int i = 0; i < parameters.length; i++) {
                setFilter(parameters[i], format);
            }
        } else {
            setFilter(formattedValue, format);
        }
    }

    private void setFilter(String filter, FilterConstants.Format format) {
        if (!filter.contains(":")) {
            fullText = fullText == null ? filter : fullText + " " + filter;
            return;
        }

        String[] split = filter.split("\\:", 2);
        // A part that starts with a colon has no key and is dropped, values included.
        if (Strings.isNullOrEmpty(split[0])) {
            return;
        }

        // Upper-casing makes keys case-insensitive, so "state:a" and "STATE:b" merge into one
        // list.
        String newKey = split[0].toUpperCase();
        // A key without values ("key:") yields an empty second element
        String newValues = split[1];
        if (map == null) {
            map = new LinkedHashMap<>();
        }

        List<String> oldValues = map.get(newKey);
        List<String> stringList;
        // The key is registered even when no values follow. As a result, "key:" survives a round
        // trip, and a repeated key appends to its existing list.
        if (oldValues == null) {
            stringList = new ArrayList<>();
            map.put(newKey, stringList);
        } else {
            stringList = oldValues;
        }

        if (Strings.isNullOrEmpty(newValues)) {
            return;
        }

        // omitEmptyStrings drops the empty values that doubled separators would otherwise produce.
        stringList.addAll(Splitter.on(format.getValuesSeparator()).omitEmptyStrings().splitToList(newValues));
    }
}
