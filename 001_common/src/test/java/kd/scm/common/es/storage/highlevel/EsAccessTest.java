/*
 * Exercises EsAccess against a single search node started inside the test JVM on free loopback
 * ports. start builds the node and a shared goods index of five documents that the query,
 * aggregation and suggest tests only read; the other tests create and drop their own indexes.
 * Helpers build the mapping, documents and nested entries and pull out code lists for comparison.
 * stop closes the client before the node and then removes the node's files.
 */
package kd.scm.common.es.storage.highlevel;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSortField;
import org.apache.http.HttpHost;
import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.sum.Sum;
import org.elasticsearch.search.suggest.completion.CompletionSuggestionBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** EsAccess against a real Elasticsearch 6.8.1 node in this JVM, on 127.0.0.1 and free ports, removed after. */
public class EsAccessTest {
    /**
     * Every index uses this single mapping type.
     */
    private static final String TYPE = "doc";
    /**
     * Shared empty aggregation list for queries that need none.
     */
    private static final List<AggregationBuilder> NO_AGGS = Collections.emptyList();
    private static final ElasticsearchClusterRunner runner = new ElasticsearchClusterRunner();
    private static RestHighLevelClient client;

    @BeforeClass
    public static void start() throws Exception {
        // The HTTP and transport ports are picked separately through freePort.
        int http = freePort();
        int transport = freePort();
        // Together with base ports one below, the max ports leave a range of exactly one port each
        // for the single node.
        runner.setMaxHttpPort(http);
        runner.setMaxTransportPort(transport);
        // Binding to loopback with single-node discovery avoids forming a cluster, and turning off
        // the disk thresholds keeps shards allocatable however full the temp disk is.
        runner.onBuild((n, s) -> s.put("network.host", "127.0.0.1").put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false));
        // Only the listed modules load: Netty4 for HTTP and transport, Painless as the script
        // language, and reindex, which provides the update-by-query and delete-by-query endpoints
        // the documents test calls.
        runner.build(ElasticsearchClusterRunner.newConfigs().numOfNode(1)
                .basePath(Files.createTempDirectory("es-node").toString())
                .clusterName("test-" + http).baseHttpPort(http - 1).baseTransportPort(transport - 1)
                .moduleTypes("org.elasticsearch.transport.Netty4Plugin,org.elasticsearch.painless.PainlessPlugin,"
                        + "org.elasticsearch.index.reindex.ReindexPlugin"));
        // Waits until the cluster can serve requests before the client is created.
        runner.ensureYellow();
        client = new RestHighLevelClient(RestClient.builder(new HttpHost("127.0.0.1", http)));

