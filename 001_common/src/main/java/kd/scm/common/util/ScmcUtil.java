/*
 * Turns collaboration documents into downstream supply-chain and finance bills through BOTP push,
 * and writes the resulting ids and quantities back onto the source documents. toImPurInBill picks
 * between two modes. In row-split mode all rows go out in one push, each entry carrying a JSON
 * list of parameter maps. Otherwise it pushes in rounds, and each round can take a given poentryid
 * only once. Both modes end in doPushStockBill, which pushes, saves and reports through a map with
 * the keys "succed", "message", "data" and "targetData". toPmPurOrder and toApFinapbill push, save
 * and then record the new bill ids or bill numbers on the collaboration entries. writeBackData
 * follows stock bill entries upstream to add received or stocked quantities back onto pur_order.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.check.CheckWriteDataEntity;

import org.apache.commons.lang.StringUtils;

/**
 * Every member is static and the only mutable shared state is the logger, so each flow carries its
 * data through arguments and returned maps.
 */
public class ScmcUtil {

    private static Log log = LogFactory.getLog(ScmcUtil.class);

    /**
     * 采购订单
     */
    private static final String PM_PURORDER = "pm_purorderbill";
    /**
     * 采购入库单
     */
    private static final String IM_PURINBILL = "im_purinbill";
    /**
     * 采购收货单
     */
    private static final String IM_PURRECEIVEBILL = "im_purreceivebill";

    /**
     * 采购验收单
     */
    private static final String PM_PURACCEPTBILL  = "pm_puracceptbill";
    /**
     * 应付单
     */
    private static final String AP_FINAPBILL = "ap_finapbill";

    /**
     * 采购订单分录标识
     */
    private static final String PM_PURORDER_ENTRY = "billentry";

    /**
     * 采购入库单分录标识
     */
    private static final String IM_PURINBILL_ENTRY = "billentry";

    /**
     * 协同单据物料分录标识
     */
    private static final String ENTRYENTITY = "materialentry";

    /**
     * 采购订单ID字段
     */
    private static final String POBILLID = "pobillid";

    /**
     * Key under which updateScmcStatus passes the single-element id list to the order status
     * service.
     */
    private static final String IDS = "ids";

    /**
     * Used both as a field name on collaboration orders and as a parameter key for the status
     * service, so both sides must keep the same spelling.
     */
    private static final String CFMSTATUS = "cfmstatus";

    private static final String LOGSTATUS = "logstatus";

    /**
     * 查询源单目标单之间的转换规则集合
     *
     * @param srcEntity    源单标识
     * @param targetEntity 目标单标识
     * @return 转换新规则集合
     */
    public static List<ConvertRuleElement> getRuleList(String srcEntity, String targetEntity) {
        // Thin delegate that loads every conversion rule between the two entity numbers.
        return ConvertMetaServiceHelper.loadRules(srcEntity, targetEntity);
    }

    /**
     * 检查添加验证收货版本是否存在
     */
    public static Boolean checkReceiptVersion() {
        // Starts at FALSE so that a failing remote call is treated the same as a version without
        // the receipt check.
        Boolean checkVersionUpdate = Boolean.FALSE;
        try {
            // The exception is only recorded through the trace helper and is not rethrown, so
            // callers never see a failure from this probe.
            checkVersionUpdate = (Boolean) DispatchServiceHelper.invokeBizService("scmc", "im", "PoToReceiveBotpService", "checkVerUpdate", new Object[0]);
        } catch (Throwable throwable) {
            SRMStoreExceptionTraceHelper.saveExceptionData(throwable);
        }
        return checkVersionUpdate;
    }

    /**
     * 查询销售出库的系统参数，获取源单拆单策略 splitbill-源单一对一拆单,splitrow-源单行拆单
     */
    public static String checkSplitStrategy() {
        String splitStrategy = null;
        try {
            // Objects.toString(value, null) turns a missing parameter into null instead of the
            // text "null", so the fallback below applies.
            splitStrategy = java.util.Objects.toString(ParamUtil.getBillParam("pur_saloutstock", "splitstrategy"), null);
        } catch (Exception exception) {
            SRMStoreExceptionTraceHelper.saveExceptionData(exception);
        }
        // Both a missing parameter and a failed read give "splitrow", the row-split strategy.
        return splitStrategy == null ? "splitrow" : splitStrategy;
    }

    @Deprecated
    public static Map<String, Object> toImPurInBill(String source, String target, String ruleId, List<DynamicObject> dataList) {
        // Deprecated chain that fills in empty property and batch maps, so afterPush and
        // doAddExpMap receive empty maps rather than null.
        return toImPurInBill(source, target, ruleId, dataList, new HashMap<>());
    }

    @Deprecated
    public static Map<String, Object> toImPurInBill(String source, String target, String ruleId, List<DynamicObject> dataList, Map<String, String> transferPropertyMap) {
        return toImPurInBill(source, target, ruleId, dataList, transferPropertyMap, new HashMap<>());
    }

    /**
     * 下推采购采购入库单
     *
     * @param source             源单标识
     * @param target             目标单标识
     * @param ruleId             规则ID
     * @param dataList           数据源
     * @param transferPropertyMap 转换map{销售订单上,入库单}
     * @param batchExtEntryPro   批次字段与分录属性转换,map{source_taretEntityProperty:sou_targetEntityProperty}
     * @return 下推结果
     */
    public static Map<String, Object> toImPurInBill(String source, String target, String ruleId, List<DynamicObject> dataList, Map<String, String> transferPropertyMap, Map<String, String> batchExtEntryPro) {
        // The returned map carries "succed" and "message", plus "data" (saved pk ids) and
        // "targetData" (saved bills) after a successful push.
        Map<String, Object> returnMap = new HashMap<>(2);
        String splitStrategy = ScmcUtil.checkSplitStrategy();
        Boolean checkVersionUpdate = ScmcUtil.checkReceiptVersion();

        // The row-split mode needs both the version probe to return true and the strategy to be
        // "splitrow"; every other combination falls back to round-based pushing.
        if (checkVersionUpdate && "splitrow".equals(splitStrategy)) {
            // 单行拆单处理
            LinkedHashMap<String, List<Map<String, String>>> receipt = new LinkedHashMap<>(56);
            // Groups entry ids under their bill id. For example, rows (bill 1, entry 11), (1, 11)
            // and (1, 12) give receipt {11:[m1,m2], 12:[m3]} and pushOrderData {1:{11,12}}.
            Map<Long, Collection<Long>> pushOrderData = new LinkedHashMap<>(20);
            for (DynamicObject dynamicObject : dataList) {
                String poentryid = dynamicObject.getString("poentryid1");
                String pobillid = dynamicObject.getString("pobillid1");
                // 源单为空，不下推出库单
                if (poentryid.isEmpty() || pobillid.isEmpty()) {
                    continue;
                }
                // A repeated poentryid appends one more parameter map to the list for that entry
                // instead of starting a new one, so each shipped row keeps its own quantity and
                // lot values under one selected row.
                List<Map<String, String>> salOutInfoS = receipt.get(poentryid);
                if (salOutInfoS != null) {
                    // 框架不支持同一个 id 需要下推多次的场景
                    Map<String, String> salOutInfo = new HashMap<>(16);
                    salOutInfo.putAll(doAddQty(poentryid, dynamicObject));
                    salOutInfo.putAll(doAddSelfParam(poentryid, dynamicObject));
                    salOutInfo.putAll(doAddExpMap(poentryid, dynamicObject, batchExtEntryPro));
                    salOutInfoS.add(salOutInfo);
                } else {
                    salOutInfoS = new ArrayList<>();
                    Map<String, String> salOutInfo = new HashMap<>(16);
                    salOutInfo.putAll(doAddQty(poentryid, dynamicObject));
                    salOutInfo.putAll(doAddSelfParam(poentryid, dynamicObject));
                    salOutInfo.putAll(doAddExpMap(poentryid, dynamicObject, batchExtEntryPro));
                    salOutInfoS.add(salOutInfo);
                    receipt.put(poentryid, salOutInfoS);
                }
                // The entry set dedupes ids, so an entry seen on several rows is selected only
                // once while all its parameter maps still travel in receipt.
                Collection<Long> orderEntry = pushOrderData.get(Long.parseLong(pobillid));
                if (orderEntry != null) {
                    orderEntry.add(Long.parseLong(poentryid));
                } else {
                    orderEntry = new HashSet<>(16);
                    orderEntry.add(Long.parseLong(poentryid));
                    pushOrderData.put(Long.parseLong(pobillid), orderEntry);
                }
            }
            // In this branch the source and target entity numbers come from the loaded rule, not
            // from the source and target arguments.
            final ConvertRuleElement convertRuleElement = ConvertMetaServiceHelper.loadRule(ruleId);
            returnMap.putAll(ScmcUtil.pushStockBill(convertRuleElement, pushOrderData, receipt));
        } else {
            // 循环下推入库单
            List<DynamicObject> unDoData = dataList;
            // Each round pushes the first row for each poentryid and returns the repeats for the
            // next round. For example, rows a(11), b(11) and c(12) push a and c first, then b on
            // its own.
            while (unDoData.size() > 0) {
                // Stops at the first failed round so the failure message already stored in
                // returnMap is what the caller sees.
                if (Boolean.FALSE.equals(returnMap.get("succed"))) {
                    break;
                }
                // pushImBill writes into the same returnMap instance, so results from successive
                // rounds build up in it.
                unDoData = ScmcUtil.pushImBill(source, target, ruleId, unDoData, returnMap, batchExtEntryPro);
            }
        }
        // Post-processing reads "targetData", which doPushStockBill sets only on success.
        if (Boolean.TRUE.equals(returnMap.get("succed"))) {
            afterPush(returnMap, (List<DynamicObject>) returnMap.get("targetData"), transferPropertyMap, dataList);
        }
        return returnMap;
    }

