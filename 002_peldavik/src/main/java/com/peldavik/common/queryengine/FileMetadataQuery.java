/*
 * Turns a filter string and a select list into query requests for file metadata, then collects the
 * batched answers. configure must run first. It parses the optional filter into a FilterTree and
 * sorts each select expression into a plain column, a grouping key or an aggregate. That choice
 * picks a table sink or an aggregate sink. For each shard and MRC, isQueryTarget says whether the
 * target is asked at all, and customizeQueryRequest adds that target's filter conjunctions, the
 * processor, the selected properties and the index to walk. Each response batch goes to the sink,
 * and getResultRows reads the rows back from it.
 */
package com.peldavik.common.queryengine;

import com.peldavik.common.queryengine.predicate.FilterTree;
import com.peldavik.common.queryengine.predicate.PredicateTreeBuilder;
import com.peldavik.common.queryengine.parser.ParseException;
import com.peldavik.common.queryengine.parser.QueryParser;
import com.peldavik.common.queryengine.predicate.parser.TokenizerException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.AGGREGATES$TableAggregate;
import com.peldavik.proto.MRCQUERYRUNNER$QueryConjunction;
import com.peldavik.proto.MRCQUERYRUNNER$QueryConjunction$Builder;
import com.peldavik.proto.MRCQUERYRUNNER$QueryFilter;
import com.peldavik.proto.MRCQUERYRUNNER$QueryFilter$Builder;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProcessor;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProcessor$BuiltinProcessor;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProperty;
import com.peldavik.proto.MRCQUERYRUNNER$QueryRequest$Builder;
import com.peldavik.proto.MRCQUERYRUNNER$QueryRequest$IterateIndex;
import com.peldavik.proto.MRCQUERYRUNNER$QueryResponse;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.ChannelFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileMetadataQuery extends BaseQuery {
  public static final String TABLE_NAME = "files";

  /**
   * Matches an aggregate call written as uppercase letters followed by an argument in parentheses
   * with no whitespace: "SUM(size)" gives group 1 "SUM" and group 2 "size". "sum(size)" and "SUM(
   * size)" do not match, so they are handled as plain or grouping properties.
   */
  private static final Pattern AGGREGATE_PATTERN =
      Pattern.compile("([A-Z]+)\\(([\\S]+)\\)");

  /**
   * Stays null when the filter text is blank; then no filter is sent and every shard and MRC
   * counts as a target.
   */
  private FilterTree filterTree;
  /**
   * Picks the index the request iterates: true selects FILE_ID_INDEX, false selects
   * DIRECTORY_TREE_INDEX.
   */
  private final boolean fileIdIndex;

  private MRCQUERYRUNNER$QueryFilter filter;
  /**
   * Either empty, for a plain table query, or holding exactly one function per entry of
   * selectProperties in the same order; grouping keys appear as GROUP_BY.
   */
  private List<MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName> aggregationFunctions;
  private List<MRCQUERYRUNNER$QueryProperty> selectProperties;
  /**
   * Holds only the names of selected extended attributes, so its n-th entry belongs to the n-th
   * EXTENDED_ATTRIBUTE in selectProperties, not to the n-th property.
   */
  private List<String> selectPropertyNames;
  /**
   * Set in parseProperties and fed with every response batch.
   */
  private ResultSink resultSink;

  public FileMetadataQuery(
      ChannelFactory channelFactory, QueryQueue queryQueue, boolean fileIdIndex) {
    super(channelFactory, queryQueue);
    this.fileIdIndex = fileIdIndex;
  }

  /**
   * Must run before customizeQueryRequest and the result methods, since the select lists and the
   * sink are created only here; filterExpr must not be null. A second call with a blank filter
   * keeps the earlier filterTree.
   */
  public void configure(String filterExpr, List<String> selectExprs, List<String> grouping)
      throws ErrorResponseException {
    if (!filterExpr.trim().isEmpty()) {
      List queryTokens;
      try {
        queryTokens = QueryParser.parse(filterExpr, true).getElements();
      } catch (ParseException | TokenizerException e) {
        // Parse and tokenizer failures become invalid-argument errors that carry the filter text
        // and the cause.
        throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
            "Could not tokenize query '%s', because %s", filterExpr, e);
      }
      PredicateTreeBuilder builder = PredicateTreeBuilder.fromTokens(queryTokens);

      builder.parse();
      builder.normalize();
      builder.simplify();

      // Built once here; customizeQueryRequest later derives per-target conjunctions from it, and
      // isQueryTarget derives target selection.
      filterTree = new FilterTree(builder.getPredicates());
    }

    // Fresh lists on each call, so a later configure does not append to the previous selection.
    selectProperties = new ArrayList<>();
    selectPropertyNames = new ArrayList<>();
    aggregationFunctions = new ArrayList<>();
    parseProperties(selectExprs, grouping);
  }

  private void parseProperties(List<String> exprs, List<String> grouping)
      throws ErrorResponseException {
    // A three-state mode: null means undecided, true means an aggregate query, false means a plain
    // table. An empty select list is a plain table with no columns. The first expression fixes the
    // mode, and a later expression of the other kind is rejected.
    Boolean aggregationQuery = exprs.isEmpty() ? false : null;
    for (String prop : exprs) {
      Matcher aggregateMatcher = AGGREGATE_PATTERN.matcher(prop);
      if (aggregateMatcher.matches()) {
        // With select ["name", "SUM(size)"] and no grouping, "name" sets the mode to false, and
        // this check then rejects SUM(size).
        if (aggregationQuery != null && !aggregationQuery) {
          throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
              "Selected property %s is neither a group nor an aggregate function (one of %s)",
              prop, Arrays.asList(MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.values()));
        }
        aggregationQuery = true;
        String funcString = aggregateMatcher.group(1);
        MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName function;
        try {
          // A name that is not in the enum makes valueOf throw IllegalArgumentException, which is
          // reported as an invalid-argument error listing the valid functions.
          function = MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.valueOf(funcString.toUpperCase());
        } catch (IllegalArgumentException e) {
          throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
              "Unknown aggregate function %s, please use one of %s", funcString,
              Arrays.asList(MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.values()));
        }
        // The argument must be a known property, and for every function except COUNT it must be
        // LONG.
        checkAggregate(aggregateMatcher.group(2), function);
        aggregationFunctions.add(function);
        // From here on the argument, not the whole call, is the property to select, so "SUM(size)"
        // selects FILEMETADATA_SIZE paired with SUM.
        prop = aggregateMatcher.group(2);
      } else if (grouping.contains(prop)) {
        if (aggregationQuery != null && !aggregationQuery) {
          throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
              "Selected property %s is neither a group nor an aggregate function (one of %s)",
              prop, Arrays.asList(MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.values()));
        }
        aggregationQuery = true;
        aggregationFunctions.add(MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.GROUP_BY);
      } else {
        if (aggregationQuery != null && aggregationQuery) {
          throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
              "Selected property %s is neither a group nor an aggregate function (one of %s)",
              prop, Arrays.asList(MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.values()));
        }
        aggregationQuery = false;
      }
      // Each branch above adds at most one function, and this step adds exactly one property. For
      // example, select ["user", "SUM(size)"] with grouping ["user"] yields functions [GROUP_BY,
      // SUM] and properties [FILEMETADATA_USER, FILEMETADATA_SIZE].
      if (QueryProperties.isExtendedAttribute(prop)) {
        String name = QueryProperties.extendedAttributeName(prop);
        selectProperties.add(MRCQUERYRUNNER$QueryProperty.EXTENDED_ATTRIBUTE);
        // An extended attribute is sent as the generic EXTENDED_ATTRIBUTE plus its name, so
        // "xattr.owner" adds EXTENDED_ATTRIBUTE and "owner".
        selectPropertyNames.add(name);
      } else {
        PropertyDescriptor desc = QueryProperties.findProperty(prop);
        selectProperties.add(desc.protoProperty);
      }
    }
    // Never null here: an empty list starts as false, and every loop pass sets a value.
    if (aggregationQuery) {
      resultSink = new AggregateResultSink(aggregationFunctions, grouping.size());
    } else {
      resultSink = new TableResultSink();
    }
  }

  /**
   * Checks only the property's type: COUNT takes any property, while the other listed functions
   * require LONG. So MAX(name) fails, because name is a STRING.
   */
  private static void checkAggregate(
      String propertyName, MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName function)
      throws ErrorResponseException {
    PropertyDescriptor desc = QueryProperties.findProperty(propertyName);
    switch (function) {
      case GROUP_BY:
      case MAX:
      case MIN:
      case SUM:
      case AVG:
        if (desc.type != PropertyType.LONG) {
          throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
              "Can not aggregate %s as it is not a numeric type but a %s", propertyName, desc.type);
        }
        break;
      case COUNT:
        // fine with any type
        break;
      default:
        assert false;
        break;
    }
  }

  /**
   * Each inner list becomes one QueryConjunction whose predicates are its elements, in order. An
   * empty outer list gives a filter with no conjunctions.
   */
  private MRCQUERYRUNNER$QueryFilter buildFilter(List conjunctions) {
    MRCQUERYRUNNER$QueryFilter$Builder filter = MRCQUERYRUNNER$QueryFilter.newBuilder();
    for (List conj : (List<List>) conjunctions) {
      MRCQUERYRUNNER$QueryConjunction$Builder conjBuilder = MRCQUERYRUNNER$QueryConjunction.newBuilder();
      conjBuilder.addAllPredicate(conj);
      filter.addConjunction(conjBuilder);
    }
    return filter.build();
  }


  @Override
  protected void customizeQueryRequest(MRCQUERYRUNNER$QueryRequest$Builder request,
      String shard, String mrc) {
    // Conjunctions depend on the shard and MRC, so the filter is rebuilt for each request.
    if (filterTree != null) {
      request.setQueryFilter(buildFilter(filterTree.getConjunctions(shard, mrc)));
    }
    // Holds after parseProperties because aggregate mode adds one function per property; it is
    // checked only when assertions are enabled.
    assert aggregationFunctions.isEmpty()
        || aggregationFunctions.size() == selectProperties.size();
    // Any function, even GROUP_BY alone, selects the grouping-aggregate processor; otherwise plain
    // file-table rows are requested.
    MRCQUERYRUNNER$QueryProcessor$BuiltinProcessor processor =
        aggregationFunctions.isEmpty()
        ? MRCQUERYRUNNER$QueryProcessor$BuiltinProcessor.FILEMETADATA_TO_FILE_TABLE
        : MRCQUERYRUNNER$QueryProcessor$BuiltinProcessor.FILEMETADATA_TO_FILE_GROUP_AGGREGATES;
    request
        .setQueryProcessor(MRCQUERYRUNNER$QueryProcessor.newBuilder()
            .setBuiltinProcessor(processor)
            .addAllSelectProperty(selectProperties)
            .addAllSelectPropertyName(selectPropertyNames)
            .addAllAggregationFunctionName(aggregationFunctions))
        .setIndex(fileIdIndex
            ? MRCQUERYRUNNER$QueryRequest$IterateIndex.FILE_ID_INDEX
            : MRCQUERYRUNNER$QueryRequest$IterateIndex.DIRECTORY_TREE_INDEX);
  }

  @Override
  protected void absorbBatchResponse(MRCQUERYRUNNER$QueryResponse response, Runnable itemsConsumed)
      throws ErrorResponseException{
    // Rows come from the table aggregate fetched under the name "files", and the sink also
    // receives this batch's itemsConsumed callback.
    AGGREGATES$TableAggregate table = getAggregate(response, TABLE_NAME).getTable();
    resultSink.addBatch(table.getRowList(), itemsConsumed);
  }

  @Override
  public List getResultRows() {
    return resultSink.getResults();
  }

  @Override
  protected void notifyIsFinished() {
    resultSink.notifyIsFinished();
  }

  @Override
  protected boolean isQueryTarget(String shard, String mrc) {
    // Without a filter every shard and MRC is queried; with one, the tree decides.
    return filterTree != null ? filterTree.isQueryTarget(shard, mrc) : true;
  }
}
