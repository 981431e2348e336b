/*
 * Identifies a task by a dot-separated path of positive longs such as 3.1.2, where one component
 * is a top-level task and further components name children. An id may start from components or
 * from text; the other form is derived on demand and cached. As a result, bad text given to the
 * constructor only fails once components are needed. Equality, hashing and ordering work on
 * components, with equal texts as a shortcut.
 */
package com.peldavik.maintenance;

import com.google.common.base.Strings;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcChecks;
import lombok.SneakyThrows;

import java.util.Arrays;
import java.util.StringTokenizer;

public class TaskId implements Comparable<TaskId> {

    private static final String DELIMITER = ".";

    /**
     * At least one of these is set; the missing one is filled on first use and kept.
     */
    private long[] components;
    private String text;

    public TaskId(long... components) {
        assert components != null && components.length > 0;
        this.components = components;
    }

    /**
     * The text is not checked here; isValid reports whether it parses.
     */
    public TaskId(String text) {
        this.text = text;
    }

    private TaskId(String text, long[] components) {
        this.text = text;
        this.components = components;
    }

    /**
     * Parses and caches on the first call, wrapping any parse failure in IllegalStateException;
     * the cached array itself is returned, not a copy.
     */
    public long[] getComponents() {
        if (components == null) {
            try {
                components = parseComponents(text);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return components;
    }

    /**
     * With only text, a dot test avoids parsing, so text without a dot counts as single even when
     * it is malformed.
     */
    public boolean isSingleComponent() {
        if (components == null) {
            return !text.contains(DELIMITER);
        } else {
            return getComponents().length == 1;
        }
    }

    /**
     * '3.1.2' gives '3'; a single-component id is returned as is.
     */
    public TaskId truncateToTopLevel() {
        return isSingleComponent() ? this : new TaskId(getComponents()[0]);
    }

    public TaskId nextTopLevel() {
        return new TaskId(getComponents()[0] + 1);
    }

    /**
     * @return this id with an ".1" suffix
     */
    public TaskId getFirstChild() {
        // '3' gives '3.1'; the assertion limits it to top-level ids.
        assert isSingleComponent();
        return new TaskId(getComponents()[0], 1);
    }

    /**
     * Increment the last element
     *
     * @return this id with an incremented last component
     */
    public TaskId getNextSibling() {
        assert !isSingleComponent();
        // Cloned so this id's cached array stays unchanged; '3.1.2' gives '3.1.3'.
        final long[] next = getComponents().clone();
        next[next.length - 1]++;
        return new TaskId(next);
    }

    @Override
    public String toString() {
        if (Strings.isNullOrEmpty(text)) {
            text = format(getComponents());
        }
        return text;
    }

    @Override
    public int hashCode() {
        // Hashes components, forcing a parse of text-only ids, so an id from text and one from
        // equal components hash alike.
        return Arrays.hashCode(getComponents());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TaskId)) {
            return false;
        }
        TaskId other = (TaskId) obj;
        if (text != null && other.text != null) { // optimization in case one of the ids was not split yet
            return text.equals(other.text);
        } else {
            // Otherwise compares components, parsing whichever side has only text.
            return Arrays.equals(getComponents(), ((TaskId) obj).getComponents());
        }
    }

    @Override
    public int compareTo(TaskId o) {
        return compareComponents(o);
    }

    /**
     * Components compare as numbers, not text, so '3.9' sorts before '3.10'.
     */
    public int compareComponents(TaskId o) {
        for (int i = 0; i < Math.min(getComponents().length, o.getComponents().length); i++) {
            if (getComponents()[i] != o.getComponents()[i]) {
                return Long.compare(getComponents()[i], o.getComponents()[i]);
            }
        }

        return getComponents().length == o.getComponents().length ?
                0 :
                Integer.compare(getComponents().length, o.getComponents().length);
    }

    /** Whether the id is well formed: at least one component, every component above zero. */
    public boolean isValid() {
        // Components given directly are checked here, an empty array included. Text is judged by
        // parseComponents, and any rejection it throws, null text included, is caught as false.
        if (components != null) {
            for (long component : components) {
                if (component <= 0) {
                    return false;
                }
            }
            return components.length > 0;
        }
        try {
            parseComponents(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A stored key that is no task id (malformed text); walks over task keys skip it. */
    public boolean isIgnored() {
        return !isValid();
    }

    /** The id as it is stored in task descriptors and messages, e.g. "3.1.2". */
    public String getProto() {
        return toString();
    }

    /** Orders ids as compareTo does: by component, a prefix first (3 &lt; 3.1 &lt; 3.2 &lt; 4). */
    public int compareKeys(TaskId other) {
        return compareComponents(other);
    }

    /**
     * Null or empty input yields null rather than an error. Otherwise the text is parsed right
     * away, so a malformed id fails here and both forms are kept.
     */
    public static TaskId parse(String s) {
        if (Strings.isNullOrEmpty(s)) {
            return null;
        } else {
            return new TaskId(s, parseComponents(s));
        }
    }

    /**
     * Format a task id from its components.
     *
     * @param components at least one, each >0
     * @return encoded task id
     */
    public static String format(long... components) {
        // These checks are assertions, active only with -ea; components 3, 1, 2 give '3.1.2'.
        assert components != null && components.length > 0 : "Task id had no components.";
        final StringBuilder result = new StringBuilder();
        for (long component : components) {
            assert component > 0 : "Task id components must be >0.";
            if (result.length() == 0) {
                result.append(String.valueOf(component));
            } else {
                result.append(DELIMITER + String.valueOf(component));
            }
        }
        assert result.length() > 0 : "Empty task id parsed.";
        return result.toString();
    }

    @SneakyThrows
    public static long[] parseComponents(String s) {
        RpcChecks.checkArgument(!Strings.isNullOrEmpty(s), "Empty task id is not parsable.");
        // StringTokenizer skips empty tokens, so leading, trailing and consecutive dots must be
        // rejected explicitly.
        RpcChecks.checkArgument(!s.startsWith(DELIMITER), "Task id may not start with a delimiter: %s", s);
        RpcChecks.checkArgument(!s.endsWith(DELIMITER), "Task id may not end with a delimiter: %s", s);
        RpcChecks.checkArgument(!s.contains(DELIMITER + DELIMITER), "Task id may not contain consecutive delimiters: %s", s);

        try {
            // Delimiters are not returned as tokens; the checks above rule out empty segments, so
            // the token count equals the number of components.
            final StringTokenizer st = new StringTokenizer(s, DELIMITER, false);
            RpcChecks.checkArgument(st.countTokens() > 0, "Task id had no parsable components: %s", s);

            final long[] result = new long[st.countTokens()];
            for (int i = 0; i < result.length; i++) {
                // A negative value such as '-1' parses but fails the positive check, while '3.x'
                // or a value beyond long range throws NumberFormatException.
                result[i] = Long.parseLong(st.nextToken());
                RpcChecks.checkArgument(result[i] > 0, "Task id components must be >0: %s", s);
            }
            return result;
        } catch (NumberFormatException e) {
            // A non-numeric or out-of-range component is reported as ENTITY_NOT_FOUND, not as an
            // argument error.
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Invalid task id %s", s);
        }
    }
}