    /**
     * 下推收货单或采购入库单
     *
     * @param source     源单标识
     * @param target     目标单标识
     * @param ruleId     规则ID
     * @param dataList   数据源
     * @param returnMap  返回结果
     * @param  batchExtEntryPro  采购字段转出库字段map
     * @return 剩余数据list
     */
    private static List<DynamicObject> pushImBill(String source, String target, String ruleId, List<DynamicObject> dataList, Map<String, Object> returnMap, Map<String, String> batchExtEntryPro) {
        // These defaults remain only when dopush is never reached or returns without overwriting
        // them.
        returnMap.put("succed", Boolean.FALSE);
        returnMap.put("message", ResManager.loadKDString("没有消息", "ScmcUtil_12", "scm-common"));
        List<DynamicObject> unDoData = new ArrayList<>();
        List<String> poEntryIdList = new ArrayList<>();
        Map<String, DynamicObject> plusData = new HashMap<>();
        // Rows with an empty poentryid are dropped and never come back in unDoData, so they are
        // not pushed in any round.
        for (DynamicObject dynamicObject : dataList) {
            String poentryid = dynamicObject.getString("poentryid1");
            if (poentryid.isEmpty()) {
                continue;
            }
            // Only the first row per entry id enters this round. Later rows with the same id are
            // held in unDoData so the caller's loop pushes them in later rounds.
            if (plusData.get(poentryid) != null) {
                // 框架不支持同一个 id 需要下推多次的场景
                unDoData.add(dynamicObject);
            } else {
                poEntryIdList.add(poentryid);
                plusData.put(poentryid, dynamicObject);
            }
        }
        // With no usable entry ids the round fails with a "data not valid" message, and since
        // unDoData is then empty the caller's loop also ends.
        if (!poEntryIdList.isEmpty()) {
            returnMap = dopush(source, ruleId, returnMap, poEntryIdList, target, plusData, batchExtEntryPro);
        } else {
            returnMap.put("succed", Boolean.FALSE);
            returnMap.put("message", ResManager.loadKDString("选择的数据不满足生成下游单据，请确认数据是否合法！", "ScmcUtil_14", "scm-common"));
        }
        return unDoData;
    }

    /**
     * 将对象集合转为Long集合
     *
     * @param poEntryIdList 入参
     * @return 返回
     */
    public static List<Long> getLongList(Object poEntryIdList) {
        // Lists are used as they are and Sets are copied. Any other input, including null, yields
        // an empty list.
        List<Object> srcList = null;
        if (poEntryIdList instanceof List) {
            srcList = (List<Object>) poEntryIdList;
        } else if (poEntryIdList instanceof Set) {
            srcList = new ArrayList<>((Set) poEntryIdList);
        } else {
            srcList = new ArrayList<>(1024);
        }
        List<Long> list = new ArrayList<>(srcList.size());
        for (Object poentryid : srcList) {
            // Each element goes through String.valueOf and then Long.parseLong, so "123" and 123
            // both become 123L, while a null element ("null") throws NumberFormatException.
            list.add(Long.parseLong(String.valueOf(poentryid)));
        }
        return list;
    }

