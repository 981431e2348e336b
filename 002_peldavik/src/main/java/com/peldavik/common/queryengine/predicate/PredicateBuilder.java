/*
 * Turns one parsed query condition (property name, operator and an optional value) into a
 * QueryPredicate protobuf message. The constructor stores the value in one of two shapes: a single
 * string, with a quoted flag, or an array split from a bracketed list. build() picks the
 * predicate's property, then works out a value type: extended attributes get it from the operator
 * or the value, and standard properties get it from their descriptor. applyValueType then sends
 * the work to a per-type setter, which picks the proto operator, the invert flag and the
 * arguments. The invert flag is the only mutable state, and build() reads whatever value it holds
 * when called. Invalid input raises ErrorResponseException with INVALID_ARGUMENTS.
 */
package com.peldavik.common.queryengine.predicate;

import com.peldavik.common.queryengine.QueryProperties;
import com.peldavik.common.queryengine.PropertyDescriptor;
import com.peldavik.common.queryengine.PropertyType;
import com.peldavik.common.queryengine.PropertyUnit;
import com.peldavik.common.queryengine.parser.Condition;
import com.peldavik.common.queryengine.parser.Operator;
import com.peldavik.common.queryengine.parser.ValueKind;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.MRCQUERYRUNNER;
import com.peldavik.proto.MRCQUERYRUNNER$QueryPredicate;
import com.peldavik.proto.MRCQUERYRUNNER$QueryPredicate$Builder;
import com.peldavik.proto.MRCQUERYRUNNER$QueryPredicate$Operator;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProperty;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcChecks;

import java.nio.file.FileSystems;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Builds a single {@link MRCQUERYRUNNER.QueryPredicate}
 */
class PredicateBuilder {
  /**
   * Raw subject text. build() treats it as an extended-attribute reference if QueryProperties
   * recognises it as one; otherwise it looks it up as a standard property.
   */
  private final String propertyName;
  private final Operator operator;
  /**
   * At most one of value and values is non-null; both are null when the condition carried no
   * value, as with a bare EXISTS.
   */
  private final String value;
  /**
   * True only for QUOTED_TEXT values. For extended attributes it forces string typing even when
   * the text looks numeric.
   */
  private final boolean quoted;
  private final String[] values;
  /**
   * Not final because consumeInvert and toggleInvert change it after construction; the setters
   * copy it into the proto only when build() runs.
   */
  private boolean invert;

  /**
   * Constructs a builder with the subject, operator, and value of the given condition. Condition invert is evaluated.
   */
  public PredicateBuilder(final Condition condition)
      throws ErrorResponseException {
    // A condition may have no value, so both value arguments become null, which the delegated
    // constructor treats as "no value".
    this(condition.getSubject().getText(), condition.getComparison().getOperator(), condition.isNegated(),
         condition.getValue() != null ? condition.getValue().getType() : null,
         condition.getValue() != null ? condition.getValue().getText() : null);
  }

  PredicateBuilder(final String propertyName, final Operator operator, final boolean invert, final ValueKind valueKind, final String value)
      throws ErrorResponseException {
    this.propertyName = propertyName;
    this.invert = invert;
    this.operator = operator;
    // With no value kind, every value field is null; only operators that need no argument, such as
    // EXISTS, can then build.
    if (valueKind == null) {
      this.value = null;
      this.quoted = false;
      this.values = null;
    } else {
      switch (valueKind) {
        case LIST:
          // Every square bracket is removed and the text is split on commas, so "[1, 2]" becomes
          // "1" and " 2"; elements keep their surrounding spaces, and only parseLongValue trims
          // them later.
          this.values = value.replaceAll("\\[", "").replaceAll("\\]", "").split(",");
          this.value = null;
          this.quoted = false;
          break;
        case QUOTED_TEXT:
          this.values = null;
          // Removes every double quote, inner ones included, so "\"a\"" is stored as a.
          this.value = value.replaceAll("\"", "");
          this.quoted = true;
          break;
        case TEXT:
          this.values = null;
          this.value = value;
          this.quoted = false;
          break;
        default:
          this.values = null;
          this.quoted = false;
          this.value = null;
          throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Unknown condition value type: " + valueKind);
      }
    }
  }

