/*
 * Provides static helpers around a caller-supplied Elasticsearch RestHighLevelClient for index
 * administration (existence, creation, mappings, settings, refresh, deletion), document writes
 * (chunked bulk upsert and partial update, update and delete by query, bulk delete by id) and
 * reads (paged search with search_after, highlighting, counting, completion suggestions). The
 * class holds no state beyond its logger and constants, so calls may be made in any order. Client
 * IOExceptions are mostly rethrown as KDException with BizEsErrorCode.esException. search is the
 * shared read path that query unwraps through querySearchHits, while queryHighLight and getCount
 * build their own requests but reuse sort. batchSave, batchUpdate, updateByQuery and deleteByQuery
 * ask for a refresh, so their changes are searchable once they return.
 */
package kd.scm.common.es.storage.highlevel;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scm.common.es.storage.BizEsErrorCode;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSortField;
import kd.scm.common.util.ExceptionUtil;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshResponse;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetMappingsRequest;
import org.elasticsearch.client.indices.GetMappingsResponse;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ConstantScoreQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.NestedSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.search.suggest.Suggest;
import org.elasticsearch.search.suggest.SuggestBuilder;
import org.elasticsearch.search.suggest.completion.CompletionSuggestion;
import org.elasticsearch.search.suggest.completion.CompletionSuggestionBuilder;

public class EsAccess {
    /**
     * Private constructor; every member is static, so the class is only used through its static
     * methods.
     */
    private EsAccess(){}

    private static final Log logger = LogFactory.getLog(EsAccess.class);

    /**
     * 版本冲突重试次数配置，默认5次
     */
    private static final String RETRY_ON_CONFLICT_KEY = "fulltext.retryonconflict";

    /**
     * Error code whose "%s" is filled with the text passed alongside it; only deleteIndex uses it,
     * passing "deleteIndex error".
     */
    private static final ErrorCode ioError = new ErrorCode("bos.dts IoError", "%s io error");

    // add,update,bulk需要一次性提交的最大字节数
    private static final long MAX_BULK_SIZE = 10000000;

    /**
     * 判断index是否已存在
     *
     * @param client ES客户端
     * @param index  索引名
     */
    public static boolean isIndexExist(RestHighLevelClient client, String index) {
        // 新创建一个检索查询的请求
        GetIndexRequest req = new GetIndexRequest(index);
        try {
            // Returns false rather than throwing when the index is absent; only transport failures
            // surface, as KDException.
            return client.indices().exists(req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException);
        }
    }

    /**
     ** 创建index
     * @param client ES客户端
     * @param index  索引名
     * @param settings  索引配置
     */
    public static void createIndex(RestHighLevelClient client, String index, Map<String, Object> settings) {
        // 创建request请求对象
        CreateIndexRequest req = new CreateIndexRequest(index);
        // The settings map is sent as given, so keys must be valid index settings or Elasticsearch
        // rejects the whole create call.
        req.settings(settings);
        try {
            // 发送请求创建索引
            client.indices().create(req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException);
        }
    }