    /**
     * 执行真正下推逻辑
     *
     * @param source         源单标识
     * @param ruleId         规则标识
     * @param returnMap      返回信息
     * @param poEntryIdList  采购订单物料分录
     * @param target         目标单标识
     * @param plusData       源采购订单列表
     * @param batchExtEntryPro   批次字段与分录属性转换,map{source_taretEntityProperty:sou_targetEntityProperty}
     * @return
     */
    private static Map<String, Object> dopush (String source, String ruleId, Map<String, Object> returnMap, List<String> poEntryIdList, String target, Map<String, DynamicObject> plusData, Map<String, String> batchExtEntryPro) {
        // Unlike toImPurInBill's row-split branch, this path checks the entry ids against
        // pur_order first and pushes only the entries the query finds.
        final ConvertRuleElement convertRuleElement = ConvertMetaServiceHelper.loadRule(ruleId);
        Map<Long, Collection<Long>> pushOrderData = new LinkedHashMap<>(20);
        Map<String, String> salOutInfoMap = new LinkedHashMap<>(50);
        // 1.查询源单信息
        Collection<Long> poEntryIdSet = null;
        // The query runs under the current request trace id, and try-with-resources closes the
        // DataSet even when row parsing throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pur_order", "materialentry.poentryid poentryid,materialentry.pobillid pobillid", new QFilter[]{new QFilter("materialentry.poentryid", "in", poEntryIdList)}, "id")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String poBillId = row.getString(POBILLID);
                String poEntryId = row.getString("poentryid");
                // Rows lacking either id are ignored, so an entry with no parent bill is never
                // selected for the push.
                if (poBillId.isEmpty() || poEntryId.isEmpty()) {
                    continue;
                }
                poEntryIdSet = pushOrderData.get(Long.parseLong(poBillId));
                if (poEntryIdSet == null) {
                    poEntryIdSet = new HashSet<>();
                    poEntryIdSet.add(Long.parseLong(poEntryId));
                    pushOrderData.put(Long.parseLong(poBillId), poEntryIdSet);
                } else {
                    poEntryIdSet.add(Long.parseLong(poEntryId));
                    pushOrderData.put(Long.parseLong(poBillId), poEntryIdSet);
                }
            }
        }
        // The three helpers write into one flat map whose keys end with "_" plus the poentryid,
        // such as "qty_11", so each selected entry finds its own values in the custom parameters.
        if (!pushOrderData.isEmpty()) {
            // 设置数量
            setQtyMap(plusData, salOutInfoMap);

            // 透传字段放入map
            addSelfParam(plusData, salOutInfoMap);

            //设置扩展属性
            setExtMap(plusData, salOutInfoMap, batchExtEntryPro);

            // The lists from earlier rounds are read before putAll replaces them. On the first
            // round they are null, and the new round's lists are stored directly by putAll.
            List<Object> pkIds = (List<Object>) returnMap.get("data");
            List<DynamicObject> targetData = (List<DynamicObject>) returnMap.get("targetData");
            Map<String, Object> tempMap = pushStockBill(convertRuleElement, pushOrderData, salOutInfoMap);
            returnMap.putAll(tempMap);
            // doPushStockBill sets "data" and "targetData" only on success, so a failed round
            // keeps the earlier rounds' lists along with its own failure message.
            if (pkIds != null && tempMap.get("data") != null) {
                pkIds.addAll(((List<Object>) tempMap.get("data")));
                returnMap.put("data", pkIds);
            }
            if (targetData != null && tempMap.get("targetData") != null) {
                targetData.addAll(((List<DynamicObject>) tempMap.get("targetData")));
                returnMap.put("targetData", targetData);
            }
        } else {
            returnMap.put("succed", Boolean.FALSE);
            returnMap.put("message", ResManager.loadKDString("选择的数据不满足生成下游单据，请确认数据是否合法！", "ScmcUtil_14", "scm-common"));
        }
        return returnMap;
    }

    /**
     * 订单拆单下推下游单据
     * @param element      转换规则
     * @param pushOrderData  下推数据
     * @param salOutInfoMap 下游单据自定义参数
     * @return
     */
    public static Map<String, Object> pushStockBill (ConvertRuleElement element, Map<Long, Collection<Long>> pushOrderData, Map<String, String> salOutInfoMap ) {
        // Flat-parameter variant: every entry id becomes a selected row on the order's "billentry"
        // entry, and the push is tagged with the "splitbill" strategy.
        String srcEntity = element.getSourceEntityNumber();
        String tarEntity = element.getTargetEntityNumber();
        final PushArgs pushArgs = new PushArgs();
        List<ListSelectedRow> selectedRowList = new ArrayList<>();
        pushArgs.setSourceEntityNumber(srcEntity);
        pushArgs.setTargetEntityNumber(tarEntity);
        pushArgs.setBuildConvReport(true);
        pushArgs.setRuleId(element.getId());
        for (Map.Entry<Long, Collection<Long>> entry : pushOrderData.entrySet()) {
            Long orderId = entry.getKey();
            for (Long entryId : entry.getValue()) {
                ListSelectedRow listSelectedRow = new ListSelectedRow();
                listSelectedRow.setPrimaryKeyValue(orderId);
                listSelectedRow.setEntryEntityKey(PM_PURORDER_ENTRY);
                listSelectedRow.setEntryPrimaryKeyValue(entryId);
                selectedRowList.add(listSelectedRow);
            }
        }
        pushArgs.setSelectedRows(selectedRowList);
        // The strategy flag is added before the row parameters, so a parameter map that itself
        // held a "splitstrategy" key would replace it.
        pushArgs.addCustomParam("splitstrategy", "splitbill");
        for (Map.Entry<String, String> entry : salOutInfoMap.entrySet()) {
            pushArgs.addCustomParam(entry.getKey(), entry.getValue());
        }
        return doPushStockBill(pushArgs);
    }

    /**
     * 订单拆单下推下游单据
     * @param element      转换规则
     * @param pushOrderData  下推数据
     * @param receiptInfo 下游单据自定义参数
     * @return
     */
    public static Map<String, Object> pushStockBill (ConvertRuleElement element, Map<Long, Collection<Long>> pushOrderData, LinkedHashMap<String, List<Map<String, String>>> receiptInfo) {
        // Row-split variant: selection works as in the flat version, but each entry's list of
        // per-row parameter maps goes out as one JSON string under the bare poentryid key.
        String srcEntity = element.getSourceEntityNumber();
        String tarEntity = element.getTargetEntityNumber();
        final PushArgs pushArgs = new PushArgs();
        List<ListSelectedRow> selectedRowList = new ArrayList<>();
        pushArgs.setSourceEntityNumber(srcEntity);
        pushArgs.setTargetEntityNumber(tarEntity);
        pushArgs.setBuildConvReport(true);
        pushArgs.setRuleId(element.getId());
        for (Map.Entry<Long, Collection<Long>> entry : pushOrderData.entrySet()) {
            Long orderId = entry.getKey();
            for (Long entryId : entry.getValue()) {
                ListSelectedRow listSelectedRow = new ListSelectedRow();
                listSelectedRow.setPrimaryKeyValue(orderId);
                listSelectedRow.setEntryEntityKey(PM_PURORDER_ENTRY);
                listSelectedRow.setEntryPrimaryKeyValue(entryId);
                selectedRowList.add(listSelectedRow);
            }
        }
        pushArgs.setSelectedRows(selectedRowList);
        pushArgs.addCustomParam("splitstrategy", "splitrow");
        for (Map.Entry<String, List<Map<String, String>>> entry : receiptInfo.entrySet()) {
            // Serialising the list lets one selected row carry several quantity and lot sets,
            // which flat "key_entryid" parameters cannot express.
            pushArgs.addCustomParam(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
        }
        return doPushStockBill(pushArgs);
    }

    /**
     * 下推并保存
     * @param pushArgs   下推参数
     * @return
     */
    private static Map<String, Object> doPushStockBill (PushArgs pushArgs) {
        // Starts as a failure with a "no message" text. That text is still the result when the
        // push succeeds but the save returns null.
        Map<String, Object> returnMap = new HashMap<>(2);
        returnMap.put("succed", Boolean.FALSE);
        returnMap.put("message",
                ResManager.loadKDString("没有消息", "ScmcUtil_12", "scm-common"));
        pushArgs.setBuildConvReport(true);
        // The outformula flag is always set to true for these pushes, whatever the caller passed.
        pushArgs.addCustomParam("botp_outformula", String.valueOf(Boolean.TRUE));
        final ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        List<DynamicObject> targetData;
        // On success the pushed bills are materialised with their reference data loaded, the push
        // result is released, and the bills are saved with the "ishasright" option.
        if (result.isSuccess()) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());

            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] dataEntitys,
                                              IDataEntityType dType) {
                    BusinessDataServiceHelper.loadRefence(dataEntitys,
                            dType);
                }
            };
            targetData = result.loadTargetDataObjects(refDataProvider, mainType);
            result.release(refDataProvider, mainType);

            List<Object> pkIds = new ArrayList<>(targetData.size());
            try {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                final OperationResult operationResult = SaveServiceHelper.saveOperate(
                        pushArgs.getTargetEntityNumber(), targetData.toArray(new DynamicObject[0]),
                        operateOption);
                if (operationResult != null) {
                    // Success needs both a successful save and at least one saved pk. A save that
                    // reports success but keeps nothing falls into the error branch.
                    if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                        pkIds.addAll(operationResult.getSuccessPkIds());
                        returnMap.put("data", pkIds);
                        returnMap.put("targetData", targetData);
                        returnMap.put("message", "ok");
                        returnMap.put("succed", Boolean.TRUE);
                    } else {
                        // 保存校验异常，返回异常提醒
                        returnMap.put("succed", Boolean.FALSE);
                        final StringBuilder messageError = new StringBuilder();
                        // The message is the save summary followed by each error or validation
                        // message, each ending with a newline and a tab.
                        messageError.append(operationResult.getMessage()).append("\n\t");
                        final List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                        allErrorOrValidateInfo.forEach(row -> messageError.append(row.getMessage()).append("\n\t"));
                        returnMap.put("message", messageError.toString());
                    }
                }
            } catch (Throwable throwable) {
                // 未知异常，记录日志并返回异常信息
                log.error(throwable);
                // Any throwable from saving is logged and turned into a failed result that carries
                // its stack trace, so callers get a map and not an exception.
                returnMap.put("succed", Boolean.FALSE);
                returnMap.put("message", ExceptionUtil.getStackTrace(throwable));
            }
        } else {
            // 下推异常，返回异常提醒
            returnMap.put("succed", Boolean.FALSE);
            // On push failure the message is a fixed prefix, the push message, and then every bill
            // report's failure message.
            final StringBuilder message = new StringBuilder();
            message.append(ResManager.loadKDString("采购订单下推单据异常", "ScmcUtil_13", "scm-common"))
                    .append("\t\n");
            message.append(result.getMessage());
            result.getBillReports().forEach(
                    row -> message.append(row.getFailMessage()));
            returnMap.put("message", message.toString());
            log.info("@@@采购订单下推库存采购入库单异常：" + result.getMessage());
        }
        return returnMap;
    }

    /**
     * 将销售单赋值
     * @param plusData        入库单数量分录
     * @param salOutInfoMap   销售单数量列表
     */
    private static void setQtyMap (Map<String, DynamicObject> plusData, Map<String, String> salOutInfoMap) {
        // Entries with an empty key or a null row are skipped, so they add no quantity parameter.
        for (Map.Entry<String, DynamicObject> entry : plusData.entrySet()) {
            if (StringUtils.isEmpty(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            salOutInfoMap.putAll(doAddQty(entry.getKey(), entry.getValue()));
        }
    }

    /**
     * 按照自定义字段创建单据
     * @param key     键值
     * @param dataRow 当前行数据
     * @return
     */
    private static Map<String, String> doAddQty (String key, DynamicObject dataRow){
        Map<String, String> salOutInfoMap = new LinkedHashMap<>();
        // Only a positive quantity is forwarded. For example, receiveqty1 = 5.00 for key "11" adds
        // "qty_11" = "5.00", while 0 or a negative quantity adds nothing.
        BigDecimal receiveqty = dataRow.getBigDecimal("receiveqty1");
        // 数量大于0 下推出库单
        if (receiveqty.compareTo(BigDecimal.ZERO) > 0) {
            salOutInfoMap.put("qty" + "_" + key, receiveqty.toPlainString());
        }
        return salOutInfoMap;
    }

    /**
     * 将销售单扩展属性赋值
     * @param plusData        入库单数量分录
     * @param salOutInfoMap   销售单扩展属性列表
     * @param batchExtEntryPro  批次属性与分录属性Map
     */
    private static void setExtMap(Map<String, DynamicObject> plusData, Map<String, String> salOutInfoMap, Map<String, String> batchExtEntryPro) {
        for (Map.Entry<String, DynamicObject> entry : plusData.entrySet()) {
            if (StringUtils.isEmpty(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            salOutInfoMap.putAll(doAddExpMap(entry.getKey(), entry.getValue(), batchExtEntryPro));
        }
    }

    /**
     * 按照自定义字段创建单据
     * @param key     键值
     * @param dataRow 当前行数据
     * @param batchExtEntryPro  批次属性与分录属性Map
     * @return
     */
    private static Map<String, String> doAddExpMap (String key, DynamicObject dataRow, Map<String, String> batchExtEntryPro){
        Map<String, String> salOutInfoMap = new LinkedHashMap<>();
        // 扩展属性
        Map<String, String> autoExtStockBill = SDKTransferHelper.executeTransfer(dataRow, batchExtEntryPro);
        if (!autoExtStockBill.isEmpty()) {
            for (Map.Entry<String, String> proDataEntry : autoExtStockBill.entrySet()) {
                salOutInfoMap.put(proDataEntry.getKey() + "_" + key, proDataEntry.getValue());
            }
        }
        return salOutInfoMap;
    }

    /**
     * 添加自定义参数
     * @param plusData        入库单数量分录
     * @param salOutInfoMap   销售出库单自定义参数列表
     */
    protected static void addSelfParam (Map<String, DynamicObject> plusData, Map<String, String> salOutInfoMap){
        // Protected so that subclasses in the package can reuse it. Like the other collectors, it
        // skips empty keys and null rows.
        for (Map.Entry<String, DynamicObject> entry : plusData.entrySet()) {
            if (StringUtils.isEmpty(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            salOutInfoMap.putAll(doAddSelfParam(entry.getKey(), entry.getValue()));
        }
    }

    /**
     * 按照自定义字段创建单据
     * @param key     键值
     * @param dataRow 当前行数据
     * @return
     */
    private static Map<String, String> doAddSelfParam (String key, DynamicObject dataRow){
        // Each field is forwarded only when it is non-empty, under a fixed prefix plus "_" plus
        // the entry id. For example, billno1 on entry 11 becomes "saloutNo_11".
        Map<String, String> salOutInfoMap = new LinkedHashMap<>();
        String saloutNo = dataRow.getString("billno1");
        String saloutId = dataRow.getString("billid1");
        String saloutEntryId = dataRow.getString("entryid1");
        String suplot1 = dataRow.getString("suplot1");
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date proddate1 = dataRow.getDate("proddate1");
        Date duedate1 = dataRow.getDate("duedate1");
        if (StringUtil.isNotEmpty(saloutNo)) {
            salOutInfoMap.put("saloutNo" + "_" + key, saloutNo);
        }
        if (StringUtil.isNotEmpty(saloutId)) {
            salOutInfoMap.put("saloutId" + "_" + key, saloutId);
        }
        if (StringUtil.isNotEmpty(saloutEntryId)) {
            salOutInfoMap.put("saloutEntryId" + "_" + key, saloutEntryId);
        }
        if (StringUtil.isNotEmpty(suplot1)) {
            salOutInfoMap.put("suplot" + "_" + key, suplot1);
        }
        // Dates go out as "yyyy-MM-dd HH:mm:ss" text. A null date adds no parameter, so the
        // receiving side must accept the key being absent.
        if (null != proddate1 && StringUtil.isNotEmpty(sf.format(proddate1))) {
            salOutInfoMap.put("proddate" + "_" + key, sf.format(proddate1));
        }
        if (null != duedate1 && StringUtil.isNotEmpty(sf.format(duedate1))) {
            salOutInfoMap.put("duedate" + "_" + key, sf.format(duedate1));
        }
        return salOutInfoMap;
    }

    /**
     * 下推单据后的后置操作
     *
     * @param returnMap
     * @param targetDataAll
     * @param transferPropertyMap
     * @param dataList
     */
    @Deprecated
    private static void afterPush(Map<String, Object> returnMap, List<DynamicObject> targetDataAll, Map<String, String> transferPropertyMap, List<DynamicObject> dataList) {
        // Delegates only to setImTargetData. The returnMap argument is not read.
        setImTargetData(targetDataAll, dataList, transferPropertyMap);
    }

    @Deprecated
    private static void setImTargetData(List<DynamicObject> targetDataAll, List<DynamicObject> dataList, Map<String, String> transferPropertyMap) {
        // Source rows are indexed by entryid1. If two rows share an entry id, the later one wins.
        Map<String, DynamicObject> saleDataMap = new HashMap<>(dataList.size());
        for (DynamicObject dynamicObject : dataList) {
            saleDataMap.put(dynamicObject.getString("entryid1"), dynamicObject);
        }
        DynamicObjectCollection entrys = null;
        String saleentryid = null;
        DynamicObject saleorderinfo = null;
        Object value = null;
        // Target entries are matched to source rows through srcsysbillentryid. Entries with no
        // matching source row are left unchanged.
        for (DynamicObject targetData : targetDataAll) {
            entrys = targetData.getDynamicObjectCollection(IM_PURINBILL_ENTRY);
            for (DynamicObject entry : entrys) {
                saleentryid = entry.getString("srcsysbillentryid");
                saleorderinfo = saleDataMap.get(saleentryid);
                if (saleorderinfo != null) {
                    for (Map.Entry<String, String> row : transferPropertyMap.entrySet()) {
                        String key = row.getKey();
                        value = saleorderinfo.get(key);
                        String property = row.getValue();
                        // Reference values are reduced to their primary key before being set, so
                        // the target gets an id and not the source's object.
                        if (value instanceof DynamicObject) {
                            value = ((DynamicObject) value).getPkValue();
                        }
                        // A target property with the "billentry." prefix is set on the entry with
                        // the prefix removed. Any other property is set on the bill header, so
                        // with several matching entries the last one decides the header value.
                        if (property.contains("billentry.")) {
                            entry.set(property.replace("billentry.", ""), value);
                        } else {
                            targetData.set(property, value);
                        }
                    }
                }
            }
        }
    }

    /**
     * 下推采购订单
     *
     * @param dataList
     * @return
     */
    public static Object toPmPurOrder(List<DynamicObject> dataList) {
        // Returns at once when ApiConfigUtil.hasEASConfig() is true, and pushes nothing.
        if (ApiConfigUtil.hasEASConfig()) {
            log.info("启用了EAS api配置，无法下推苍穹供应链采购订单");
            return null;
        }
        // 协同订单推采购订单
        final PushArgs pushArgs = new PushArgs();
        // The same PushArgs is reused for every document. Only its selected rows are replaced on
        // each iteration.
        pushArgs.setSourceEntityNumber("pur_order");
        pushArgs.setTargetEntityNumber(PM_PURORDER);
        pushArgs.setBuildConvReport(true);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(PM_PURORDER);
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] dataEntitys,
                                          IDataEntityType dType) {
                BusinessDataServiceHelper.loadRefence(dataEntitys,
                        dType);
            }
        };
        List<DynamicObject> pushedDataList = new ArrayList<>();
        List<Long> entryIdList = new ArrayList<>();
        // One push per collaboration document, selecting every entry of its materialentry
        // collection.
        for (int i = 0; i < dataList.size(); i++) {
            DynamicObjectCollection cols = dataList.get(i).getDynamicObjectCollection(ENTRYENTITY);
            // Every entry id is collected even when its document's push later fails, so
            // dealWriteBackInfo gets them all and simply finds no trace rows for failed ones.
            List<ListSelectedRow> selectedRowList = new ArrayList<>(cols.getRowCount());
            for (DynamicObject col : cols) {
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(dataList.get(i).getPkValue());
                row.setEntryEntityKey(ENTRYENTITY);
                row.setEntryPrimaryKeyValue(Long.valueOf(col.getPkValue().toString()));
                entryIdList.add(Long.valueOf(col.getPkValue().toString()));
                selectedRowList.add(row);
            }
            pushArgs.setSelectedRows(selectedRowList);
            // A failed push is only logged, and the remaining documents are still pushed.
            final ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
            if (result.isSuccess()) {
                List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
                pushedDataList.addAll(targetData);
                result.release(refDataProvider, mainType);
            } else {
                log.info("@@@协同订单下推供应链采购订单异常：" + result.getMessage());
            }
        }
        // Defaults must be filled before dealConvertResult saves, submits and audits the bills.
        // The trace write-back comes last because it reads the relations that saving creates.
        dealPmPurOrderInfo(pushedDataList);
        dealConvertResult(pushedDataList, PM_PURORDER);
        dealWriteBackInfo(dataList, entryIdList, PM_PURORDER, PM_PURORDER_ENTRY);
        // Always returns null. The save, submit and audit message from dealConvertResult is
        // discarded.
        return null;
    }

    /**
     * 处理下推采购订单信息
     *
     * @param pushedPurOrderList
     */
    public static void dealPmPurOrderInfo(List<DynamicObject> pushedPurOrderList) {
        // Each default is loaded once, outside the loop, and applied only where the bill lacks the
        // value and the lookup found it.
        DynamicObject billType = getBdByNumber("bos_billtype", "pm_PurOrderBill_STD_BT_S");
        DynamicObject bizType = getBdByNumber("bd_biztype", "110");
        DynamicObject exratetable = getBdByNumber("bd_exratetable", "HLB01");
        for (int i = 0; i < pushedPurOrderList.size(); i++) {
            if (null != billType && pushedPurOrderList.get(i).get("billtype") == null) {
                pushedPurOrderList.get(i).set("billtype", billType);
            }
            String supplierId = pushedPurOrderList.get(i).getString("providersupplier_id");
            // Bills for this one fixed supplier id get cfmstatus "B" and logstatus "C" in place of
            // whatever the push produced.
            if (StringUtils.isNotBlank(supplierId) && supplierId.equals("486095512240421888")) {
                pushedPurOrderList.get(i).set(CFMSTATUS, "B");
                pushedPurOrderList.get(i).set(LOGSTATUS, "C");
            }
            if (null != bizType && pushedPurOrderList.get(i).get("biztype") == null) {
                pushedPurOrderList.get(i).set("biztype", bizType);
            }
            if (null != exratetable && pushedPurOrderList.get(i).get("exratetable") == null) {
                pushedPurOrderList.get(i).set("exratetable", exratetable);
            }
        }
    }

    /**
     * 采购流程生成财务应付单
     *
     * @param dataList
     * @param extParamMap    扩展形参
     * @return
     */
    @SuppressWarnings("unchecked")
    public static String toApFinapbill(List<DynamicObject> dataList, final Map<String, String> extParamMap) {
        // The seven lists sort ids by stage: the first four hold collaboration entry ids grouped
        // by source bill type, and the last three hold the matching upstream entry ids.
        List<String> purinbillEntryIdList = new ArrayList<>(1024);
        List<String> purinReturnbillEntryIdList = new ArrayList<>(1024);
        List<String> receiveEntryIdList = new ArrayList<>(1024);
        List<String> receiveacceptbillEntryIdList = new ArrayList<>(1024);
        List<String> imInbillEntryIdList = new ArrayList<>(1024);
        List<String> imReceiveEntryIdList = new ArrayList<>(1024);
        List<String> acceptbillEntryIdList = new ArrayList<>(1024);

        // Maps a collaboration entry id to the id of the document being invoiced.
        // checkImInOrRevMap re-keys the same link by the upstream entry id.
        Map<String, Long> checkInOrRevMap = new HashMap<>(1024);
        Map<String, Long> checkImInOrRevMap = new HashMap<>(1024);
        HashMap<Long, DynamicObject> invoiceMap = new HashMap<>(1024);
        for (int i = 0; i < dataList.size(); i++) {
            DynamicObject dy = dataList.get(i);
            if (null != dy) {
                DynamicObjectCollection cols = dy.getDynamicObjectCollection("entryentity1");
                DynamicProperty lineTypeProp = cols.getDynamicObjectType().getProperty("linetype1");
                for (DynamicObject col : cols) {
                    // Entries already flagged by savePurInvoiceOrder (isentrypay "1") are skipped,
                    // so a second call does not push the same entry again.
                    if ("1".equals(col.get("isentrypay"))) {
                        continue;
                    }
                    Long pkId = dy.getLong("id");
                    // The same document id is recorded for every entry, and invoiceMap keeps the
                    // document itself for the flagging and saving done later.
                    checkInOrRevMap.put(col.getString("srcentryid1"), pkId);
                    invoiceMap.put(pkId, dy);
                    String srcBillType = col.getString("srcbilltype1");
                    String srcEntryid = col.getString("srcentryid1");
                    // Returns go into their own list but are pushed later from the same
                    // im_purinbill group as stock-ins.
                    if ("pur_instock".equals(srcBillType) || "scp_instock".equals(srcBillType)) {
                        purinbillEntryIdList.add(srcEntryid);
                    } else if ("pur_return".equals(srcBillType) || "scp_return".equals(srcBillType)) {
                        purinReturnbillEntryIdList.add(srcEntryid);
                    } else if ("pur_receipt".equals(srcBillType) || "scp_receipt".equals(srcBillType)) {
                        // Receipt entries are split by their line type's acceptance flag. When the
                        // entry type has no linetype1 property, everything counts as a plain
                        // receipt.
                        if (lineTypeProp != null) {
                            DynamicObject value = (DynamicObject) lineTypeProp.getValue(col);
                            if (value != null && value.getBoolean("acceptance")) {
                                receiveacceptbillEntryIdList.add(srcEntryid);
                            } else {
                                receiveEntryIdList.add(srcEntryid);
                            }
                        } else {
                            receiveEntryIdList.add(srcEntryid);
                        }
                    }
                }
            }
        }
        // Each collaboration entry is looked up to find its srcEntryId, the upstream entry that
        // the finance push starts from.
        DynamicObjectCollection purInbills = QueryServiceHelper.query("pur_instock", " materialentry.id entryId, materialentry.srcentryid srcEntryId", new QFilter[]{new QFilter("materialentry.id", "in", getLongList(purinbillEntryIdList))});
        DynamicObjectCollection purInReturnbills = QueryServiceHelper.query("pur_return", " materialentry.id entryId, materialentry.srcentryid srcEntryId", new QFilter[]{new QFilter("materialentry.id", "in", getLongList(purinReturnbillEntryIdList))});
        // Both receipt lists are queried together, and each row's own line-type acceptance decides
        // below whether it goes to the acceptance push.
        DynamicObjectCollection purRevBills = QueryServiceHelper.query("pur_receipt", "materialentry.id entryId, materialentry.srcentryid srcEntryId,materialentry.linetype.acceptance acceptance",
                new QFilter[]{new QFilter("materialentry.id", "in", getLongList(receiveEntryIdList))
                        .or(new QFilter("materialentry.id", "in", getLongList(receiveacceptbillEntryIdList)))});
        // Fails before any push when none of the three queries returned an entry.
        if (purInbills.isEmpty() && purRevBills.isEmpty() && purInReturnbills.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("所选数据不符合生成应付的条件:未找到入库或收货源单", "ScmcUtil_16", "scm-pur-formplugin"));
        }
        // For example, invoice 100 with entry srcentryid1 "55" on pur_instock, whose srcEntryId is
        // "900", gives imInbillEntryIdList ["900"] and checkImInOrRevMap {"900": 100}.
        for (DynamicObject temp : purInbills) {
            if (StringUtil.isBlank(temp.getString("srcEntryId"))) {
                continue;
            }
            imInbillEntryIdList.add(temp.getString("srcEntryId"));
            checkImInOrRevMap.put(temp.getString("srcEntryId"), checkInOrRevMap.get(temp.getString("entryId")));
        }
        for (DynamicObject temp : purInReturnbills) {
            if (StringUtil.isBlank(temp.getString("srcEntryId"))) {
                continue;
            }
            imInbillEntryIdList.add(temp.getString("srcEntryId"));
            checkImInOrRevMap.put(temp.getString("srcEntryId"), checkInOrRevMap.get(temp.getString("entryId")));
        }
        for (DynamicObject temp : purRevBills) {
            if (StringUtil.isBlank(temp.getString("srcEntryId"))) {
                continue;
            }
            // The upstream receipt goes to the acceptance bill list or to the receive bill list
            // depending on this flag.
            if (temp.getBoolean("acceptance")) {
                acceptbillEntryIdList.add(temp.getString("srcEntryId"));
            } else {
                imReceiveEntryIdList.add(temp.getString("srcEntryId"));
            }
            checkImInOrRevMap.put(temp.getString("srcEntryId"), checkInOrRevMap.get(temp.getString("entryId")));
        }
        StringBuilder message = new StringBuilder();
        // Each group is pushed separately from its own source entity to ap_finapbill. The returned
        // bill-number texts are joined with two spaces.
        if (imInbillEntryIdList.size() > 0) {
            message.append(pushBillAndWriteBack(invoiceMap, checkImInOrRevMap, imInbillEntryIdList, IM_PURINBILL, AP_FINAPBILL, "pur_instock", extParamMap));
        }
        if (imReceiveEntryIdList.size() > 0) {
            message.append("  ").append(pushBillAndWriteBack(invoiceMap, checkImInOrRevMap, imReceiveEntryIdList, IM_PURRECEIVEBILL, AP_FINAPBILL, "pur_receipt", extParamMap));
        }
        if (acceptbillEntryIdList.size() > 0) {
            message.append("  ").append(pushBillAndWriteBack(invoiceMap, checkImInOrRevMap, acceptbillEntryIdList, PM_PURACCEPTBILL, AP_FINAPBILL, "pur_receipt", extParamMap));
        }
        if (purinbillEntryIdList.isEmpty()
                && receiveEntryIdList.isEmpty()
                && imInbillEntryIdList.isEmpty()
                && acceptbillEntryIdList.isEmpty()
        ) {
            throw new KDBizException(ResManager.loadKDString("所选数据不符合生成应付的条件", "ScmcUtil_17", "scm-pur-formplugin"));
        }
        return message.toString();
    }

    /**
     * 采购流程生成财务应付单
     *
     * @param dataList
     * @return
     */
    @SuppressWarnings("unchecked")
    public static String toApFinapbill(List<DynamicObject> dataList) {
        // Passes null extension parameters, which pushBillAndWriteBack skips.
        return toApFinapbill(dataList,null);
    }

    private static String pushBillAndWriteBack(Map<Long, DynamicObject> invoiceMap, Map<String, Long> checkOrderMap, List<String> entryIdList, String srcEntity, String targetEntity, String srcbilltype, Map<String, String> extParamMap) {
        // Resolves the upstream entry ids to the bill ids needed for selected rows. Entries that
        // no longer exist are silently left out.
        DynamicObjectCollection dyos = QueryServiceHelper.query(srcEntity, "id, billentry.id entryId", new QFilter[]{
                new QFilter("billentry.id", "in", getLongList(entryIdList))
        });
        Map<String, String> srcBillidMap = new HashMap<>();
        // srcBillidMap maps an upstream bill id to the collaboration document id.
        // savePurInvoiceOrder uses it to find which invoice entries to flag.
        if (IM_PURINBILL.equals(srcEntity)) {
            DynamicObjectCollection purInbills = QueryServiceHelper.query("pur_instock", " id, materialentry.srcbillid srcbillid", new QFilter[]{
                    new QFilter("materialentry.srcEntryId", "in", entryIdList)});
            for (DynamicObject obj : purInbills) {
                srcBillidMap.put(obj.getString("srcbillid"), obj.getString("id"));
            }
            DynamicObjectCollection purInReturnbills = QueryServiceHelper.query("pur_return", "id, materialentry.srcbillid srcbillid", new QFilter[]{
                    new QFilter("materialentry.srcentryid", "in", entryIdList)});
            for (DynamicObject obj : purInReturnbills) {
                srcBillidMap.put(obj.getString("srcbillid"), obj.getString("id"));
            }
        } else if (IM_PURRECEIVEBILL.equals(srcEntity) || PM_PURACCEPTBILL.equals(srcEntity)) {
            // Receive and acceptance bills both trace back through pur_receipt documents.
            DynamicObjectCollection purRevBills = QueryServiceHelper.query("pur_receipt", "id, materialentry.srcbillid srcbillid", new QFilter[]{
                    new QFilter("materialentry.srcentryid", "in", entryIdList)});
            for (DynamicObject obj : purRevBills) {
                srcBillidMap.put(obj.getString("srcbillid"), obj.getString("id"));
            }
        }

        // If not one entry was found, the whole call fails and nothing is pushed for this group.
        if (dyos.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("部分所选单据没有找到源单。", "ScmcUtil_18", "scm-common"));
        }
        List<ListSelectedRow> selectedRowList = new ArrayList<>();
        List<Object> srcEntryIdList = new ArrayList<>();
        Map<String, Long> purInvoiceOrderMap = new HashMap<>();
        // Each found entry becomes a selected "billentry" row. purInvoiceOrderMap keeps that
        // entry's invoice id, which is null when the entry is missing from checkOrderMap.
        for (DynamicObject dyo : dyos) {
            Long sBillId = dyo.getLong("id");
            Long sEntryId = dyo.getLong("entryId");
            ListSelectedRow row = new ListSelectedRow();
            row.setEntryEntityKey("billentry");
            row.setPrimaryKeyValue(sBillId);
            row.setEntryPrimaryKeyValue(sEntryId);
            selectedRowList.add(row);
            srcEntryIdList.add(sEntryId);
            purInvoiceOrderMap.put(sEntryId.toString(), checkOrderMap.get(sEntryId.toString()));
        }
        log.info("###供应链采购入库单分录id集合：" + srcEntryIdList);
        List<DynamicObject> pushedDataList = new ArrayList<>();
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRowList);
        // Extension parameters are copied into the custom parameters only when a map was given.
        if (null!=extParamMap){
            pushArgs.getCustomParams().putAll(extParamMap);
        }
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        // The pushed bills are loaded with their reference data and released before the save.
        if (result.isSuccess()) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntity);
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] dataEntitys,
                                              IDataEntityType dType) {
                    BusinessDataServiceHelper.loadRefence(dataEntitys,
                            dType);
                }
            };
            List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
            pushedDataList.addAll(targetData);
            result.release(refDataProvider, mainType);
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", String.valueOf(false));
            option.setVariableValue("ishasright", String.valueOf(true));
            // Save uses non-strict mode. The invoices of the bills that saved are flagged first;
            // if any bill failed, an exception then reports it.
            OperationResult opResult = SaveServiceHelper.saveOperate(targetEntity, pushedDataList.toArray(new DynamicObject[0]), option);
            String inbillMsg = savePurInvoiceOrder(opResult.getSuccessPkIds(), targetEntity, purInvoiceOrderMap, srcBillidMap, invoiceMap);
            // The error text joins the save message with the detailed validation errors, and the
            // exception is raised only after the flagging above has been saved.
            if (!opResult.isSuccess()) {
                StringBuilder messageError = new StringBuilder();
                messageError.append(opResult.getMessage());
                messageError.append(ExceptionUtil
                        .getErrorInfoDetails(opResult.getAllErrorOrValidateInfo()));
                throw new KDBizException(new ErrorCode("operation error",
                        ResManager.loadKDString("财务应付单提交异常，请联系管理员:",
                                "ScmcUtil_19", "scm-common")
                                + messageError),
                        new Object[0]);
            }
            return inbillMsg;
        } else {
            // A failed push is logged and rethrown as a business exception that carries the push
            // message.
            log.error("push finance error : " + result.getMessage());
            throw new KDBizException(ResManager.loadKDString("下推财务应付单异常：","ScmcUtil_15","scm-common") + result.getMessage());
        }
    }

    /**
     * 回写工作流单据分录的应付信息并保存
     *
     * @param targetPks     应付单ID集合
     * @param targetEntity  应付单标识
     * @param checkOrderMap 源单标识分录id与工作流单据分录id的映射
     * @param srcBillidMap  上游单据ID与协同单据ID的映射
     * @param invoiceMap    工作流单据id与单据的映射
     * @return
     */
    private static String savePurInvoiceOrder(List<Object> targetPks,
                                              String targetEntity, Map<String, Long> checkOrderMap, Map<String, String> srcBillidMap, Map<Long, DynamicObject> invoiceMap) {

        // Scratch variables are reused across rows, so each row must set every value it reads
        // before use.
        String coreBillId = "";
        String srcbillid = "";
        String srcbillEntryid = "";
        String srcpurbillid = "";
        String billno = null;
        // A set, so a bill with several detail rows adds its number once. The return has the form
        // "[AP001, AP002]" in no fixed order.
        Set<String> billnoSet = new HashSet<>(targetPks.size());
        DynamicObject checkbill = null;
        Long invoiceId;
        // Reads one row per detail line of the saved target bills, together with the header source
        // id as a fallback.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                targetEntity, "id,billno,sourcebillid, detailentry.corebillid corebillid,detailentry.e_sourcebillid e_sourcebillid, detailentry.e_sourcebillentryid e_sourcebillentryid",
                new QFilter[]{new QFilter("id", "in", getLongList(targetPks))},
                "id")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                billno = row.getString("billno");
                log.info(billno);
                // The detail-level source bill id is preferred, and the header sourcebillid is
                // used only when it is empty.
                srcbillid = row.getString("e_sourcebillid");
                if (StringUtils.isEmpty(srcbillid)) {
                    srcbillid = row.getString("sourcebillid");
                }
                srcbillEntryid = row.getString("e_sourcebillentryid");
                log.info(srcbillEntryid);
                // Rows whose source entry cannot be linked to an invoice, or whose invoice is not
                // in invoiceMap, are skipped without error.
                invoiceId = checkOrderMap.get(srcbillEntryid);
                if (null == invoiceId) {
                    continue;
                }
                checkbill = invoiceMap.get(invoiceId);
                if (checkbill == null) {
                    continue;
                }
                log.info(checkbill.getString("id") + checkbill.getString("billno"));
                // Turns the upstream bill id into the collaboration document id that invoice
                // entries store in srcbillid1.
                srcpurbillid = srcBillidMap.get(srcbillid);

                DynamicObjectCollection cols = checkbill.getDynamicObjectCollection("entryentity1");
                DynamicObjectType dynamicObjectType = cols.getDynamicObjectType();
                for (DynamicObject entry : cols) {
                    // Matching is by bill, not by entry: every invoice entry pointing to that
                    // collaboration document is marked paid and given this payable bill number.
                    if (dynamicObjectType.getProperty("srcbillid1").getValue(entry).equals(srcpurbillid)) {
                        dynamicObjectType.getProperty("isentrypay").setValue(entry, "1");
                        dynamicObjectType.getProperty("entrypaybillno").setValue(entry, billno);
                        dynamicObjectType.getProperty("entrypaytype").setValue(entry, "1");
                    }
                }
                billnoSet.add(billno);
            }
        }
        log.info(billnoSet.toString());
        // Every document in invoiceMap is saved, including those in which no entry was flagged.
        Collection<DynamicObject> cols = invoiceMap.values();
        SRMStoreDataTraceHelper.saveStoreData(cols.toArray(new DynamicObject[0]));
        return billnoSet.toString();
    }

    /**
     * 采购订单正向追溯下游单据
     *
     * @param sourceEntityKey 源单标识
     * @param sourceEntryKey  分录标识
     * @param entryIds        分录ID
     * @return
     */
    public static List<BFRow> getSourceBotpRelations(String sourceEntityKey, String sourceEntryKey, List<Long> entryIds) {
        // Wraps the trace service, turning the id list into the array it expects. A null list
        // throws here.
        List<BFRow> bfRowList = BFTrackerServiceHelper.loadSourceRowIds(sourceEntityKey, sourceEntryKey, entryIds.toArray(new Long[0]));
        return bfRowList;
    }

    /**
     * 采购订单反向查询上游源单信息
     *
     * @param targetEntityKey 目标单标识
     * @param targetEntryKey  分录标识
     * @param entryIds        分录ID
     * @return
     */
    public static List<BFRow> getTargetBotpRelations(String targetEntityKey, String targetEntryKey, List<Long> entryIds) {
        // Same conversion as the method above, for the reverse lookup.
        List<BFRow> bfRowList = BFTrackerServiceHelper.loadTargetRowIds(targetEntityKey, targetEntryKey, entryIds.toArray(new Long[0]));
        return bfRowList;
    }

    /**
     * 处理转换结果
     *
     * @param pushedDataList
     * @param entityKey
     * @param isAudit
     * @return
     */
    public static String dealConvertResult(List<DynamicObject> pushedDataList, String entityKey, boolean isAudit) {
        // An empty list returns a message without saving anything.
        if (pushedDataList.isEmpty()) {
            return ResManager.loadKDString("没有下推数据集合", "ScmcUtil_3", "scm-common");
        }
        String billName = null;
        // Known entity keys get a localised bill name, and any other key is used as its own name
        // in messages.
        switch (entityKey) {
            case IM_PURINBILL:
                billName = ResManager.loadKDString("采购入库单", "ScmcUtil_4", "scm-common");
                break;
            case PM_PURORDER:
                billName = ResManager.loadKDString("采购订单", "ScmcUtil_5", "scm-common");
                break;
            case AP_FINAPBILL:
                billName = ResManager.loadKDString("财务应付单", "ScmcUtil_6", "scm-common");
                break;
            default:
                billName = entityKey;
                break;
        }
        StringBuilder msgSb = new StringBuilder();
        HashSet<Object> errorPkIds = new HashSet<>();
        // Non-strict saving keeps the bills that pass even when others fail validation, which the
        // partial-success checks below rely on.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        OperationResult opResult = SaveServiceHelper.saveOperate(entityKey, pushedDataList.toArray(new DynamicObject[0]), option);
        // One saved bill is enough for the success path, and save errors for the other bills are
        // then not added to the message.
        if (opResult.getSuccessPkIds().size() > 0) {
            msgSb.append(billName);
            // Without audit, the method returns right after saving and never reaches the cleanup
            // below.
            if (!isAudit) {
                msgSb.append(ResManager.loadKDString("生成成功！", "ScmcUtil_7", "scm-common"));
                return msgSb.toString();
            }
            // Only the saved pks are submitted, and only the submitted pks are audited, so each
            // step works on the previous step's successes.
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", entityKey, opResult.getSuccessPkIds().toArray(new Object[0]), option);
            if (submitResult.getSuccessPkIds().size() > 0) {
                OperationResult auditResult = OperationServiceHelper.executeOperate("audit", entityKey, submitResult.getSuccessPkIds().toArray(new Object[0]), option);
                if (auditResult.isSuccess()) {
                    msgSb.append(ResManager.loadKDString("生成成功！", "ScmcUtil_7", "scm-common"));
                } else {
                    msgSb.append(MessageFormat.format(ResManager.loadKDString("审核异常：{0}", "ScmcUtil_8", "scm-common"), ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo())));
                }
            } else {
                msgSb.append(MessageFormat.format(ResManager.loadKDString("提交异常：{0}", "ScmcUtil_9", "scm-common"), ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo())));
            }
            log.info(msgSb.toString());
            // 如果提交不成功，删除成功保存的单据，防止脏单据
            List<OperateErrorInfo> errorInfoList = submitResult.getAllErrorInfo();
            // Runs whatever the submit outcome: submit errors are logged, and bills that failed
            // submit validation are deleted so no saved but unsubmitted bill is left behind.
            StringBuilder errorMsg = new StringBuilder(ResManager.loadKDString("@@@提交异常信息：", "ScmcUtil_20", "scm-common"));
            for (OperateErrorInfo operateErrorInfo : errorInfoList) {
                errorMsg.append(operateErrorInfo.getMessage()).append(";\n");
            }
            // For example, three saved bills with one failing submit validation leads to auditing
            // two and deleting the one.
            errorPkIds.addAll(submitResult.getValidateResult().getErrorPkIds());
            log.info(errorMsg.toString());
            if (errorPkIds.size() > 0) {
                DeleteServiceHelper.delete(pushedDataList.get(0).getDataEntityType(), errorPkIds.toArray(new Object[0]));
            }
        } else {
            // When nothing was saved, the message carries the save errors and nothing is deleted.
            msgSb.append(MessageFormat.format(ResManager.loadKDString("保存异常：{0}", "ScmcUtil_10", "scm-common"),
                    ExceptionUtil.getErrorInfoDetails(opResult.getAllErrorOrValidateInfo())));
            log.info(msgSb.toString());
        }
        return msgSb.toString();
    }

    /**
     * Saves, submits and audits by default.
     */
    public static String dealConvertResult(List<DynamicObject> pushedDataList, String entityKey) {
        return dealConvertResult(pushedDataList, entityKey, true);
    }

    /**
     * 获取基础资料
     *
     * @param bdKey
     * @param number
     * @return
     */
    public static DynamicObject getBdByNumber(String bdKey, String number) {
        // Loads through the cache and fetches only number and name, so callers can read nothing
        // else from the returned object.
        QFilter qFilter = new QFilter("number", "=", number);
        DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(bdKey, "number,name", new QFilter[]{qFilter});
        return baseData;
    }

    /**
     * 处理协同订单回写信息为正向追溯信息
     * 关键字为协同订单的分录ID
     *
     * @param dataList     协同订单集合
     * @param entryIdList  协同订单的分录ID集合
     * @param targetKey    目标标识
     * @param targetEntryKey 目标分录标识
     */
    public static void dealWriteBackInfo(List<DynamicObject> dataList, List<Long> entryIdList, String targetKey, String targetEntryKey) {
        // Trace rows are looked up for the collaboration order entries. The targetKey and
        // targetEntryKey arguments are not read.
        List<BFRow> bfRowList = BFTrackerServiceHelper.loadTargetRowIds("pur_order", "materialentry", entryIdList.toArray(new Long[0]));
        if (bfRowList.isEmpty()) {
            return;
        }
        // 协同订单ID 到bfRow列表的映射
        Map<String, BFRow> entryID_BFRowMap = new HashMap<>(bfRowList.size());
        // Rows are keyed by their source entry id. If one entry produced several target rows, the
        // last one wins.
        for (BFRow bfRow : bfRowList) {
            BFRowId bfRowId = bfRow.getSId();
            entryID_BFRowMap.put(bfRowId.getEntryId().toString(), bfRow);
        }
        for (int i = 0; i < dataList.size(); i++) {
            DynamicObjectCollection cols = dataList.get(i).getDynamicObjectCollection(ENTRYENTITY);
            for (DynamicObject col : cols) {
                // Entries are matched by their own pk. The target bill and entry ids from the
                // trace row are stored as pobillid and poentryid.
                BFRow bfRow = entryID_BFRowMap.get(col.getPkValue().toString());
                if (null != bfRow) {
                    BFRowId bfRowId = bfRow.getId();
                    col.set("pobillid", bfRowId.getBillId());
                    col.set("poentryid", bfRowId.getEntryId());
                }
            }
        }
        // All documents are saved, including those in which no entry changed.
        SRMStoreDataTraceHelper.saveStoreData(dataList.toArray(new DynamicObject[0]));
    }

    /**
     * 更新采购订单状态
     *
     * @param objs
     * @param entryKey
     */
    public static void updateScmcStatus(DynamicObject[] objs, String entryKey) {
        log.info("@@@查询采购订单start");
        // Loads the collaboration orders whose entries point to the supply-chain bills referenced
        // by objs.
        DynamicObject[] orders = getOrders(objs, entryKey);
        Map<Long, String> logstatusMap = new HashMap<>(orders.length);

        Set<String> pmApplyPkIds = new HashSet<>(orders.length);
        // Each order is keyed by the pobillid of its first entry. Orders sharing that id leave the
        // last one's logstatus in the map.
        for (int i = 0; i < orders.length; i++) {
            DynamicObject order = orders[i];
            DynamicObject orderEntry = order.getDynamicObjectCollection(ENTRYENTITY).get(0);
            logstatusMap.put(Long.valueOf(orderEntry.getString(POBILLID)), order.getString(LOGSTATUS));
            log.info("供应链订单ID" + orderEntry.getString(POBILLID));
            log.info("供应链订单ID确认状态" + order.getString(CFMSTATUS));
            log.info("供应链订单ID物流状态" + order.getString(LOGSTATUS));
            pmApplyPkIds.add(orderEntry.getString(POBILLID));
        }
        log.info("@@@查询采购订单end");
        log.info("@@@更新供应链采购订单start");
        Map<String, Object> paramMap = new HashMap<>(3);
        List<Long> pkList = new ArrayList<>(pmApplyPkIds.size());
        // The set removes duplicate bill ids, and they are converted to Long for the service call.
        for (String pk : pmApplyPkIds) {
            pkList.add(Long.valueOf(pk));
        }
        if (pkList.size() > 0) {
            // The handle is closed by try-with-resources even when a call throws. Failures are
            // logged and not rethrown, so the caller's write-back carries on.
            try (TXHandle h = TX.requiresNew()) {
                // Every order is sent with cfmstatus "D". The same parameter map is refilled for
                // each pk, so only the id list and logstatus change between calls.
                paramMap.put(CFMSTATUS, "D");
                // Each order is sent with its own logistics status.
                for (Long pk : pkList) {
                    paramMap.put(IDS, Collections.singletonList(pk));
                    paramMap.put(LOGSTATUS, logstatusMap.get(pk));
                    // One remote call per order, so a failure stops the remaining orders in this
                    // batch.
                    DispatchServiceHelper.invokeBizService( "scmc", "pm", "PmSupColService", "upOrderStatus", new Object[]{paramMap});
                }
            } catch (Exception e) {
                log.error("@@@更新采购订单状态失败-->" + ExceptionUtil.getStackTrace(e));
            }
        }
        log.info("@@@更新供应链采购订单end");
    }

    /**
     * 查询采购订单
     *
     * @param objs
     * @param entryKey
     * @return
     */
    public static DynamicObject[] getOrders(DynamicObject[] objs, String entryKey) {
        // Gathers distinct pobillid values from the given entry collection. Null, empty and "0"
        // ids are ignored.
        Set<String> poBillIdSet = new HashSet<>();
        for (DynamicObject dynamicObject : objs) {
            DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection(entryKey);
            if (dynamicObjects.size() == 0) {
                continue;
            }
            for (DynamicObject dynamicObjectinner : dynamicObjects) {
                String poBillId = dynamicObjectinner.getString(POBILLID);
                if (null == poBillId || poBillId.isEmpty() || "0".equalsIgnoreCase(poBillId)) {
                    continue;
                }
                poBillIdSet.add(poBillId);
            }
        }
        Map<String, Map<String, Object>> filterMap = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("in", poBillIdSet);
        // The filter map expresses an "in" condition on materialentry.pobillid for ORMUtil.load.
        filterMap.put("materialentry.pobillid", idMap);
        // 采购协同订单
        return ORMUtil.load("scp_order", "billno,cfmstatus,logstatus,materialentry.pobillid,materialentry.entrystatus,materialentry.poentryid", filterMap);
    }

    /**
     * 采购订单
     *
     * @return
     */
    public static DynamicObject[] getScmcOrders(Set<String> srcIdSet) {
        Map<String, Map<String, Object>> filterMap = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        // The ids are converted to Long first, so each must be numeric text or
        // NumberFormatException is thrown.
        idMap.put("in", getLongList(srcIdSet));
        filterMap.put("id", idMap);
        // 供应链采购订单
        return ORMUtil.load(PM_PURORDER, "billno,confirmstatus,logisticsstatus,id", filterMap);
    }

    /**
     * 获取币别，汇率表默认值
     *
     * @param orgId 当前核算信息ID
     * @return {"currency": id,"exratetable": id}  or null
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        // An org id of 0 returns null without any lookup. A missing company or empty accounting
        // info also gives null.
        if (orgId != 0L) {
            Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
            if (mapOrg != null && mapOrg.get("id") != null) {
                Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long) mapOrg.get("id"));
                if (map == null || map.size() == 0) {
                    return null;
                } else {
                    return map;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static Map getCurrencyDefaultValue(Long orgId) {
        // Untyped alias that returns the same map or null.
        return getCurrencyAndExRateTable(orgId);
    }

    public static boolean writeBackData(DynamicObject[] objs, String operateKey) {
        // Collects pur_order entry ids and upstream stock bill ids from the collaboration entries,
        // resolves each stock entry up the chain, and records quantities to write back.
        log.info("###startWriteBackData:" + Arrays.toString(objs));
        List<Object> poEntryIdList = new ArrayList<>();
        List<Long> imInOrRevIdList = new ArrayList<>(1024);
        Map<String, BigDecimal> srcEntryId_qtyMap = new HashMap<>();
        List<Long> srcEntryIdList = new ArrayList<>(16);
        // Entries with a null poentryid are not collected here but can still supply a stock bill
        // id.
        for (DynamicObject obj : objs) {
            DynamicObjectCollection cols = obj.getDynamicObjectCollection(ENTRYENTITY);
            for (DynamicObject entry : cols) {
                Object poEntryId = entry.get("poentryid");
                if (null != poEntryId) {
                    poEntryIdList.add(poEntryId);
                }
                // srcbillid is the header id of the upstream stock bill and feeds the id filter of
                // the query below. Blank ids are skipped and the rest are parsed as long values.
                Object inOrRevId = entry.get("srcbillid");
                if (StringUtils.isEmpty(inOrRevId.toString().trim()) || "".equals(inOrRevId.toString().trim())) {
                    continue;
                }
                imInOrRevIdList.add(Long.parseLong(inOrRevId.toString()));
            }
        }
        // Keyed by the poentryid text. The entryId field of each row is the pur_order entry that
        // later receives the summed quantity.
        Map<Object, DynamicObject> orderEntryMap = new HashMap<>();
        if (poEntryIdList.size() > 0) {
            DynamicObjectCollection srcBillObjects = OrderUtil.querySrcBillInfo(poEntryIdList);
            for (DynamicObject dynamicObject : srcBillObjects) {
                orderEntryMap.put(dynamicObject.getString("poentryid"), dynamicObject);
            }
        }
        // The entity type of the first document decides the behaviour for the whole batch, so all
        // objects must share it.
        String entityKey = objs[0].getDataEntityType().getName();
        String writePro = null;
        // pur_receipt writes to sumreceiptqty and pur_instock to suminstockqty. A delete on
        // pur_receipt_return returns true at once, and every other case throws.
        if ("pur_receipt".equals(entityKey)) {
            writePro = "sumreceiptqty";
        } else if ("pur_instock".equals(entityKey)) {
            writePro = "suminstockqty";
        } else if ("pur_receipt_return".equals(entityKey) && "delete".equals(operateKey)) {
            return true;
        } else {
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("不支持{0}反写！", "ScmcUtil_11", "scm-common"), entityKey));
        }
        //初始化检测要反写数据实体
        CheckWriteDataEntity writeData = new CheckWriteDataEntity();
        // Receipts trace to im_purreceivebill and everything else to im_purinbill. The same field
        // list is reused at every level.
        String imEntityKeyStr = entityKey.equals("pur_receipt") ? IM_PURRECEIVEBILL: IM_PURINBILL;
        String selectFields = "billentry.id entryid," +
                "billentry.srcbillentity srcbillentity, billentry.srcsysbillno srcsysbillno,billentry.srcbillentryid srcbillentryid,billentry.srcsysbillid srcsysbillid,billentry.srcsysbillentryid srcsysbillentryid";
        DynamicObjectCollection imData = QueryServiceHelper.query(imEntityKeyStr, selectFields,
                new QFilter[]{new QFilter("id", "in", imInOrRevIdList)});
        HashMap<String, String> imInOrRevMap = new HashMap<>(1024);
        Map<String, String> imInstockMap = new HashMap<>();
        Map<String, Set<Long>> entityMap = new HashMap<>(16);
        log.info("1.入库单上查单据" + imEntityKeyStr + "查询数量:" + imData.size());
        // First level: entries carrying srcsysbillentryid map straight to it. Entries without it
        // record srcbillentryid to entryid in imInstockMap so a later level can resolve them.
        imData.forEach(o1 -> {
            String srcbillentity = o1.getString("srcbillentity");
            String srcsysbillentryid = o1.getString("srcsysbillentryid");
            writeData.setSaloutBillInfoList(o1.getString("srcsysbillno"), o1.getString("srcsysbillid"), srcsysbillentryid);
            //防止直接没有下游单据，也没有采购入库单
            String srcbillentryid = o1.getString("srcbillentryid");
            String entryid = o1.getString("entryid");
            if(StringUtils.isEmpty(srcsysbillentryid)) {
                imInstockMap.put(srcbillentryid, entryid);
            } else {
                imInOrRevMap.put(entryid, srcsysbillentryid);
            }
            // Upstream entry ids are grouped by upstream entity, which decides which second-level
            // query runs.
            entityMap.computeIfAbsent(srcbillentity, k -> new HashSet<>(16)).add(o1.getLong("srcbillentryid"));
        });
        log.info("2.上游单据信息entityMap="+entityMap);
        Map<String, String> imInstock1Map = new HashMap<>();
        Set<Long> entryIdList = new HashSet<>(16);
        // The entry walk can go up to three levels: stock-in, then stock-in or receive, then
        // receive. Each level that finds srcsysbillentryid resolves back to the first-level entry
        // through the pending maps.
        if (!entityMap.isEmpty()) {
            if (entityMap.containsKey(IM_PURINBILL)) {
                DynamicObjectCollection imData2 = QueryServiceHelper.query(IM_PURINBILL, selectFields,
                        new QFilter[]{new QFilter("billentry.id", "in", entityMap.get(IM_PURINBILL))});
                log.info("2.1入库单上查单据" + IM_PURINBILL +"查询数量:" + imData2.size());
                // Upstream stock-ins that came from pm_purorderbill resolve at once. Those that
                // came from a receive bill queue their upstream entry for the third-level query.
                imData2.forEach(o1 -> {
                    String srcbillentity = o1.getString("srcbillentity");
                    if (PM_PURORDER.equals(srcbillentity)) {
                        String srcsysbillentryid = o1.getString("srcsysbillentryid");
                        String entryid = o1.getString("entryid");
                        if(StringUtils.isNotEmpty(srcsysbillentryid)) {
                            // If this stock-in entry is a pending upstream of a first-level entry,
                            // the value is stored under that first-level id and not under its own
                            // id.
                            if(imInstockMap.containsKey(entryid)) {
                                imInOrRevMap.put(imInstockMap.get(entryid), srcsysbillentryid);
                            } else {
                                imInOrRevMap.put(entryid, srcsysbillentryid);
                            }
                            writeData.setSaloutBillInfoList(o1.getString("srcsysbillno"), o1.getString("srcsysbillid"), srcsysbillentryid);
                        }
                    } else if (IM_PURRECEIVEBILL.equals(srcbillentity)) {
                        String srcsysbillentryid =  o1.getString("srcsysbillentryid");
                        writeData.setSaloutBillInfoList( o1.getString("srcsysbillno"), o1.getString("srcsysbillid"),srcsysbillentryid);
                        //防止直接没有下游单据，也没有采购入库单
                        String srcbillentryid = o1.getString("srcbillentryid");
                        String entryid = o1.getString("entryid");
                        // Receive entries with no value yet are remembered in imInstock1Map so the
                        // third level can pass their result two steps down.
                        if(StringUtils.isEmpty(srcsysbillentryid)) {
                            imInstock1Map.put(srcbillentryid, entryid);
                        } else {
                            imInOrRevMap.put(entryid, srcsysbillentryid);
                        }
                        entryIdList.add(o1.getLong("srcbillentryid"));
                    }
                });
            }
            // Receive entries found directly at the first level join the same third-level query.
            if (entityMap.containsKey(IM_PURRECEIVEBILL)) {
                entryIdList.addAll(entityMap.get(IM_PURRECEIVEBILL));
            }
        }
        log.info("3.上游单据信息entryIdList="+entryIdList+";imInstock1Map="+imInstock1Map+";imInstockMap="+imInstockMap+";imInOrRevMap="+imInOrRevMap);
        // For example, first-level A to B (in imInstockMap as B:A), B to C (in imInstock1Map as
        // C:B), and C with srcsysbillentryid S gives imInOrRevMap {A:S} through the two-step
        // lookup.
        if(!entryIdList.isEmpty()) {
            DynamicObjectCollection im3Data = QueryServiceHelper.query(IM_PURRECEIVEBILL, selectFields,
                    new QFilter[] { new QFilter("billentry.id", "in", entryIdList)});
            log.info("3.1 入库单上查单据" + IM_PURRECEIVEBILL + "查询数量:" + im3Data.size());
            im3Data.forEach(dyn -> {
                String srcsysbillentryid = dyn.getString("srcsysbillentryid");
                String entryid = dyn.getString("entryid");
                if (StringUtils.isNotEmpty(srcsysbillentryid)) {
                    if(imInstock1Map.containsKey(entryid) && imInstockMap.containsKey(imInstock1Map.get(entryid))) {
                        imInOrRevMap.put(imInstockMap.get(imInstock1Map.get(entryid)), srcsysbillentryid);
                    }
                    // The result is also stored under C itself or under a one-step link, so
                    // entries at several depths can find it.
                    if (imInstockMap.containsKey(entryid)) {
                        imInOrRevMap.put(imInstockMap.get(entryid), srcsysbillentryid);
                    } else {
                        imInOrRevMap.put(entryid, srcsysbillentryid);
                    }
                    writeData.setSaloutBillInfoList(dyn.getString("srcsysbillno"), dyn.getString("srcsysbillid"), srcsysbillentryid);
                }
            });
        }
        // Second pass over the collaboration entries. Only entries with a non-empty poentryid
        // contribute quantities.
        for (DynamicObject obj : objs) {
            DynamicObjectCollection cols = obj.getDynamicObjectCollection(ENTRYENTITY);
            for (DynamicObject entry : cols) {
                Object srcPoEntryId = entry.get("poentryid");
                if (null == srcPoEntryId){
                    continue;
                }
                String srcEntryIdStr = String.valueOf(srcPoEntryId);
                if (srcEntryIdStr.isEmpty()) {
                    continue;
                }
                // The entry quantity goes to writeData under the resolved srcsysbillentryid of the
                // entry's srcentryid, and under the entry and document ids.
                BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get("qty"));
                writeData.setSaloutWriteBackMapOne(imInOrRevMap.get(entry.getString("srcentryid")),qty);
                writeData.setWriteData(srcEntryIdStr,entry.getPkValue().toString(),qty);
                writeData.setEntryIdBillIdMap(entry.getPkValue().toString(),obj.getPkValue().toString());
                writeData.setSrcEntityKey(entityKey);
                writeData.setTarEntityKey("pur_saloutstock");
                // Quantities are summed per pur_order entry. For example, two entries with qty 3
                // and 2 on entry "77" give {"77": 5}, and the id list holds 77 twice.
                DynamicObject poBillEntry = orderEntryMap.get(srcEntryIdStr);
                String poEntryId = null;
                if (poBillEntry != null) {
                    poEntryId = poBillEntry.getString("entryId");
                    if (null != srcEntryId_qtyMap.get(poEntryId)) {
                        srcEntryId_qtyMap.put(poEntryId,
                                srcEntryId_qtyMap.get(poEntryId).add(qty));
                    } else {
                        srcEntryId_qtyMap.put(poEntryId, qty);
                    }
                    srcEntryIdList.add(Long.valueOf(poEntryId));
                }
            }
        }
        log.info("###srcEntryIdList:"+ CommonUtil.collection2str(poEntryIdList)+";saloutWriteBackMap="+
                writeData.getSaloutWriteBackMap());
        // The write-back to pur_order runs only when at least one entry was mapped, and it adds
        // the summed quantities into the chosen field.
        if (srcEntryIdList.size() > 0) {
            Map<String, List<String>> proListMap = new HashMap<>(1);
            ArrayList<String> proList = new ArrayList<>();
            proList.add(writePro);
            proListMap.put(ENTRYENTITY, proList);
            WriteBackUtil.writeBackBillForPurOrder("pur_order", proListMap, srcEntryIdList,
                    srcEntryId_qtyMap,operateKey);
            //更新物流状态
            log.info("###更新物流状态");
            Boolean scconsistencyservice = ParamConfigUtil.getCacheBooleanParamConfig("scconsistencyservice");
            // Order status is pushed only when ApiConfigUtil.hasCQScmConfig() is true and the
            // scconsistencyservice parameter is false.
            if (ApiConfigUtil.hasCQScmConfig() && !scconsistencyservice) {
                updateScmcStatus(objs, ENTRYENTITY);
            }
        }
        log.info("###更新关联收货数量");
        // The receipt or stock quantity update runs even when no pur_order entry was found, using
        // the details gathered in writeData.
        SaloutUtil.updateReciptQtyOrInstockQtyEx(writeData,writePro,operateKey);
        // Every path that does not throw ends by returning true.
        return true;
    }
}