  /**
   * Builds a debug string of the form {@code <propertyName> [!]<operator> <value>}.
   */
  @Override
  public String toString() {
    // When value is null, Arrays.toString prints the list, or "null" if neither value field is
    // set.
    return propertyName + " " + (invert ? '!' : "") + operator + ' ' + (value != null ? value : Arrays.toString(values));
  }

  /**
   * Returns the invert flag of this predicate and clears it.
   */
  public boolean consumeInvert() {
    // The flag is read and then cleared, so a second call returns false and a later build()
    // encodes the predicate as not inverted.
    boolean result = invert;
    invert = false;
    return result;
  }

  /**
   * Toggles whether this predicate is inverted.
   */
  public void toggleInvert() {
    this.invert = !invert;
  }

  /**
   * Builds the MRCQUERYRUNNER.QueryPredicate for this condition.
   */
  public MRCQUERYRUNNER$QueryPredicate build() throws ErrorResponseException {
    final MRCQUERYRUNNER$QueryPredicate$Builder query = MRCQUERYRUNNER$QueryPredicate.newBuilder();

    // Property must be set on the builder before applyValueType runs, because the LONG branch
    // looks up the unit from query.getProperty().
    if (QueryProperties.isExtendedAttribute(propertyName)) {
      query.setProperty(MRCQUERYRUNNER$QueryProperty.EXTENDED_ATTRIBUTE);
      query.setPropertyName(QueryProperties.extendedAttributeName(propertyName));

      // Extended attributes have no declared type. Comparison operators fix it to LONG and pattern
      // operators fix it to STRING. For = and IN, the value decides: quoted or a list means string,
      // and anything else must parse as a long.
      PropertyType valueType = valueTypeFor(operator);
      // A null type comes from HAS, IS, EQUALS or IN; any other operator that valueTypeFor does
      // not list, such as EXISTS or CONTAINS, has already been rejected there.
      if (valueType == null) {
        if (quoted || values != null) {
          applyValueType(PropertyType.STRING, query);
        } else {
          try {
            // The parse only checks the type and its result is discarded; there is no trim, so "
            // 5" is rejected and must be quoted to count as a string.
            Long.parseLong(value);
          } catch (NumberFormatException ex) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Unclear value type for value '%s' of xattr %s, use quotes if string", value, propertyName);
          }
          applyValueType(PropertyType.LONG, query);
        }
      } else {
        applyValueType(valueType, query);
      }
    } else {
      // other standard properties
      final PropertyDescriptor property = QueryProperties.findProperty(propertyName);
      // The descriptor supplies both the proto property and its declared type; extended attributes
      // take neither from it.
      query.setProperty(property.protoProperty);
      applyValueType(property.type, query);
    }