        // goods for the searches. B2 has no price; smallest entries.qty: A1 2, A2 7, B1 1, B2 9, C1 3
        index("goods");
        // The assertion expects batchSave to report nothing back for these five documents, which
        // every read-only test below depends on.
        assertTrue(EsAccess.batchSave(client, "goods", TYPE, new ArrayList<>(Arrays.asList(
                row(1, "code", "A1", "name", "red apple", "price", 3.0, "entries", qty(5, 2), "suggest", "apple pie"),
                row(2, "code", "A2", "name", "green apple", "price", 1.0, "entries", qty(7), "suggest", "apple juice"),
                row(3, "code", "B1", "name", "banana", "price", 2.0, "entries", qty(1), "suggest", "banana"),
                row(4, "code", "B2", "name", "cherry", "entries", qty(9), "suggest", "cherry"),
                row(5, "code", "C1", "name", "apple tart", "price", 3.0, "entries", qty(3))))).isEmpty());
    }

    @AfterClass
    public static void stop() throws Exception {
        // client is still null if start failed before creating it.
        if (client != null) {
            client.close();
        }
        // The node is closed before clean deletes its files.
        runner.close();
        runner.clean();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port; the socket closes on return so the node can bind
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** One shard; code keyword, name text, price double, nested entries.qty, completion suggest. */
    private static void index(String index) throws Exception {
        // One shard keeps all five documents and their term statistics together; zero replicas,
        // since there is no second node to hold them.
        Map<String, Object> settings = new HashMap<>();
        settings.put("number_of_shards", 1);
        settings.put("number_of_replicas", 0);
        EsAccess.createIndex(client, index, settings);
        // nested lets sorts treat each entries element separately, and completion backs the
        // suggest calls.
        EsAccess.createIndexMapping(client, index, TYPE, XContentFactory.jsonBuilder().startObject().startObject("properties")
                .startObject("code").field("type", "keyword").endObject()
                .startObject("name").field("type", "text").endObject()
                .startObject("price").field("type", "double").endObject()
                .startObject("entries").field("type", "nested").startObject("properties")
                .startObject("qty").field("type", "integer").endObject().endObject().endObject()
                .startObject("suggest").field("type", "completion").endObject()
                .endObject().endObject());
    }

    /**
     * _id carries the document id that EsAccess uses; a null id leaves it out, as for the
     * update-by-query fields.
     */
    private static Map<String, Object> row(Object id, Object... kv) {
        Map<String, Object> m = new HashMap<>();
        if (id != null) {
            m.put("_id", id);
        }
        // kv alternates key and value, so it needs an even length and String keys.
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * qty(5, 2) gives [{qty:5}, {qty:2}], the nested entries of A1.
     */
    private static List<Map<String, Object>> qty(int... qtys) {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (int q : qtys) {
            entries.add(Collections.singletonMap("qty", q));
        }
        return entries;
    }

    private static List<Object> codes(List<Map<String, Object>> docs) {
        List<Object> codes = new ArrayList<>();
        for (Map<String, Object> doc : docs) {
            codes.add(doc.get("code"));
        }
        return codes;
    }

    /**
     * Reads up to 100 documents sorted by code ascending, so A1, A2 and B1 sit at positions 0, 1
     * and 2.
     */
    private static List<Map<String, Object>> all(String index) {
        return EsAccess.query(client, index, TYPE, null, null, new EsSortField[]{new EsSortField("code", true, null)},
                NO_AGGS, 0, 100, null).getResultData();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void indexAdministration() throws Exception {
        String idx = "admin";
        // The admin index must not exist yet; this test creates and removes it itself.
        assertFalse(EsAccess.isIndexExist(client, idx));
        index(idx);
        assertTrue(EsAccess.isIndexExist(client, idx));

        // The mapping reads back the nested and completion types set by index().
        MappingMetaData mapping = EsAccess.getIndexMapping(client, idx).get(idx);
        Map<String, Object> props = (Map<String, Object>) mapping.sourceAsMap().get("properties");
        assertEquals("nested", ((Map<String, Object>) props.get("entries")).get("type"));
        assertEquals("completion", ((Map<String, Object>) props.get("suggest")).get("type"));

        // the shard count cannot change on an open index: updateIndexSettings drops it
        Map<String, Object> update = new HashMap<>();
        update.put("number_of_shards", "2");
        update.put("refresh_interval", "2s");
        EsAccess.updateIndexSettings(client, new String[]{idx}, update);
        // Settings come back keyed by index name, with values as strings.
        JSONObject index = ((JSONObject) EsAccess.getIndexSettings(client, new String[]{idx}).get(idx))
                .getJSONObject("settings").getJSONObject("index");
        assertEquals("2s", index.getString("refresh_interval"));
        assertEquals("1", index.getString("number_of_shards"));
        EsAccess.refreshIndex(client, idx);

        // deleteIndex returns true when it removed the index and false for a missing one, without
        // throwing.
        assertTrue(EsAccess.deleteIndex(client, idx));
        assertFalse(EsAccess.isIndexExist(client, idx));
        assertFalse(EsAccess.deleteIndex(client, idx));
    }

    @Test
    public void documents() throws Exception {
        String idx = "docs";
        index(idx);
        // Ids are given as Long, String and Integer to show each form is accepted.
        List<Map<String, Object>> rows = new ArrayList<>(Arrays.asList(
                row(1L, "code", "A1", "name", "red apple", "price", 3.5),
                row("2", "code", "A2", "name", "green apple", "price", 2.0),
                row(3, "code", "B1", "name", "banana", "price", 1.0)));
        assertTrue(EsAccess.batchSave(client, idx, TYPE, rows).isEmpty());
        // saved again under the same id: the new fields are merged into the stored document
        assertTrue(EsAccess.batchSave(client, idx, TYPE, Collections.singletonList(row(1L, "price", 4.0))).isEmpty());
        // Sorted by code, position 0 is A1: its name is still there and its price is now 4.0.
        List<Map<String, Object>> docs = all(idx);
        assertEquals(3, docs.size());
        assertEquals("red apple", docs.get(0).get("name"));
        assertEquals(4.0, docs.get(0).get("price"));

        // The returned list holds only the failed items; id 9 does not exist, so only its update
        // fails while A2 gets 2.5.
        List<BulkItemResponse> failed = EsAccess.batchUpdate(client, idx, TYPE, Arrays.asList(
                row("2", "price", 2.5), row("9", "price", 1.0)));
        assertEquals(1, failed.size());
        assertEquals("9", failed.get(0).getId());
        docs = all(idx);
        assertEquals(3, docs.size());
        assertEquals(2.5, docs.get(1).get("price"));

        // Prefix A matches A1 and A2; the count of updated documents comes back, and both get name
        // apple and price 5.0.
        assertEquals(2, EsAccess.updateByQuery(client, idx, TYPE, QueryBuilders.prefixQuery("code", "A"),
                row(null, "name", "apple", "price", 5.0)));
        docs = all(idx);
        assertEquals(Arrays.asList("apple", "apple", "banana"),
                Arrays.asList(docs.get(0).get("name"), docs.get(1).get("name"), docs.get(2).get("name")));
        assertEquals(5.0, docs.get(1).get("price"));

        // The returned count is the number of deleted documents; only B1 matches.
        assertEquals(1, EsAccess.deleteByQuery(client, idx, TYPE, QueryBuilders.termQuery("code", "B1")));
        assertEquals(2, all(idx).size());

        EsAccess.bulkDelete(client, idx, TYPE, Arrays.asList("1", "2"));
        // The explicit refresh makes the deletions visible to getCount.
        EsAccess.refreshIndex(client, idx);
        assertEquals(0, EsAccess.getCount(client, idx, TYPE, null));
        // An empty id list makes bulkDelete throw a KDException that is not a KDBizException.
        assertKD(() -> EsAccess.bulkDelete(client, idx, TYPE, Collections.emptyList()), false);
    }

    @Test
    public void queryWithSortPagingAndSearchAfter() {
        // Price descending, with ties broken by code ascending so every document has a distinct
        // position for search_after.
        EsSortField[] sort = {new EsSortField("price", false, ""), new EsSortField("code", true, null)};
        List<List<Object>> pages = new ArrayList<>();
        Object[] after = null;
        // Each pass asks for two hits after the previous page's last sort values; the first pass
        // starts from null.
        for (int i = 0; i < 3; i++) {
            EsResultVo page = EsAccess.query(client, "goods", TYPE, null, null, sort, NO_AGGS, 0, 2, after);
            pages.add(codes(page.getResultData()));
            // After the first page these are the values of C1, price 3.0 and code C1.
            after = page.getObjSortValues();
        }
        // goods without price sort last when descending
        assertEquals(Arrays.asList(Arrays.asList("A1", "C1"), Arrays.asList("B1", "A2"), Arrays.asList("B2")), pages);

        // ... and first when ascending; only the selected fields come back
        EsResultVo vo = EsAccess.query(client, "goods", TYPE, new String[]{"code"},
                QueryBuilders.termsQuery("code", "A1", "A2", "B2"), new EsSortField[]{new EsSortField("price", true, null)},
                NO_AGGS, 0, 10, null);
        // B2 without price, then A2 at 1.0 and A1 at 3.0; C1 is left out by the terms query.
        assertEquals(Arrays.asList("B2", "A2", "A1"), codes(vo.getResultData()));
        // The field list limits each returned document to code.
        assertEquals(Collections.singleton("code"), vo.getResultData().get(0).keySet());

        // nested sort, ascending on the smallest entries.qty of each goods, from the second on
        vo = EsAccess.query(client, "goods", TYPE, null, null, new EsSortField[]{null, new EsSortField("entries.qty", true, "entries")},
                NO_AGGS, 1, 3, null);
        // Smallest qty per goods is B1 1, A1 2, C1 3, A2 7, B2 9; starting from 1 with size 3
        // skips B1. The array starts with a null entry, and the order still follows entries.qty
        // alone.
        assertEquals(Arrays.asList("A1", "C1", "A2"), codes(vo.getResultData()));
    }

    @Test
    public void aggregationCountHighlightAndSuggest() {
        // From 0 with size 0 returns no hits but still sums price over the matches: A1 3.0 + A2
        // 1.0 = 4.0.
        SearchResponse res = EsAccess.search(client, "goods", TYPE, null, QueryBuilders.prefixQuery("code", "A"), null,
                Collections.singletonList(AggregationBuilders.sum("total").field("price")), 0, 0, null);
        assertEquals(4.0, ((Sum) res.getAggregations().get("total")).getValue(), 0.0);

        // A null query counts all five goods; price of at least 2.0 matches A1, B1 and C1, as B2
        // has no price.
        assertEquals(5, EsAccess.getCount(client, "goods", TYPE, null));
        assertEquals(3, EsAccess.getCount(client, "goods", TYPE, QueryBuilders.rangeQuery("price").gte(2.0)));

        // A match on the analyzed name finds red apple, green apple and apple tart, ordered by
        // code descending as C1, A2, A1.
        List<Map<String, Object>> hl = EsAccess.queryHighLight(client, "goods", TYPE, new String[]{"code", "name"},
                QueryBuilders.matchQuery("name", "apple"), new EsSortField[]{new EsSortField("code", false, null)},
                false, "<b>", "</b>", 0, 10);
        assertEquals(Arrays.asList("C1", "A2", "A1"), codes(hl));
        // The highlighted fragment replaces the name value, with the given tags around the matched
        // word.
        assertEquals("<b>apple</b> tart", hl.get(0).get("name").toString());
        assertEquals("red <b>apple</b>", hl.get(2).get("name").toString());

        // The prefix app reaches the suggest inputs of A1 and A2 only; the list is sorted because
        // its order is not asserted.
        List<String> suggested = EsAccess.suggest(client, "goods", TYPE, new CompletionSuggestionBuilder("suggest").prefix("app"));
        Collections.sort(suggested);
        assertEquals(Arrays.asList("apple juice", "apple pie"), suggested);
        assertTrue(EsAccess.suggest(client, "goods", TYPE, new CompletionSuggestionBuilder("suggest").prefix("x")).isEmpty());
    }

    /** With no server behind the client every call ends in the project's exception, not an IOException. */
    @Test
    public void unreachableServerGivesKDException() throws Exception {
        // A fresh free port with nothing listening acts as a dead server; try-with-resources
        // closes the client.
        try (RestHighLevelClient dead = new RestHighLevelClient(RestClient.builder(new HttpHost("127.0.0.1", freePort())))) {
            assertKD(() -> EsAccess.isIndexExist(dead, "goods"), false);
            assertKD(() -> EsAccess.getCount(dead, "goods", TYPE, null), false);
            assertKD(() -> EsAccess.refreshIndex(dead, "goods"), false);
            assertKD(() -> EsAccess.deleteIndex(dead, "goods"), false);
            // Only getIndexSettings reports the failure as a KDBizException; the other four throw
            // a plain KDException.
            assertKD(() -> EsAccess.getIndexSettings(dead, new String[]{"goods"}), true);
        }
    }

    /**
     * Passes only when the call throws a KDException whose kind matches biz; the AssertionError
     * from fail is not a KDException, so it escapes the catch.
     */
    private static void assertKD(Runnable call, boolean biz) {
        try {
            call.run();
            fail("no exception");
        } catch (KDException e) {
            assertEquals(biz, e instanceof KDBizException);
        }
    }
}
