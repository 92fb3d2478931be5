/*
 * Pushes source bills to target bills through the conversion service, then either adjusts and
 * re-saves the generated targets or saves, submits and audits them. pushBill reads the material
 * entries of one bill number and builds the selected rows plus an auto-fill flag map passed as a
 * custom parameter. It calls pushAndSave, reloads the targets, sets supplier, creator and
 * turnscount, then copies per-entry price data from srcPriceMap along tracker links from source
 * entry to target entry. It recalculates amounts and saves again, deleting the targets if that
 * save fails. pushToTargetAuditBill chains pushBillResult, loadTargetDataObjects, save, submit and
 * audit, and each step works on the IDs the step before it succeeded with.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.cal.Cal4MultCurrencyObj;

/**
 * @className: BillPushAssistUtil
 * @description: 单据操作辅助类 && 动态表单下推辅助类
 */
public final class BillPushAssistUtil {
    /**
     * Only pushToTargetAuditBill writes to this logger, at info level, for progress and failure
     * messages.
     */
    private static Log log = LogFactory.getLog(BillPushAssistUtil.class);


    /**
     * <p>Description.构建协同单据的下推和保存逻辑</p>
     *
     * @param billNo
     * @param srcEntityKey
     * @param targetEntityKey
     * @return
     */
    public static Map<String, Object> pushBill(String billNo, String srcEntityKey, String targetEntityKey,
                                               HashMap<Long, Map<String, Object>> srcPriceMap, Map<String, Long> supplierMap) {
        // Keyed by the source billNo. The value is the target primary key on success, or an error
        // text when the push or the second save fails. The map stays empty when no source rows
        // match or the push returns null.
        Map<String, Object> resultMap = new HashMap<>();

        // 协同单据的下推和保存
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcEntityKey);
        pushArgs.setTargetEntityNumber(targetEntityKey);
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> selectedRowList = new ArrayList<>();
        Map<String, String> autoBillNoMap = new HashMap<>();
        // The query returns one row per material entry, ordered by entry seq, so the selected rows
        // follow the source entry order. The "in" filter is given the single billNo string.
        try (final DataSet dataSet =
                 QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), srcEntityKey,
                         "id,billno,isautofillprice,turns,materialentry.id entryid,materialentry.newestturns newestturns",
                         new QFilter[]{new QFilter("billno", "in", billNo)}, "materialentry.seq asc");) {
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                ListSelectedRow listSelectedRow = new ListSelectedRow();
                // The value becomes "1" when auto-fill price is on. Otherwise it becomes "0" only
                // for a row whose newestturns is blank or equals turns, and rows that match
                // neither leave the map unchanged. Example: with turns "2" and entries with
                // newestturns "3" and "2", the second row puts "0". A bill with no qualifying row
                // gets no entry.
                if (row.getBoolean("isautofillprice")) {
                    autoBillNoMap.put(row.getString("billno"), "1");
                } else {
                    if (StringUtils.equals(row.getString("turns"), row.getString("newestturns")) || StringUtils.isBlank(row.getString("newestturns"))) {
                        autoBillNoMap.put(row.getString("billno"), "0");
                    }
                }
                listSelectedRow.setEntryEntityKey("materialentry");
                listSelectedRow.setEntryPrimaryKeyValue(row.getLong("entryid"));
                listSelectedRow.setPrimaryKeyValue(row.getLong("id"));
                selectedRowList.add(listSelectedRow);
            }
        }
        // Conversion-side code can read the flags through the custom parameters as a JSON string.
        // This only works because the flags are put into the map before pushAndSave runs.
        pushArgs.getCustomParams().put("autoBillNoMap", JacksonJsonUtil.toJSON(autoBillNoMap));
        // With no source rows nothing is pushed, and the caller gets an empty map.
        if (!selectedRowList.isEmpty()) {
            pushArgs.setSelectedRows(selectedRowList);
            ConvertOperationResult result = null;
            //调用下推方法
            try {
                result = ConvertServiceHelper.pushAndSave(pushArgs);
            } catch (Exception e) {
                // Any failure inside pushAndSave is rethrown as a KDException with a localized
                // message, and the original exception message is passed as the argument.
                throw new KDException(new ErrorCode("push error",
                        ResManager.loadKDString("下推发生了错误，请再次执行", "BillPushAssistUtil_0", "scm-common", new Object[0])),
                        new Object[]{e.getMessage()});
            }
            Map<Long, Map<String, Object>> targetPriceMap = new HashMap<>();
            if (result != null) {
                if (result.isSuccess()) {
                    // In the inquiry-to-quote case the targets are loaded with the quo_quote type
                    // instead of targetEntityKey. The same case later fills a blank billno from
                    // the code rule and clears bizstatus before saving.
                    boolean flag = srcEntityKey.equals("sou_inquiry") && targetEntityKey.equals("sou_quote");
                    DynamicObject[] targetData = BusinessDataServiceHelper.load(
                            result.getTargetBillIds().toArray(new Object[0]), EntityMetadataCache.
                                    getDataEntityType(flag ? "quo_quote" : targetEntityKey));
                    // These are the supplier IDs bound to the current user's business partner.
                    // They serve as the fallback supplier and also filter the turnscount lookup.
                    List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
                    Map<Object, DynamicObject> supMap = BusinessDataServiceHelper.
                            loadFromCache("bd_supplier", new QFilter[]{new QFilter("id", "in", supIdList)});
                    for (DynamicObject dyo : targetData) {
                        // supplierMap must hold a non-null "supplier" value, because it is unboxed
                        // for this comparison. A positive ID wins. Otherwise the first of the
                        // user's suppliers is used, and if there is none the supplier is left as
                        // the push produced it.
                        if (supplierMap.get("supplier") > 0) {
                            dyo.set("supplier", BusinessDataServiceHelper.loadSingleFromCache(supplierMap.get("supplier"), "bd_supplier"));
                            dyo.set("bizpartner_id", BizPartnerUtil.getBizPartnerBySupplier(supplierMap.get("supplier")));
                        } else if (null != supIdList && supIdList.size() >= 1) {
                            dyo.set("supplier", supMap.get(supIdList.get(0)));
                            dyo.set("bizpartner_id", BizPartnerUtil.getBizPartnerBySupplier(supIdList.get(0)));
                        }
                        // The creator is overwritten with the current user whichever supplier
                        // branch ran.
                        dyo.set("creator", RequestContext.get().getUserId());
                    }
                    processTurnsCountInfo(srcEntityKey, targetData, billNo, supIdList);
                    // These option variables apply only to the second save below.
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("isStrict", "false");
                    option.setVariableValue("ishasright", String.valueOf(true));
                    // 根据来源分录找到下推生成的目标分录，对应来源价格数据
                    List<BFRow> targetRowIds = BFTrackerServiceHelper.loadTargetRowIds(srcEntityKey, "materialentry",
                            srcPriceMap.keySet().toArray(new Long[0]));
                    // Re-keys the price data to target entries. Example: if source entry 101
                    // produced target entry 501, then srcPriceMap {101: data} becomes
                    // targetPriceMap {501: data}. Links whose source is not in srcPriceMap are
                    // skipped.
                    for (BFRow bfRow : targetRowIds) {
                        Long sid = bfRow.getSId().getEntryId();
                        Long id = bfRow.getId().getEntryId();
                        if (srcPriceMap.containsKey(sid)) {
                            targetPriceMap.put(id, srcPriceMap.get(sid));
                        }
                    }
                    Cal4MultCurrencyObj cal4MultCurrencyObj = new Cal4MultCurrencyObj();
                    for (DynamicObject quobill : targetData) {
                        // Targets of the quote case may come back without a number, so one is
                        // taken from the coding rule for the bill's org before saving.
                        if (flag && StringUtils.isBlank(quobill.getString("billno"))) {
                            String readNumber = CodeRuleServiceHelper.getNumber(quobill.getDataEntityType().getName(), quobill, quobill.getString("org.id"));
                            quobill.set("billno", readNumber);
                        }
                        Long pkVal = quobill.getLong("id");
                        DynamicObjectCollection materialColl = quobill.getDynamicObjectCollection("materialentry");

                        // 直接赋值
                        Set<String> standardProps = getStandardProps();
                        for (DynamicObject materialEntry : materialColl) {
                            if (null != materialEntry) {
                                // The lookup relies on the entry primary key matching the Long
                                // keys built from the tracker rows. Entries with no price data
                                // keep the values the push gave them.
                                Map<String, Object> dataMap = targetPriceMap.get(materialEntry.getPkValue());
                                if (null != dataMap) {
                                    materialEntry.set("price", dataMap.get("price"));
                                    materialEntry.set("qty", dataMap.get("qty"));
                                    materialEntry.set("taxrate", dataMap.get("taxrate"));
                                    materialEntry.set("taxrateid", dataMap.get("taxrateid"));
                                    materialEntry.set("taxprice", dataMap.get("taxprice"));
                                    materialEntry.set("note", dataMap.get("note"));
                                    materialEntry.set("minorderqty", dataMap.get("minorderqty"));
                                    materialEntry.set("purleadday", dataMap.get("purleadday"));
                                    //多币种赋值
                                    setMultEntryInfo(materialEntry, dataMap);
                                    Set<Map.Entry<String, Object>> entries = dataMap.entrySet();
                                    for (Map.Entry<String, Object> entry : entries) {
                                        String prop = entry.getKey();
                                        // Extra keys are copied by name only when the entry type
                                        // defines that property, so unknown keys in dataMap are
                                        // ignored.
                                        if (!standardProps.contains(prop)
                                                && materialEntry.getDynamicObjectType().getProperties().containsKey(prop)) {
                                            materialEntry.set(prop, entry.getValue());
                                        }
                                    }
                                }
                            }
                        }
                        // Amounts are recalculated from the newly set price, qty and tax rate
                        // before cost is calculated.
                        cal4MultCurrencyObj.reCalBill(quobill, "materialentry");
                        Cal4MultCurrencyObj.calCost(quobill, "materialentry");
                        // Each target overwrites the same billNo key, so with several targets only
                        // the last primary key is kept.
                        resultMap.put(billNo, pkVal);
                    }
                    // The quote targets are saved with bizstatus cleared.
                    if (flag) {
                        for (DynamicObject obj : targetData) {
                            obj.set("bizstatus", null);
                        }
                    }
                    // All targets are saved as one batch under the first object's entity type. On
                    // failure the messages are joined one per line, and the prefix "number:" of
                    // the first target is removed, so "Q001:price required" becomes "price
                    // required". Then every target generated by this push is deleted.
                    if (targetData.length > 0) {
                        OperationResult operationResult = SaveServiceHelper.
                                saveOperate("save", targetData[0].getDataEntityType().getName(), targetData, option);
                        if (!operationResult.isSuccess()) {
                            List<IOperateInfo> resultInfo = operationResult.getAllErrorOrValidateInfo();
                            StringBuilder sb = new StringBuilder();
                            resultInfo.forEach(error -> {
                                sb.append(error.getMessage()).append('\n');
                            });
                            // The target bill number plus ":" is stripped from the messages.
                            resultMap.put(billNo, sb.toString().replace(targetData[0].getString("billno") + ":", ""));
                            DeleteServiceHelper.delete(targetData[0].getDataEntityType(), targetData);
                        }
                    }
                } else {
                    // When the conversion itself reports failure, its message is returned, and
                    // nothing is loaded or saved.
                    resultMap.put(billNo, result.getMessage());
                }
            }
        }
        return resultMap;
    }

    /**
     * Copies the quote currency and exchange rate as given, without conversion. The recalculation
     * in pushBill runs after this copy.
     */
    private static void setMultEntryInfo(DynamicObject materialEntry, Map<String, Object> dataMap) {
        materialEntry.set("quotecurr", dataMap.get("quotecurr"));
        materialEntry.set("quotecurr_id", dataMap.get("quotecurr_id"));
        materialEntry.set("exrate", dataMap.get("exrate"));
    }

    /**
     * Sets every target's turnscount from the entry count of the source bill row whose supplier is
     * among supIdList and that is marked canshow. The value is "1" when no such row exists or its
     * count is blank. Every target gets the same value, and a null array changes nothing.
     */
    public static void processTurnsCountInfo(String srcEntityKey, DynamicObject[] targetData, String billNo, List<Long> supIdList) {
        if (targetData != null) {
            DynamicObject info = QueryServiceHelper.queryOne(srcEntityKey, "id,entryentity.entrycount",
                    new QFilter[]{new QFilter("billno", "in", billNo).and("entryentity.supplier", "in", supIdList)
                            .and("entryentity.canshow", "=", Boolean.TRUE)});
            if (null == info) {
                for (DynamicObject target : targetData) {
                    target.set("turnscount", "1");
                }
            } else {
                String turns = info.getString("entryentity.entrycount");
                for (DynamicObject target : targetData) {
                    // The blank check gives the same result on every pass, so the first target's
                    // value holds for all.
                    turns = StringUtils.isBlank(turns) ? "1" : turns;
                    target.set("turnscount", turns);
                }
            }
        }
    }

    /**
     * <p>Description.单据查询字段</p>
     *
     * @return
     */
    public static String getSelectFilds() {
        // Builds a comma-separated select list of header fields, the material entry itself, and
        // its price, amount, tax and ordering fields. There is no trailing comma.
        StringBuilder sb = new StringBuilder();
        sb.append("id").append(',').append("billno").append(',').append("supplier").append(',').append("taxtype")
                .append(',').append("bizpartner").append(',').append("paycond").append(',').append("settletype")
                .append(',').append("curr").append(',').append("sumtaxamount").append(',').append("sumamount")
                .append(',').append("sumtax").append(',').append("totalamount").append(',').append("sumcost")
                .append(',').append("creator").append(',').append("materialentry").append(',')
                .append("materialentry").append('.').append("qty").append(',')
                .append("materialentry").append('.').append("price").append(',')
                .append("materialentry").append('.').append("amount").append(',')
                .append("materialentry").append('.').append("dctrate").append(',')
                .append("materialentry").append('.').append("dctamount").append(',')
                .append("materialentry").append('.').append("taxprice")
                .append(',').append("materialentry").append('.').append("taxrate")
                .append(',').append("materialentry").append('.').append("tax")
                .append(',').append("materialentry").append('.').append("taxamount")
                .append(',').append("materialentry").append('.').append("note")
                .append(',').append("materialentry").append('.').append("minorderqty")
                .append(',').append("materialentry").append('.').append("purleadday");
        return sb.toString();
    }

    /**
     * <p>Description.公共方法封装下推逻辑</p>
     *
     * @param billColl
     * @param srcEntityKey
     * @param targetEntityKey
     * @return
     */
    public static ConvertOperationResult pushBillResult(DynamicObjectCollection billColl, String srcEntityKey,
                                                        String targetEntityKey) {
        ConvertOperationResult result;
        // A null collection returns null. An empty collection still pushes with no rows selected.
        // Each element must carry "id" and "entryid", and the entry key is fixed to materialentry.
        // The targets are only generated, not saved, and no conversion report is built.
        if (null != billColl) {
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber(srcEntityKey);
            pushArgs.setTargetEntityNumber(targetEntityKey);
            pushArgs.setBuildConvReport(false);
            List<ListSelectedRow> selectedRowList = new ArrayList<>();
            for (DynamicObject billData : billColl) {
                ListSelectedRow row = new ListSelectedRow();
                row.setEntryEntityKey("materialentry");
                row.setEntryPrimaryKeyValue(billData.getLong("entryid"));
                row.setPrimaryKeyValue(billData.getLong("id"));
                selectedRowList.add(row);
            }
            pushArgs.setSelectedRows(selectedRowList);
            result = ConvertServiceHelper.push(pushArgs);
            return result;
        }
        return null;
    }

    /**
     * Selects every entry of srcEntryKey in each given bill. A null or empty list returns null
     * without pushing. The targets are generated in memory only, and the caller must save them.
     */
    public static ConvertOperationResult pushBillResult(List<DynamicObject> objs, String srcEntityKey, String srcEntryKey, String targetEntityKey) {
        ConvertOperationResult result = null;
        if (null != objs && !objs.isEmpty()) {
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber(srcEntityKey);
            pushArgs.setTargetEntityNumber(targetEntityKey);
            pushArgs.setBuildConvReport(true);
            List<ListSelectedRow> selectedRowList = new ArrayList<>();
            for (DynamicObject bill : objs) {
                DynamicObjectCollection cols = bill.getDynamicObjectCollection(srcEntryKey);
                for (DynamicObject col : cols) {
                    ListSelectedRow row = new ListSelectedRow();
                    row.setPrimaryKeyValue(bill.getPkValue());
                    row.setEntryEntityKey(srcEntryKey);
                    row.setEntryPrimaryKeyValue(col.getPkValue());
                    selectedRowList.add(row);
                }
            }
            pushArgs.setSelectedRows(selectedRowList);
            result = ConvertServiceHelper.push(pushArgs);
        }
        return result;
    }

    /**
     * 下推并保存、提交、审核目标单据
     *
     * @param objs            来源单据对象
     * @param srcEntityKey    来源单据实体标识
     * @param srcEntryKey     来源单据分录实体标识
     * @param targetEntityKey 目标单据实体标识
     * @return 最终审核通过的目标单据对象
     */
    public static List<DynamicObject> pushToTargetAuditBill(List<DynamicObject> objs, String srcEntityKey, String srcEntryKey,
                                                            String targetEntityKey) {
        log.info("###开始执行下推 pushToTargetAuditBill");
        List<DynamicObject> targetObjs = new ArrayList<DynamicObject>();
        // 下推
        ConvertOperationResult result = pushBillResult(objs, srcEntityKey, srcEntryKey, targetEntityKey);
        // A null result, a failed push, or a failure at any later step leaves the returned list
        // empty. No exception is thrown, and the reason is only logged.
        if (result != null && result.isSuccess()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            option.setVariableValue("ishasright", String.valueOf(true));
            // 保存
            List<DynamicObject> targetData = loadTargetDataObjects(result, targetEntityKey);
            OperationResult opResult = SaveServiceHelper.saveOperate(targetEntityKey,
                    targetData.toArray(new DynamicObject[0]), option);
            if (opResult.isSuccess()) {
                // 提交
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", targetEntityKey,
                        opResult.getSuccessPkIds().toArray(), option);
                // Audit goes on when at least one bill was submitted, and bills whose submit
                // failed then stay saved. Only when no submit succeeded are the failed bills
                // deleted.
                if (submitResult.getSuccessPkIds().size() > 0) {
                    // 审核
                    OperationResult auditResult = OperationServiceHelper.executeOperate("audit", targetEntityKey,
                            submitResult.getSuccessPkIds().toArray(), option);
                    if (auditResult.isSuccess()) {
                        // Returns the in-memory saved objects whose IDs passed audit, not a reload
                        // from the database. A failed audit result returns nothing, even if some
                        // bills were audited.
                        targetObjs = DynamicObjectUtil.getDataByIdList(targetData, auditResult.getSuccessPkIds());
                        log.info("###@单据审核成功!");
                    } else {
                        // 审核异常
                        log.info("###单据审核异常：" + auditResult.getMessage());
                    }
                } else {
                    // 提交异常
                    log.info("###单据提交异常：" + submitResult.getMessage());
                    List<Object> errorPkIds = new ArrayList<>();
                    errorPkIds.addAll(submitResult.getValidateResult().getErrorPkIds());
                    log.info("###删除提交中断的数据：" + errorPkIds.size());
                    if (errorPkIds.size() > 0) {
                        // The delete runs with default options, without the isStrict and
                        // ishasright variables used for the other steps.
                        OperationServiceHelper.executeOperate("delete", targetEntityKey, errorPkIds.toArray(),
                                OperateOption.create());
                    }
                }
            } else {
                // 保存失败
                log.info("###单据保存失败：" + opResult.getMessage());
            }
        } else if (result != null) {
            log.info("###单据失败：" + result.getMessage());
        }
        return targetObjs;
    }

    /**
     * <p>Description.加载下推单据对象</p>
     *
     * @param result
     * @param targetEntityKey
     * @return
     */
    public static List<DynamicObject> loadTargetDataObjects(ConvertOperationResult result, String targetEntityKey) {
        // The target type is resolved up front, and the provider fills reference fields such as
        // base data through BusinessDataServiceHelper when the result builds the target objects.
        final MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntityKey);
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
            }
        };
        List<DynamicObject> targetData = new ArrayList<>();
        // A failed conversion yields an empty list rather than null, so callers can convert it to
        // an array directly.
        if (result.isSuccess()) {
            targetData = result.loadTargetDataObjects(refDataProvider, mainType);
        }
        return targetData;
    }

    /**
     * 已单独赋值的分录字段，其余字段按名称直接赋值
     */
    private static Set<String> getStandardProps() {
        // A new set is built on each call, so callers may change it without affecting other calls.
        final HashSet<String> set = new HashSet<>();
        set.add("price");
        set.add("taxprice");
        set.add("taxrate");
        set.add("taxrateid");
        set.add("note");
        set.add("qty");
        set.add("taxtype");
        set.add("minorderqty");
        set.add("purleadday");
        return set;
    }

}