    return query.build();
  }

  private void applyValueType(PropertyType valueType,
                              MRCQUERYRUNNER$QueryPredicate$Builder query) throws ErrorResponseException {
    // HAS and IS are rejected here, after valueTypeFor let them through for extended attributes,
    // so they never produce a predicate.
    switch (operator) {
      case HAS:
      case IS:
        throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "%s not implemented", operator);
      default:
        switch (valueType) {
          case STRING:
            setStringOperator(operator, invert, value, values, query);
            break;
          case LONG_LIST:
            setLongListOperator(operator, invert, value, values, query);
            break;
          case LONG:
            // The operator and invert flag are set before the argument is checked, so EXISTS with
            // no value ends with a complete predicate that has no long argument.
            setLongOperator(operator, invert, query);
            final PropertyUnit unit = QueryProperties.getUnit(query.getProperty());
            if (value == null && values == null && operator == Operator.EXISTS) {
              break;
            }
            // A list is rejected for long properties; only LONG_LIST properties accept lists, via
            // CONTAINS.
            if (value == null && values != null) {
              throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Single long (not list) expected");
            }
            RpcChecks.checkArgument(value != null, "needs value, not list");
            final long larg;
            if (unit == null) {
              larg = parseLongValue(value);
            } else {
              // Each unit branch adds its own converted argument and returns, skipping the plain
              // addLongArg below, which runs only when the property has no unit.
              switch (unit) {
                case AGE:
                  query.addLongArg(parseAgeSeconds(value));
                  return;
                case TIME:
                  query.addLongArg(parseTimestamp(value));
                  return;
                case SIZE:
                  query.addLongArg(parseByteSize(value));
                  return;
                default:
                  throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Unknown long unit type " + unit);
              }
            }
            query.addLongArg(larg);
            break;
          case BYTE_STRING:
            setBytesOperator(operator, invert, value, query);
            break;
          case BOOLEAN:
            setBooleanOperator(operator, invert, value, query);
            break;
          default:
            assert false;
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                                             "Incomplete implementation: " + valueType);
        }
    }
  }

  /**
   * Converts an age with an optional suffix to seconds. For example, "3d" gives 3 * 86400 =
   * 259200, "2m" means months of 30 days (5184000), and "min" means minutes. "min" ends in "n", so
   * it never meets the "m" test.
   */
  private static long parseAgeSeconds(String value) throws ErrorResponseException {
    final int suffixLen;
    final long multiplier;
    if (value.endsWith("s")) {
      suffixLen = 1; multiplier = 1;
    } else if (value.endsWith("min")) {
      suffixLen = 3; multiplier = 60;
    } else if (value.endsWith("h")) {
      suffixLen = 1; multiplier = 60 * 60;
    } else if (value.endsWith("d")) {
      suffixLen = 1; multiplier = 60 * 60 * 24;
    } else if (value.endsWith("w")) {
      suffixLen = 1; multiplier = 60 * 60 * 24 * 7;
    } else if (value.endsWith("m")) {
      suffixLen = 1; multiplier = 60 * 60 * 24 * 30;
    } else if (value.endsWith("y")) {
      suffixLen = 1; multiplier = 60 * 60 * 24 * 365;
    } else {
      // No recognised suffix means the whole string is read as seconds, so "90" gives 90.
      suffixLen = 0; multiplier = 1;
    }

    return parseWithUnit(value, suffixLen, multiplier);
  }

  /**
   * Decimal suffixes (KB, MB, ...) multiply by powers of 1000 and binary ones (KiB, MiB, ...) by
   * powers of 1024. For example, "2MiB" gives 2 * 1048576 = 2097152. Fractions such as "1.5GB"
   * fail because the numeric part goes through Long.parseLong.
   */
  private static long parseByteSize(String value) throws ErrorResponseException {
    final int suffixLen;
    final long multiplier;
    if (value.endsWith("KB")) {
      suffixLen = 2; multiplier = 1000;
    } else if (value.endsWith("KiB")) {
      suffixLen = 3; multiplier = 1024;
    } else if (value.endsWith("MB")) {
      suffixLen = 2; multiplier = 1000 * 1000;
    } else if (value.endsWith("MiB")) {
      suffixLen = 3; multiplier = 1024 * 1024;
    } else if (value.endsWith("GB")) {
      suffixLen = 2; multiplier = 1000L * 1000 * 1000;
    } else if (value.endsWith("GiB")) {
      suffixLen = 3; multiplier = 1024L * 1024 * 1024;
    } else if (value.endsWith("TB")) {
      suffixLen = 2; multiplier = 1000L * 1000 * 1000 * 1000;
    } else if (value.endsWith("TiB")) {
      suffixLen = 3; multiplier = 1024L * 1024 * 1024 * 1024;
    } else if (value.endsWith("PB")) {
      suffixLen = 2; multiplier = 1000L * 1000 * 1000 * 1000 * 1000;
    } else if (value.endsWith("PiB")) {
      suffixLen = 3; multiplier = 1024L * 1024 * 1024 * 1024 * 1024;
    } else {
      suffixLen = 0; multiplier = 1;
    }

    return parseWithUnit(value, suffixLen, multiplier);
  }

  /**
   * Timestamp.valueOf reads the text in the JVM's default time zone. getEpochSecond then drops any
   * fractional seconds, giving seconds since the Unix epoch.
   */
  private static long parseTimestamp(String value) throws ErrorResponseException {
    final Timestamp timestamp;
    try {
      timestamp = Timestamp.valueOf(value);
    } catch (IllegalArgumentException ex) {
      throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
             "Could not parse value '%s' as timestamp (expected yyyy-[m]m-[d]d hh:mm:ss)", value);
    }
    return timestamp.toInstant().getEpochSecond();
  }

  private static long parseWithUnit(String value, int suffixLen, long multiplier) throws ErrorResponseException {
    // The suffix is cut off before trimming, so a space between number and unit is allowed: "10
    // KB" becomes "10", times 1000, which is 10000.
    final String stripped = value.substring(0, value.length() - suffixLen).trim();
    try {
      return Long.parseLong(stripped) * multiplier;
    }
    catch (NumberFormatException ex) {
      // The error names the unit only when a suffix was matched, so a bare non-number is reported
      // as "expected long".
      if (suffixLen == 0) {
        throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                                         "Could not parse value '%s', expected long", value);
      } else {
        throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                                         "Could not parse value '%s' with unit %s", value, value.substring(value.length() - suffixLen));
      }
    }
  }

  private static long parseLongValue(String value) throws ErrorResponseException {
    try {
      // Trimming lets list elements such as " 2", left over from the constructor's comma split,
      // still parse.
      return Long.parseLong(value.trim());
    }
    catch (NumberFormatException ex) {
      throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Could not parse long value '%s'", value);
    }
  }

  private static void setStringOperator(Operator operator, boolean invert, String value, String[] values, MRCQUERYRUNNER$QueryPredicate$Builder query)
      throws ErrorResponseException {
    switch (operator) {
      case EQUALS:
        query.setOperator(MRCQUERYRUNNER$QueryPredicate$Operator.STRING_EQUALS);
        query.setInvert(invert);
        RpcChecks.checkArgument(value != null, "= needs value, not list (use IN)");
        query.addStringArg(value);
        break;
      // IN reuses STRING_EQUALS and passes every list element as an argument, so one predicate
      // carries the whole set of candidates.
      case IN:
        query.setOperator(MRCQUERYRUNNER$QueryPredicate$Operator.STRING_EQUALS);
        query.setInvert(invert);
        RpcChecks.checkArgument(values != null, "IN needs list");
        query.addAllStringArg(Arrays.asList(values));
        break;
      case MATCHES_GLOB:
        query.setOperator(MRCQUERYRUNNER$QueryPredicate$Operator.STRING_MATCHES_GLOB);
        query.setInvert(invert);
        RpcChecks.checkArgument(value != null, "*= needs value, not list");
        query.addStringArg(value);
        try {
          // This only checks that the glob compiles with the default filesystem's syntax; the
          // matcher is discarded and the raw pattern text is what goes into the predicate.
          FileSystems.getDefault().getPathMatcher("glob:" + value);
        } catch (IllegalArgumentException ex) {
          throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Invalid glob pattern: " + value);
        }
        break;
      case MATCHES_REGEX:
        query.setOperator(MRCQUERYRUNNER$QueryPredicate$Operator.STRING_MATCHES_REGEX);
        query.setInvert(invert);
        RpcChecks.checkArgument(value != null, "~= needs value, not list");
        query.addStringArg(value);
        try {
          // PatternSyntaxException extends IllegalArgumentException, so this catch turns a
          // malformed regex into an INVALID_ARGUMENTS error; the compiled Pattern is discarded.
          Pattern.compile(value);
        } catch (IllegalArgumentException ex) {
          throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Invalid regex pattern: " + value);
        }
        break;
      case EXISTS:
        query.setOperator(MRCQUERYRUNNER$QueryPredicate$Operator.STRING_NOT_NULL);
        query.setInvert(invert);
        break;
      default:
        throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Invalid/unknown string operator: " + operator);
    }
  }

  /**
   * Byte-string equality takes its operand through the string argument list, so the value text is
   * sent as is and never parsed.
   */
  private static void setBytesOperator(Operator operator, boolean invert, String value, MRCQUERYRUNNER$QueryPredicate$Builder query)
      throws ErrorResponseException {
    switch (operator) {
      case EXISTS:
        query.setOperator(MRCQUERYRUNNER$QueryPredicate$Operator.BYTESTRING_NOT_NULL);
        query.setInvert(invert);
        break;
      case EQUALS:
        query.setOperator(MRCQUERYRUNNER$QueryPredicate$Operator.BYTESTRING_EQUALS);
        query.setInvert(invert);
        RpcChecks.checkArgument(value != null, "= needs value, not list (use IN)");
        query.addStringArg(value);
        break;
      default:
        throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Invalid/unknown bytestring operator: " + operator);
    }
  }

  private static void setLongOperator(Operator operator, boolean invert, MRCQUERYRUNNER$QueryPredicate$Builder query)
      throws ErrorResponseException {
    switch (operator) {
      case EQUALS:
        query.setOperator(MRCQUERYRUNNER$QueryPredicate$Operator.LONG_EQUALS);
        query.setInvert(invert);
        break;
      case LESS_THAN:
        query.setOperator(MRCQUERYRUNNER$QueryPredicate$Operator.LONG_SMALLER_THAN);
        query.setInvert(invert);
        break;
      case GREATER_THAN:
        query.setOperator(MRCQUERYRUNNER$QueryPredicate$Operator.LONG_LARGER_THAN);
        query.setInvert(invert);
        break;
      case LESS_THAN_OR_EQUALS:
        // There is no smaller-or-equal operator in the proto, so x <= v is sent as NOT (x > v).
        // For example, "<= 5" becomes LONG_LARGER_THAN 5 with invert true, and an already inverted
        // "<=" becomes plain larger-than.
        query.setOperator(MRCQUERYRUNNER$QueryPredicate$Operator.LONG_LARGER_THAN);
        query.setInvert(!invert);
        break;
      case GREATER_THAN_OR_EQUALS:
        // Likewise, x >= v is encoded as NOT (x < v), with the caller's invert flag flipped.
        query.setOperator(MRCQUERYRUNNER$QueryPredicate$Operator.LONG_SMALLER_THAN);
        query.setInvert(!invert);
        break;
      case EXISTS:
        query.setOperator(MRCQUERYRUNNER$QueryPredicate$Operator.LONG_NOT_NULL);
        query.setInvert(invert);
        break;
      default:
        throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Invalid/unknown long operator: " + operator);
    }
  }

  private static void setLongListOperator(Operator operator, boolean invert, String value, String[] values, MRCQUERYRUNNER$QueryPredicate$Builder query)
      throws ErrorResponseException {
    switch (operator) {
      case EXISTS:
        query.setOperator(MRCQUERYRUNNER$QueryPredicate$Operator.LONG_LIST_NOT_NULL);
        query.setInvert(invert);
        break;
      case CONTAINS:
        query.setOperator(MRCQUERYRUNNER$QueryPredicate$Operator.LONG_LIST_CONTAINS);
        query.setInvert(invert);
        // CONTAINS accepts a single value or a list; each list element is parsed on its own, so
        // "[1, 2]" adds the long arguments 1 and 2.
        RpcChecks.checkArgument(value != null || values != null, "CONTAINS needs value or list");
        if (values != null) {
          for (String l : values) query.addLongArg(parseLongValue(l));
        } else {
          assert value != null;
          query.addLongArg(parseLongValue(value));
        }
        break;
      default:
        throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Invalid/unknown long operator: " + operator);
    }
  }

  private static void setBooleanOperator(Operator operator, boolean invert, String value, MRCQUERYRUNNER$QueryPredicate$Builder query)
      throws ErrorResponseException {
    switch (operator) {
      case EXISTS:
        query.setOperator(MRCQUERYRUNNER$QueryPredicate$Operator.BOOLEAN_NOT_NULL);
        query.setInvert(invert);
        break;
      case EQUALS:
        RpcChecks.checkArgument(value != null, "= needs value");
        // Only the exact lowercase strings true and false are accepted, so "True" is rejected.
        switch (value) {
          case "true":
            query.setInvert(invert);
            break;
          case "false":
            // Equality with false is sent as BOOLEAN_IS_TRUE inverted, so "= false" and "!= true"
            // produce the same predicate.
            query.setInvert(!invert);
            break;
          default:
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Invalid/unknown boolean value: %s, use true/false", value);
        }
        query.setOperator(MRCQUERYRUNNER$QueryPredicate$Operator.BOOLEAN_IS_TRUE);
        break;
      default:
        throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Invalid/unknown boolean operator: " + operator);
    }
  }

  /**
   * Returns the value type implied by the operator, or null if the operator
   * alone does not determine it.
   */
  private static PropertyType valueTypeFor(Operator operator) throws ErrorResponseException {
    // Only extended attributes call this. The type comes from the operator: comparisons mean LONG
    // and glob or regex matching means STRING; a null return leaves the choice to build(), which
    // looks at the value.
    switch (operator) {
      case HAS:
      case IS:
      case EQUALS:
      case IN:
        return null;
      case MATCHES_GLOB:
      case MATCHES_REGEX:
        return PropertyType.STRING;
      case LESS_THAN:
      case LESS_THAN_OR_EQUALS:
      case GREATER_THAN:
      case GREATER_THAN_OR_EQUALS:
        return PropertyType.LONG;
      default:
        throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Invalid/unknown operator: " + operator);
    }
  }
}