    /**
     ** 获取index mapping
     * @param client ES客户端
     * @param indices  索引
     */
    public static Map<String, MappingMetaData> getIndexMapping(RestHighLevelClient client, String... indices) {
        // 创建request请求对象
        GetMappingsRequest req = new GetMappingsRequest().indices(indices);
        GetMappingsResponse res;
        try {
            // 发送请求获取mapping
            res = client.indices().getMapping(req, RequestOptions.DEFAULT);
            // The map is keyed by index name, one entry for each index matched by the given names
            // or patterns.
            return res.mappings();
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException);
        }
    }
    /**
     * 创建索引mapping
     *
     * @param client        ES客户端
     * @param index         索引名
     * @param type           索引类型
     * @param fieldsMapping 索引mapping
     */
    public static void createIndexMapping(RestHighLevelClient client, String index, String type, XContentBuilder fieldsMapping) {
        // 准备request对象
        PutMappingRequest req = new PutMappingRequest(index);
        // 指定类型
        req.type(type);
        // The builder must hold the mapping body for the given type; type-level mappings need a
        // cluster version that still supports mapping types.
        req.source(fieldsMapping);
        AcknowledgedResponse res = null;
        try {
            res = client.indices().putMapping(req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException);
        }
        // res cannot be null here, because every IOException above has already been rethrown; a
        // non-acknowledged reply means the mapping was not confirmed by the master.
        if (!res.isAcknowledged()) {
            StringBuilder msg = new StringBuilder("Failed to create index:").append(index).append(res);
            throw new KDException(BizEsErrorCode.esException, msg);
        }
    }

    /**
     * 获取索引配置
     * @param client
     * @param indexs
     * @return
     */
    public static Map<String, Object> getIndexSettings(RestHighLevelClient client, String[] indexs) {
        GetSettingsResponse settings;
        try {
            settings = client.indices().getSettings(new GetSettingsRequest().indices(indexs), RequestOptions.DEFAULT);
            // Converts the response's JSON text form into a fastjson object, which is used as a
            // Map keyed first by index name and then by the settings tree.
            return  JSON.parseObject(settings.toString());
        } catch (IOException e) {
            // Logs the full stack trace and then throws KDBizException carrying only the message,
            // so the cause is not chained to the caller.
            logger.warn("kd.scm.common.es.storage.highlevel.EsAccess#getIndexSettings:"+ ExceptionUtil.getStackTrace(e));
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 更新索引配置
     * @param client
     * @param indexs
     */
    public static void updateIndexSettings(RestHighLevelClient client, String[] indexs,Map<String, Object> indexSettings) {
        String shardsNum = "number_of_shards";
        // number_of_shards is fixed once an index is created and cannot be updated, so it is
        // dropped before sending; this removes it from the caller's map as well.
        indexSettings.remove(shardsNum);

        UpdateSettingsRequest req = new UpdateSettingsRequest(indexs);
        req.settings(indexSettings);

        AcknowledgedResponse res = null;
        try {
            res = client.indices().putSettings(req,RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException);
        }
        // Only an acknowledged reply counts as success; an unacknowledged one is turned into
        // KDException carrying the response text.
        if (!res.isAcknowledged()) {
            StringBuilder msg = new StringBuilder("failed to update indexs settings:").append(res);
            throw new KDException(BizEsErrorCode.esException, msg);
        }
    }
    
    /**
     * 批量新增数据
     *
     * @param client  ES客户端
     * @param index   索引名
     * @param type    类型
     * @param listMap 批量数据
     * @return 保存失败的条目响应列表
     */
    public static List<BulkItemResponse> batchSave(RestHighLevelClient client, String index, String type, List<Map<String, Object>> listMap) {

        // A null or empty list returns a new empty list without contacting the cluster.
        if (CollectionUtils.isEmpty(listMap)) {
            return new ArrayList<>();
        }

        BulkRequest req = new BulkRequest();
        // IMMEDIATE refresh is set on every chunk so written documents are searchable once
        // client.bulk returns.
        req.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        List<BulkRequest> listBulkRequest = new ArrayList<>();
        int count = 0;
        Object id = null;
        // 遍历数据
        for (Map<String, Object> map : listMap) {
            id = map.get("_id");
            // "_id" is taken out of the map so it is not stored as a source field; this changes
            // the caller's map, and a map without "_id" gets the literal document id "null" from
            // String.valueOf.
            map.remove("_id", id);
            IndexRequest indexRequest = new IndexRequest(index, type, String.valueOf(id)).source(map);
            // Using the same IndexRequest as both upsert and doc makes this an upsert: a missing
            // document is created from the map, an existing one has these fields merged into it.
            UpdateRequest updateRequest = new UpdateRequest(index, type, String.valueOf(id)).upsert(indexRequest);
            updateRequest.doc(indexRequest);
            // Retries on version conflict come from the system property, defaulting to 5; a
            // non-numeric value makes Integer.parseInt throw NumberFormatException before anything
            // is sent.
            updateRequest.retryOnConflict(Integer.parseInt(System.getProperty(RETRY_ON_CONFLICT_KEY, "5")));
            req.add(updateRequest);

            // Size is checked after each add, so the item that crosses the limit stays in the
            // closed chunk. With items of about 4 MB, the sizes are 4, 8 and then 12 MB, which
            // reaches 10,000,000 and closes a chunk of three; a fourth item starts a new chunk.
            long size = req.estimatedSizeInBytes();
            count++;
            // count tracks the items in the open request; it is reset together with the new
            // request so the tail check below sees only unsent items.
            if (size >= MAX_BULK_SIZE) {
                listBulkRequest.add(req);
                count = 0;
                req = new BulkRequest();
                req.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            }
        }

        // Adds the last partial chunk; when the final item itself closed a chunk, count is 0 and
        // no empty BulkRequest is queued.
        if (count > 0) {
            listBulkRequest.add(req);
        }

        List<BulkItemResponse> failureRes = new ArrayList<>();
        BulkResponse res = null;
        // Chunks are sent one after another; if one throws IOException, the chunks already sent
        // stay written and the method stops with KDException.
        for (BulkRequest bulkRequest : listBulkRequest) {
            try {
                // 执行批量操作
                res = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                // id here is the last id of the whole input list and the size is the full list
                // length, so both values are the same for every chunk.
                logger.info("ES batch save data success! index name: {}, last line of batch data id: {}, batch size: {}", index,
                        String.valueOf(id), String.valueOf(listMap.size()));
            } catch (IOException e) {
                logger.error("ES batch save data failure! index name: {}, last line of batch data id: {}, batch size: {}", index,
                        String.valueOf(id), String.valueOf(listMap.size()));
                throw new KDException(e, BizEsErrorCode.esException);
            }

            // Per-item failures do not throw; they are gathered from all chunks and returned, so
            // an empty list means every item succeeded.
            if (res.hasFailures()) {
                for (BulkItemResponse resp : res.getItems()) {
                    if (resp.isFailed()) {
                        failureRes.add(resp);
                    }
                }
            }
        }

        return failureRes;
    }


    /**
     * 批量更新数据
     *
     * @param client  ES客户端
     * @param index   索引名
     * @param type    类型
     * @param listMap 批量数据
     * @return 更新失败的条目响应列表
     */
    public static List<BulkItemResponse> batchUpdate(RestHighLevelClient client, String index, String type, List<Map<String, Object>> listMap) {

        if (CollectionUtils.isEmpty(listMap)) {
            return new ArrayList<>();
        }

        BulkRequest req = new BulkRequest();
        req.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        List<BulkRequest> listBulkRequest = new ArrayList<>();
        int count = 0;
        Object id = null;
        // 遍历数据
        for (Map<String, Object> map : listMap) {
            id = map.get("_id");
            // The request is built with the id before "_id" is removed, and the removal changes
            // the caller's map.
            UpdateRequest updateRequest = new UpdateRequest(index, type, String.valueOf(id));
            map.remove("_id", id);
            updateRequest.doc(map);
            // With docAsUpsert and scriptedUpsert both false this is a partial update only: a
            // document that does not exist is reported as a failed item and is not created.
            updateRequest.docAsUpsert(false);
            updateRequest.scriptedUpsert(false);
            updateRequest.retryOnConflict(Integer.parseInt(System.getProperty(RETRY_ON_CONFLICT_KEY, "5")));
            // Uses the same retry property and default of 5 as batchSave.
            req.add(updateRequest);

            long size = req.estimatedSizeInBytes();
            count++;
            // Chunking follows the same rule as batchSave: a chunk closes after the item that
            // brings its estimated size to 10,000,000 bytes or more.
            if (size >= MAX_BULK_SIZE) {
                listBulkRequest.add(req);
                count = 0;
                req = new BulkRequest();
                req.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            }
        }

        // Adds the open chunk only when it holds at least one item.
        if (count > 0) {
            listBulkRequest.add(req);
        }

        List<BulkItemResponse> failureRes = new ArrayList<>();
        BulkResponse res = null;
        for (BulkRequest bulkRequest : listBulkRequest) {
            try {
                // 执行批量操作
                res = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                logger.info("ES batch update data success! index name: {}, last line of batch data id: {}, batch size: {}", index,
                        String.valueOf(id), String.valueOf(listMap.size()));
            } catch (IOException e) {
                logger.error("ES batch update data failure! index name: {}, last line of batch data id: {}, batch size: {}", index,
                        String.valueOf(id), String.valueOf(listMap.size()));
                throw new KDException(e, BizEsErrorCode.esException);
            }

            // Collects failed items from every chunk, with the same semantics as batchSave.
            if (res.hasFailures()) {
                for (BulkItemResponse resp : res.getItems()) {
                    if (resp.isFailed()) {
                        failureRes.add(resp);
                    }
                }
            }
        }
        return failureRes;
    }


    /**
     * 按查询逻辑批量更新数据
     *
     * @param client   ES客户端
     * @param index    索引名
     * @param type     类型
     * @param filterQb 过滤条件
     * @return 更新数量
     */
    public static long updateByQuery(RestHighLevelClient client, String index, String type, QueryBuilder filterQb, Map<String,Object> updateData) {

        UpdateByQueryRequest req = new UpdateByQueryRequest(index);
        // 类型条件与过滤条件均用must组合
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        // 设置type
        queryBuilder.must(QueryBuilders.typeQuery(type));
        // The filter is ANDed with the type query so only documents of the given mapping type are
        // changed.
        queryBuilder.must(filterQb);
        req.setQuery(queryBuilder);

        // upFlag counts entries so a semicolon goes between statements but not after the last one.
        int upFlag = 0;
        int upSize = updateData.size();
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, Object> entry : updateData.entrySet()) {
            upFlag++;
            String key = entry.getKey();
            // Each key becomes one assignment reading its value from params. For {price: 3, qty:
            // 1}, in map iteration order, the script is "ctx._source.price =
            // params.price;ctx._source.qty = params.qty".
            sb.append("ctx._source.").append(key).append(" = params.").append(key);
            if (upFlag < upSize) {
                sb.append(';');
            }
        }

        // updateData is passed as the script params, so values are never written into the script
        // text; refresh makes the changes visible to searches on return.
        req.setScript(new Script(ScriptType.INLINE, "painless",sb.toString(),updateData)).setRefresh(true).indices(index);

        BulkByScrollResponse res;
        try {
            res = client.updateByQuery(req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException);
        }

        // Returns only the count of documents updated by the script, not of those that matched.
        return res.getUpdated();
    }


    /**
     * 根据查询逻辑批量删除数据
     *
     * @param client   ES客户端
     * @param index    索引名
     * @param type     类型
     * @param filterQb 请求参数
     */
    public static long deleteByQuery(RestHighLevelClient client, String index, String type, QueryBuilder filterQb) {

        DeleteByQueryRequest req = new DeleteByQueryRequest(index);
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        queryBuilder.must(QueryBuilders.typeQuery(type));
        queryBuilder.must(filterQb);
        // The filter is ANDed with the type query, and refresh makes the deletions visible to
        // searches on return.
        req.setQuery(queryBuilder).setRefresh(true).indices(index);
        BulkByScrollResponse res = null;
        try {
            res = client.deleteByQuery(req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException);
        }
        // Returns the number of documents actually deleted.
        return res.getDeleted();
    }


    /**
     * 根据Id批量删除数据
     *
     * @param client   ES客户端
     * @param index    索引名
     * @param type     类型
     * @param docIdList 请求参数
     */
    public static void bulkDelete(RestHighLevelClient client, String index, String type, List<String> docIdList) {
        // No refresh policy is set, so the deletions may not be visible to searches until the
        // index next refreshes.
        BulkRequest bulkRequest = new BulkRequest();
        for (String docId : docIdList) {
            DeleteRequest deleteRequest = new DeleteRequest(index, type, docId);
            bulkRequest.add(deleteRequest);
        }
        try {
            BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
            // Item failures throw KDBizException inside the try; the catch below takes any
            // Exception, so callers receive it wrapped in KDException.
            if (bulkResponse.hasFailures()) {
                logger.warn("bulk fail,message:" + bulkResponse.buildFailureMessage());
                throw new KDBizException(bulkResponse.buildFailureMessage());
            }
        } catch (Exception e) {
            throw new KDException(e, BizEsErrorCode.esException);
        }
    }


    /**
     * 刷新索引
     *
     * @param index 索引名
     */
    public static void refreshIndex(RestHighLevelClient client, String index) {
        // 创建索引刷新请求对象
        RefreshRequest req = new RefreshRequest(index);
        RefreshResponse refreshResponse;
        try {
            refreshResponse = client.indices().refresh(req, RequestOptions.DEFAULT);
            // A refresh can succeed on some shards and fail on others; any failed shard is treated
            // as an error.
            if (refreshResponse.getFailedShards() > 0) {
                StringBuilder msg = new StringBuilder("refresh failed:").append(refreshResponse);
                throw new KDException(BizEsErrorCode.esException, msg);
            }
        } catch (IOException e) {
            // Only IOException is caught here, so the KDException for failed shards above reaches
            // the caller unwrapped.
            throw new KDException(BizEsErrorCode.esException, e);
        }
    }


    /**
     * 新查询。
     * 重新实现的一个查询方法。
     *
     * @param client       ES客户端
     * @param index        索引名称
     * @param type         索引类型
     * @param selectFields 选择字段
     * @param filterQb     filterQb
     * @param sortFields   排序字段
     * @param start        开始位置
     * @param size         大小
     * @return EsResultVo
     */
    @SuppressWarnings("Duplicates")
    public static EsResultVo query(RestHighLevelClient client, String index, String type, String[] selectFields, QueryBuilder filterQb,
                                   EsSortField[] sortFields,List<AggregationBuilder> aggregationBuilders, int start, int size, Object[] objSortValues) {

        // Each hit contributes its _source map; the sort values of the last hit are returned for
        // search_after paging.
        SearchHit[] hits = querySearchHits(client, index, type, selectFields, filterQb, sortFields, aggregationBuilders, start, size, objSortValues);
        List<Map<String, Object>> result = new ArrayList<>(16);
        for (SearchHit hit : hits) {
            result.add(hit.getSourceAsMap());
        }
        Object[] objSortValuesResult = null;
        if (hits.length > 0) {
            // These values come from the last hit under sortFields. Passing them back as
            // objSortValues fetches the next page, with start 0 because Elasticsearch rejects a
            // non-zero from with search_after.
            objSortValuesResult = hits[hits.length - 1].getSortValues();
        }

        EsResultVo esResultVo = new EsResultVo();
        esResultVo.setResultData(result);
        esResultVo.setObjSortValues(objSortValuesResult);
        return esResultVo;
    }

    private static SearchHit[] querySearchHits(RestHighLevelClient client, String index, String type, String[] selectFields,
                                               QueryBuilder filterQb, EsSortField[] sortFields,
                                               List<AggregationBuilder> aggregationBuilders, int start, int size, Object[] objSortValues) {
        SearchResponse searchResponse = search(client, index, type, selectFields, filterQb, sortFields, aggregationBuilders, start, size, objSortValues);
        return searchResponse.getHits().getHits();
    }

    /**
     * Shared search path: a null filter becomes match_all, a blank type adds no type restriction,
     * and selectFields limits the returned _source (null includes keep all fields).
     */
    public static SearchResponse search(RestHighLevelClient client, String index, String type,
                                               String[] selectFields, QueryBuilder filterQb, EsSortField[] sortFields,
                                               List<AggregationBuilder> aggregationBuilders, int start, int size, Object[] objSortValues) {
        // 判空
        QueryBuilder queryBuilder = null == filterQb ? QueryBuilders.matchAllQuery() : filterQb;
        // 新建一个请求对象
        SearchRequest req = new SearchRequest(index);
        if (StringUtils.isNotEmpty(type)) {
            req.types(type);
        }
        // 构造查询请求体
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        // from/size paging is applied together with the source filter; with no exclude list, only
        // the included fields are returned.
        sourceBuilder.query(queryBuilder)
                .from(start).size(size).fetchSource(selectFields, null);

        // search_after needs a sort on the request, so objSortValues only works when sortFields is
        // non-empty, with one value for each sort field.
        if (objSortValues != null) {
            sourceBuilder.searchAfter(objSortValues);
        }
        // 排序
        sort(sortFields, sourceBuilder);
        // 聚合
        aggs(aggregationBuilders, sourceBuilder);

        // 将请求体请求设置到search中
        logger.info("kd.scm.common.es.storage.highlevel.EsAccess.search.dsl:"+sourceBuilder);
        // The DSL is logged at info level before sending, so every call writes its full query to
        // the log.
        req.source(sourceBuilder);
        SearchResponse searchResponse = null;
        try {
            // 执行查询
            searchResponse = client.search(
                    req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(BizEsErrorCode.esException, e);
        }
        return searchResponse;
    }

    /**
     * Adds sorts in array order, so earlier fields take priority; null or empty arrays add nothing
     * and null entries are skipped.
     */
    private static void sort(EsSortField[] sortFields, SearchSourceBuilder builder) {
        if(sortFields == null || sortFields.length == 0){
            return;
        }
        for(EsSortField info : sortFields){
            if (null == info) {
                continue;
            }
            // Missing values go first when ascending and last when descending, which in both cases
            // puts documents without the field at the low end of the order.
            if (info.isAsc()) {
                if (!StringUtils.isBlank(info.getPath())) {
                    // A non-blank path marks a field inside a nested object, so the sort is taken
                    // over that nested path instead of the root document.
                    NestedSortBuilder nestedSort = new NestedSortBuilder(info.getPath());
                    SortBuilder<?> sortBuilderOrder = SortBuilders.fieldSort(info.getName()).order(SortOrder.ASC)
                            .setNestedSort(nestedSort)
                            .missing("_first");
                    builder.sort(sortBuilderOrder);
                } else {
                    SortBuilder<?> sortBuilderOrder = SortBuilders.fieldSort(info.getName()).order(SortOrder.ASC)
                            .missing("_first");
                    builder.sort(sortBuilderOrder);
                }
            } else {
                // Descending branch: the same nested-path rule applies, with missing values placed
                // last.
                if (!StringUtils.isBlank(info.getPath())) {
                    NestedSortBuilder nestedSort = new NestedSortBuilder(info.getPath());
                    SortBuilder<?> sortBuilderOrder = SortBuilders.fieldSort(info.getName()).order(SortOrder.DESC)
                            .setNestedSort(nestedSort)
                            .missing("_last");
                    builder.sort(sortBuilderOrder);
                } else {
                    SortBuilder<?> sortBuilderOrder = SortBuilders.fieldSort(info.getName()).order(SortOrder.DESC)
                            .missing("_last");
                    builder.sort(sortBuilderOrder);
                }
            }
        }
    }

    /**
     * The list must not be null; an empty list adds no aggregations.
     */
    private static void aggs(List<AggregationBuilder> aggregationBuilders, SearchSourceBuilder sourceBuilder) {
        for (AggregationBuilder aggregationBuilder : aggregationBuilders) {
            sourceBuilder.aggregation(aggregationBuilder);
        }
    }

    /**
     * 高亮查询
     * @param client ES客户端
     * @param index 索引名
     * @param type 索引类型
     * @param selectFields 选择字段
     * @param filterQB filterQB
     * @param sortFields 排序字段
     * @param score 未使用
     * @param preTag 前拼接
     * @param postTag 后拼接
     * @param start 起始位置
     * @param size 大小
     * @return List
     */
    @SuppressWarnings("Duplicates")
    public static List<Map<String, Object>> queryHighLight(RestHighLevelClient client, String index,String type, String[] selectFields, QueryBuilder filterQB,
                                                           EsSortField[] sortFields, boolean score, String preTag, String postTag, int start, int size) {
        QueryBuilder queryBuilder;
        // constant_score gives every hit the same score, so order comes only from sortFields.
        queryBuilder = QueryBuilders.constantScoreQuery(filterQB);

        // 新建一个请求对象
        SearchRequest req = new SearchRequest(index);
        if (StringUtils.isNotEmpty(type)) {
            req.types(type);
        }

        // 构造查询请求体
        SearchSourceBuilder ssb = new SearchSourceBuilder();
        // selectFields must not be null here, because highLightMatch turns it into the list of
        // fields to highlight.
        ssb.query(queryBuilder)
                .from(start).size(size).fetchSource(selectFields, null);

        // 排序
        sort(sortFields, ssb);

        // 设置查询关键词高亮显示
        List<String> highLightFields = highLightMatch(selectFields, preTag, postTag, ssb);
        req.source(ssb);

        // 高亮查询
        SearchResponse searchResponse = null;
        try {
            searchResponse = client.search(req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(BizEsErrorCode.esException, e);
        }
        // Highlight fragments replace the matching source values before the results are returned.
        return queryResult(type, highLightFields, searchResponse);
    }

    /**
     * Builds one map per hit from its _source, with highlighted fields overwritten.
     */
    private static List<Map<String, Object>> queryResult(String type, List<String> highLightFields, SearchResponse searchResponse) {
        SearchHit[] hits = searchResponse.getHits().getHits();
        List<Map<String, Object>> result = new ArrayList<>(16);
        for (SearchHit hit : hits) {
            Map<String, Object> source = hit.getSourceAsMap();
            //获取高亮字段
            HighlightField nameField;
            Map<String, HighlightField> highlightFields = hit.getHighlightFields();
            // Only fields that Elasticsearch returned a highlight for are replaced; the others
            // keep their original source value.
            for (String field : highLightFields) {
                nameField = highlightFields.get(field);
                if (nameField != null) {
                    Text[] fragments = nameField.fragments();
                    StringBuilder nameTmp = new StringBuilder();
                    for (Text text : fragments) {
                        nameTmp.append(text);
                    }
                    // Fragments are joined with no separator. For fragments "<em>ab</em>c" and
                    // "x<em>ab</em>", the value becomes "<em>ab</em>cx<em>ab</em>", stored as a
                    // StringBuilder rather than a String.
                    source.put(field, nameTmp);
                }
            }
            result.add(source);
        }
        return result;
    }

    private static List<String> highLightMatch(String[] selectFields, String preTag, String postTag, SearchSourceBuilder ssb) {
        // Every selected field is highlighted with the same preTag and postTag, and the same list
        // is returned so queryResult knows which fields to read back.
        List<String> highLightFields = new ArrayList<>(Arrays.asList(selectFields));
        HighlightBuilder hb = new HighlightBuilder();
        hb.preTags(preTag).postTags(postTag);
        for (String field : highLightFields) {
            hb.field(field);
        }
        ssb.highlighter(hb);
        return highLightFields;
    }

    /**
     * 返回匹配到的结果总数
     *
     * @param client   ES客户端
     * @param index    索引名称
     * @param type     索引类型
     * @param filterQb filterQb
     * @return long 总数
     */
    @SuppressWarnings("Duplicates")
    public static long getCount(RestHighLevelClient client, String index, String type, QueryBuilder filterQb) {

        // A filter is wrapped in constant_score because scoring adds nothing to a count; a null
        // filter counts every document of the type.
        QueryBuilder queryBuilder = null == filterQb ? QueryBuilders.matchAllQuery() : QueryBuilders.constantScoreQuery(filterQb);
        // 新建一个请求对象
        SearchRequest req = new SearchRequest(index);
        if (StringUtils.isNotEmpty(type)) {
            req.types(type);
        }
        // 构造查询请求体
        SearchSourceBuilder builder = new SearchSourceBuilder();
        // size 0 returns no hits, only the total, which keeps the reply small.
        builder.query(queryBuilder).size(0);
        // 将请求体请求设置到search中
        req.source(builder);
        SearchResponse searchResponse = null;
        try {
            searchResponse = client.search(
                    req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException);
        }
        // The total of matching documents across the index, not limited by paging.
        return searchResponse.getHits().getTotalHits();
    }

    /**
     * Returns true when the deletion is acknowledged, false when it is not acknowledged or the
     * index does not exist; other failures throw KDException.
     */
    public static boolean deleteIndex(RestHighLevelClient client, String indexName) {
        DeleteIndexRequest request = new DeleteIndexRequest(indexName);
        // Waits up to five minutes for acknowledgement and up to one minute for the master node.
        request.timeout(TimeValue.timeValueMinutes(5));
        request.masterNodeTimeout(TimeValue.timeValueMinutes(1));
        // strictExpandOpen reports a missing index as NOT_FOUND, which is returned as false below.
        request.indicesOptions(IndicesOptions.strictExpandOpen());
        try {
            AcknowledgedResponse deleteIndexResponse = client.indices().delete(request, RequestOptions.DEFAULT);
            return deleteIndexResponse.isAcknowledged();
        } catch (ElasticsearchException exception) {
            // A missing index is logged and reported as false, so callers can delete without first
            // checking that the index exists.
            if (exception.status() == RestStatus.NOT_FOUND) {
                logger.warn("HighLevelAccess not found deleteIndex: " + indexName);
                return false;
            }
            // Any other Elasticsearch error is wrapped with ioError and the "deleteIndex error"
            // argument.
            throw new KDException(exception, ioError, "deleteIndex error");
        } catch (IOException exception) {
            throw new KDException(exception, ioError, "deleteIndex error");
        }
    }

    /**
     * Returns the suggested texts in response order; an empty list means no suggestion matched.
     */
    public static List<String> suggest(RestHighLevelClient client, String index, String type, CompletionSuggestionBuilder completionSuggestionBuilder) {
        List<String> res = new ArrayList<>();
        // The suggestion is registered under its field name plus "suggest" (field "title" gives
        // "titlesuggest"); the same name is used below to read it back.
        SuggestBuilder suggestBuilder = new SuggestBuilder()
                .addSuggestion(completionSuggestionBuilder.field() + "suggest", completionSuggestionBuilder);

        // 构造查询请求体
        SearchSourceBuilder builder = new SearchSourceBuilder();
        builder.suggest(suggestBuilder);

        SearchRequest req = new SearchRequest(index);
        if (StringUtils.isNotEmpty(type)) {
            req.types(type);
        }
        logger.info("kd.scm.common.es.storage.highlevel.EsAccess.suggest.dsl:"+builder);
        req.source(builder);
        try {
            SearchResponse suggestResponse = client.search(req, RequestOptions.DEFAULT);
            Suggest suggest = suggestResponse.getSuggest();
            // The lookup must use exactly the name registered above, or no suggestion is found.
            Suggest.Suggestion<?> suggestSuggestion = suggest.getSuggestion(completionSuggestionBuilder.field() + "suggest");
            List<?> entries = suggestSuggestion.getEntries();
            // Only the first entry is read, so options from any later entries are ignored.
            if (entries.size() > 0) {
                Object suggestObject = entries.get(0);
                // The instanceof check guards the cast, since getEntries is typed with a wildcard.
                if (suggestObject instanceof CompletionSuggestion.Entry) {

                    CompletionSuggestion.Entry entry = (CompletionSuggestion.Entry) suggestObject;
                    List<CompletionSuggestion.Entry.Option> options = entry.getOptions();
                    if (options.size() > 0) {
                        for (CompletionSuggestion.Entry.Option option : options) {
                            res.add(option.getText().toString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException);
        }

        return res;
    }

}
