package com.peldavik.common.queryengine;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The queries of this service by id, from their start until their final results are fetched. */
public class QueryRegistry {
    private static final QueryRegistry INSTANCE = new QueryRegistry();

    private final Map<String, BaseQuery> queries = new ConcurrentHashMap<>();

    public static QueryRegistry getInstance() {
        return INSTANCE;
    }

    /** Returns the new query's id. */
    public String registerQuery(BaseQuery query) {
        String id = UUID.randomUUID().toString();
        queries.put(id, query);
        return id;
    }

    /** Null if there is no such query. */
    public BaseQuery getQuery(String queryId) {
        return queries.get(queryId);
    }

    public void unregisterQuery(QueryRun query) {
        queries.values().remove(query);
    }
}
