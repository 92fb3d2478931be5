/*
 * Static helpers for mall purchase orders. Config getters read system-control parameters and fall
 * back to fixed defaults when a value is blank. Platform lookups load the enabled, open admission
 * record (pmm_ecadmit) for a platform code and read its unit, currency, supplier or standard, with
 * fallbacks when there is none. The auto-receive flow loads recent confirmed pur_order bills, asks
 * JDOrderUtil for the states of the referenced external orders using a tenant access token, and
 * keeps entries whose state is "1". Those entries are then either sent as a receipt payload
 * through ApiUtil.purSaloutToRec or pushed from pm_purorderbill into receipt or inbound bills that
 * are saved, submitted and audited.
 */
package kd.scm.common.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.entity.JdOrderInfo;
import kd.scm.common.enums.MalStatusEnum;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.jd.util.JDAccessTokenUtil;

/**
 * Holds no instance state; the logger and the TO_RECEIVE action name are the only fields, so every
 * method can be called on its own.
 */
public class MalOrderUtil {

    private static final Log log = LogFactory.getLog(MalOrderUtil.class);
    /**
     * Sent as the "action" value of each payload built in callEASInterface.
     */
    private static final String TO_RECEIVE = "toReceive";

    /**
     * Builds one pmm_prodmanage object and saves it in a single call, with origin, status, enable,
     * source and mallStatus set to fixed values whatever the inputs are.
     */
    @Deprecated
    public static void saveProduct(String number, String name, List img) {
        DynamicObject prod = ORMUtil.newDynamicObject("pmm_prodmanage");
        prod.set("number", number);
        prod.set("name", name);
        // The null test sits in the loop condition, so a null or empty img list saves the product
        // with no thumbnail and no pictures.
        for (int i = 0; null != img && i < img.size(); i++) {
            if (i == 0) {
                prod.set("thumbnail", img.get(i));
            } else {
                // For i >= 1 the key is "picture" + i, so img[1] goes to picture1 and img[2] to
                // picture2; a list of 3 fills thumbnail, picture1 and picture2.
                String pictureKey = "picture" + i;
                prod.set(pictureKey, img.get(i));
            }
        }
        prod.set("origin", 1);
        prod.set("status", "C");
        prod.set("enable", "1");
        prod.set("source", "2");
        prod.set("mallStatus", MalStatusEnum.C.getVal());
        DynamicObject[] prods = { prod };
        SaveServiceHelper.save(prod.getDataEntityType(), prods);
    }

    /**
     * A blank or missing bizflow_param value falls back to "1", so callers never get null.
     */
    public static String getBizFlowParam() {
        String bizflow = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "bizflow_param");
        log.info("@@@getBizFlowParam,参数是业务流程配置" + bizflow);
        return StringUtils.isBlank(bizflow) ? "1" : bizflow;
    }

    /**
     * A blank generateorder value falls back to "1".
     */
    public static String getGenerateErpBill() {
        String generateErpBill = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "generateorder");
        log.info("@@@getGenerateErpBill,参数是否生成ERP订单" + generateErpBill);
        return StringUtils.isBlank(generateErpBill) ? "1" : generateErpBill;
    }

    /**
     * Unlike the other getters, a blank confirmorder value falls back to "2".
     */
    public static String confirmOrder() {
        String confirmOrder = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "confirmorder");
        log.info("@@@confirmOrder,参数是否确认订单" + confirmOrder);
        return StringUtils.isBlank(confirmOrder) ? "2" : confirmOrder;
    }

    /**
     * Boolean.parseBoolean gives false for null or any text other than "true" in any letter case,
     * so an unset parameter means false.
     */
    public static boolean getDefaultMalVersion() {
        String defaultVersion = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestversion");
        return Boolean.parseBoolean(defaultVersion);
    }

    /**
     * Matches either of the two platform enum values; because equals is called on the enum value,
     * a null platform returns false here and in the checks below.
     */
    public static boolean isJD(String platform) {
        return EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)
                || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform);
    }

    public static boolean isSN(String platform) {
        return EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(platform);
    }

    public static boolean isXY(String platform) {
        return EcPlatformEnum.ECPLATFORM_XY.getVal().equals(platform);
    }

    public static boolean isCG(String platform) {
        return EcPlatformEnum.ECPLATFORM_CG.getVal().equals(platform);
    }

    public static boolean isDL(String platform) {
        return EcPlatformEnum.ECPLATFORM_DL.getVal().equals(platform);
    }

    /**
     * Picks the entry field used to find orders by external order id. For example, an isJD
     * platform with latestversion "true" gives entryentity.order.number, with latestversion unset
     * gives entryentity.jdorder.number, an isSN platform gives entryentity.order.orderid, and any
     * other platform also gives entryentity.jdorder.number.
     */
    public static String getOrderFilterKeyByEcOrderId(String platform) {
        boolean isNewMalVersion = MalOrderUtil.getDefaultMalVersion();
        if (MalOrderUtil.isJD(platform)) {
            if (isNewMalVersion) {
                return "entryentity.order.number";
            }
            return "entryentity.jdorder.number";
        } else if (MalOrderUtil.isSN(platform)) {
            return "entryentity.order.orderid";
        } else {
            return "entryentity.jdorder.number";
        }
    }

    public static String getDefaultCurrency() {
        Map<String, Object> defaultCurrency =
                (Map<String, Object>)ParamUtil.getParamObj("UUPIH+47DAK", "defaultcurrency");
        log.info("@@@getDefaultCurrency,参数默认币别" + defaultCurrency);
        // A present parameter returns its "id" entry as text; if the map has no "id",
        // String.valueOf turns the null into the text "null".
        return StringUtils.isBlank(defaultCurrency) ? "" : String.valueOf(defaultCurrency.get("id"));
    }

    public static String getDefaultPrice() {
        String defaultPrice = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "defaultprice");
        log.info("@@@getDefaultPrice,参数电商显示价格" + defaultPrice);
        return StringUtils.isBlank(defaultPrice) ? "1" : defaultPrice;
    }

    public static String getJDUnit() {
        Map<String, Object> jdunit = (Map<String, Object>)ParamUtil.getParamObj("UUPIH+47DAK", "jdunit");
        log.info("@@@getJDUnit,京东商品计量单位" + jdunit);
        // Same pattern as getDefaultCurrency: an empty string when the parameter is blank,
        // otherwise the "id" entry as text.
        return StringUtils.isBlank(jdunit) ? "" : String.valueOf(jdunit.get("id"));
    }

    /**
     * Reads mesureunits.id from the platform's admission record; with no record the fixed id 11 is
     * returned.
     */
    public static Long getEcUnitId(String source) {
        DynamicObject dyo = MalOrderUtil.getAuthDyo(source);
        return dyo != null ? dyo.getLong("mesureunits.id") : 11L;
    }

    /**
     * Tries the admission record first, then the defaultcurrency parameter parsed as a long, then
     * 1. The parameter is read twice, and Long.parseLong throws NumberFormatException if its id is
     * not numeric.
     */
    public static Long getEcCurrencyId(String source) {
        DynamicObject dyo = MalOrderUtil.getAuthDyo(source);
        return dyo != null ? dyo.getLong("currency.id")
                : StringUtils.isBlank(getDefaultCurrency()) ? 1L : Long.parseLong(getDefaultCurrency());
    }

    /**
     * With no admission record, the built-in supplier for the platform code is returned, or 0 for
     * codes getDefaultSupplier does not list.
     */
    public static Long getEcSupplierId(String source) {
        DynamicObject dyo = MalOrderUtil.getAuthDyo(source);
        return dyo != null ? dyo.getLong("malsupplier.id") : getDefaultSupplier(source);
    }

    /**
     * Returns the whole admission record, or null when the platform has none.
     */
    public static DynamicObject getEcSupplier(String source) {
        return MalOrderUtil.getAuthDyo(source);
    }

    /**
     * Matches on platform code with openstatus "2" and enable "1" and loads through the cache.
     * Every getter above calls this again instead of sharing one result.
     */
    private static DynamicObject getAuthDyo(String source) {
        QFilter filter = new QFilter("platform", "=", source);
        filter.and(new QFilter("openstatus", "=", "2"));
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject dyo =
                BusinessDataServiceHelper.loadSingleFromCache("pmm_ecadmit", new QFilter[] { filter });
        return dyo;
    }

    // built-in supplier ids used when the platform has no admission record
    private static Long getDefaultSupplier(String source) {
        // A String switch throws NullPointerException on a null source. Codes other than "2", "3"
        // and "4" give 0.
        switch (source) {
            case "2":
                return Long.parseLong("486095512240421888");
            case "3":
                return Long.parseLong("968563370657601536");
            case "4":
                return Long.parseLong("968565068528637952");
            default:
                return 0L;
        }
    }

    /**
     * Falls back to 0 when the platform has no admission record.
     */
    public static Long getDefualtStandard(String source) {
        DynamicObject dyo = MalOrderUtil.getAuthDyo(source);
        return dyo != null ? dyo.getLong("standard.id") : 0L;
    }

    public static void autoRrecive() {
        // The logstatus list leaves out "E", so orders in that state are not picked up again.
        QFilter logFilter = new QFilter("logstatus", "in", new String[] { "A", "B", "C", "D", "F" });
        QFilter srcFilter =
                new QFilter("srctype", "=", ProductSourceEnum.PRODUCTSOURCE_JD.getVal());
        QFilter statesFilter = new QFilter("billstatus", "=", "C");
        QFilter cfmFilter = new QFilter("cfmstatus", "=", "B");
        // Only orders audited within roughly the last three months, as computed by DateUtil, are
        // taken.
        QFilter dateFilter = new QFilter("auditdate", ">=",
                DateUtil.getPreviousSomeMonthStingDate(new Date(), 3));
        String selectProperties =
                "id,billno,creator,org,materialentry.qty,materialentry.jdorder,materialentry.poentryid,materialentry.entryrcvorg,"
                        + "materialentry.pobillid,materialentry.unit,materialentry.basicunit,materialentry.purtype";
        DynamicObject[] purOrders = BusinessDataServiceHelper.load("pur_order", selectProperties,
                new QFilter[] { logFilter, srcFilter, statesFilter, cfmFilter, dateFilter }, "billdate desc");
        log.info("$$$$$$$purOrders:" + purOrders.length + ",dateFilter:" + dateFilter);
        // The token is fetched only when at least one order matched. If both configs exist, only
        // the hasEASConfig path runs. If neither exists, the loaded orders are left untouched.
        if (purOrders.length > 0) {
            String tenantId = RequestContext.get().getTenantId();
            String token = JDAccessTokenUtil.getAccessTokenByKD(tenantId);
            if (ApiConfigUtil.hasEASConfig()) {
                generateEAS(purOrders, token);
            } else if (ApiConfigUtil.hasCQScmConfig()) {
                generateCQScm(purOrders, token);
            }
        }
    }

    /**
     * Gathers the po entry ids of each order and maps each po entry id to its external order
     * number. It then fetches all order states in one call and pushes only the entries whose order
     * is in state "1". Each order is pushed inside its own try, so one failure is logged as a
     * warning and the remaining orders still run.
     */
    public static void generateCQScm(DynamicObject[] purOrders, String token) {
        log.info("$$$$$$$生成供应链收货/入库单开始");
        Map<String, List<String>> dataMap = new HashMap<>(purOrders.length);
        Map<String, String> entryJdIdMap = new HashMap<>();
        Map<String, String> pushParamMap = new HashMap<>(purOrders.length);
        Set<String> jdOrderSet = new HashSet<>();
        for (DynamicObject order : purOrders) {
            DynamicObjectCollection orderEntries = order.getDynamicObjectCollection("materialentry");
            List<String> entryOrderIds = new ArrayList<>(orderEntries.size());
            String pk = order.getString("id");
            for (DynamicObject entry : orderEntries) {
                String jdOrderId = entry.getString("jdorder.number");
                String poentryId = entry.getString("poentryid");
                if (!StringUtils.isBlank(jdOrderId)) {
                    // An entry is taken only when it has both an order number and a poentryid,
                    // because the poentryid is the id pushed later.
                    if (!StringUtils.isBlank(poentryId)) {
                        jdOrderSet.add(jdOrderId);
                        entryOrderIds.add(poentryId);
                        entryJdIdMap.put(poentryId, jdOrderId);
                    }
                }
            }
            dataMap.put(pk, entryOrderIds);
            // The check type is read from the first entry only, so all entries of one order go to
            // the same target bill type.
            pushParamMap.put(pk, orderEntries.get(0).getString("purtype.checktype"));
        }
        log.info("$$$$$$$京东订单号：jdOrderSet" + jdOrderSet);
        if (jdOrderSet.size() > 0) {
            List<String> needUpdateList = getNeedUpdateIdSet(token, jdOrderSet);
            log.info("$$$$$$$待更新的jdOrderId组" + needUpdateList);
            if (needUpdateList.size() > 0) {
                String selectFields = "id,billentry.id";
                for (Map.Entry<String, List<String>> entry : dataMap.entrySet()) {
                    String pk = entry.getKey();
                    // Edits the list stored in dataMap in place. For example, entries e1→A and
                    // e2→B with needUpdateList [A] leave [e1].
                    entry.getValue().removeIf((entryId) -> {
                        return !needUpdateList.contains(entryJdIdMap.get(entryId));
                    });
                    log.info("$$$$$$$执行协同订单：" + pk + "下推，参数是" + pushParamMap.get(pk) + "，分录ID:" + entry.getValue());
                    try {
                        if (!entry.getValue().isEmpty()) {
                            // A check type such as "2" pushes into im_purinbill; a blank value or
                            // "1" pushes into im_purreceivebill.
                            if (!StringUtils.isBlank(pushParamMap.get(pk))
                                    && !StringUtils.equals(pushParamMap.get(pk), "1")) {
                                MalOrderUtil.doAutoPushAndAudit("pm_purorderbill", "im_purinbill", "billentry",
                                        entry.getValue(), selectFields, false);
                            } else {
                                MalOrderUtil.doAutoPushAndAudit("pm_purorderbill", "im_purreceivebill", "billentry",
                                        entry.getValue(), selectFields, false);
                            }
                        }
                    } catch (Exception e) {
                        log.warn(
                                "自动生成供应链收货或入库失败：" + e.getMessage() + "@@@" + ExceptionUtil.getStackTrace(e));
                    }
                }
            }
        }
    }

    /**
     * Convenience overload with no custom push parameters; the created target bills are discarded.
     */
    public static void doAutoPushAndAudit(String srcEntityKey, String targetEntityKey, String entryKey,
            List<String> entryIds, String selectFields, boolean isRollBack) {
        doAutoPushAndAudit(srcEntityKey, targetEntityKey, entryKey, entryIds, selectFields, isRollBack, null);
    }

    /**
     * Pushes the given source entries into the target entity, then runs save, submit and audit on
     * the new bills and returns them. Any failed step throws: KDException when push itself throws,
     * and KDBizException for a failed conversion, save, submit or audit. When isRollBack is set, a
     * submit or audit failure first deletes the saved bills.
     */
    public static List<DynamicObject> doAutoPushAndAudit(String srcEntityKey, String targetEntityKey, String entryKey,
            List<String> entryIds, String selectFields, boolean isRollBack, Map<String, String> customParams) {
        DynamicObjectCollection billColl = assemblePushBillData(srcEntityKey, entryIds, entryKey, selectFields);
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcEntityKey);
        pushArgs.setTargetEntityNumber(targetEntityKey);
        pushArgs.setBuildConvReport(false);
        if (customParams != null) {
            pushArgs.getCustomParams().putAll(customParams);
        }
        List<ListSelectedRow> selectedRowList = new ArrayList<>();
        // The query selects the entry id, so each returned row is one entry and becomes one
        // selected row of its bill.
        for (DynamicObject billData : billColl) {
            ListSelectedRow row = new ListSelectedRow(billData.getLong("id"));
            row.setEntryEntityKey(entryKey);
            row.setEntryPrimaryKeyValue(billData.getLong(entryKey + ".id"));
            selectedRowList.add(row);
        }
        pushArgs.setSelectedRows(selectedRowList);
        ConvertOperationResult result = null;
        try {
            result = ConvertServiceHelper.push(pushArgs);
        } catch (Exception e) {
            log.error("自动下推失败原因：" + e.getMessage());
            throw new KDException(
                    new ErrorCode("push error",
                            ResManager.loadKDString("下推发生了错误，请再次执行", "MalOrderUtil_2", "scm-common", new Object[0])),
                    new Object[] { e.getMessage() });
        }
        List<DynamicObject> targetData = null;
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntityKey);
        // result is non-null here because a throwing push has already rethrown above.
        if (result.isSuccess()) {
            targetData = result.loadTargetDataObjects(new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] objs, IDataEntityType type) {
                    BusinessDataServiceHelper.loadRefence(objs, type);
                }
            }, mainType);
            // One option object is shared by all three operations, so save, submit and audit all
            // run with ishasright true and isStrict false.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", targetEntityKey,
                    targetData.toArray(new DynamicObject[0]), option);
            // A save failure throws without rollback, because rollBackInWare is only called after
            // submit or audit.
            if (!saveResult.isSuccess()) {
                log.error("@@@" + targetEntityKey + ":保存异常，异常原因"
                        + ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
                throw new KDBizException(ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
            }
            // Only the bills saved successfully are submitted, and the audit below uses only the
            // ids that submitted successfully.
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", targetEntityKey,
                    saveResult.getSuccessPkIds().toArray(), option);
            if (!submitResult.isSuccess()) {
                if (isRollBack) {
                    rollBackInWare(saveResult, targetEntityKey);
                }
                log.error("@@@" + targetEntityKey + ":提交异常，异常原因："
                        + ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
                throw new KDBizException(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
            }
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", targetEntityKey,
                    submitResult.getSuccessPkIds().toArray(), option);
            if (!auditResult.isSuccess()) {
                if (isRollBack) {
                    // Rollback uses the save result, so an audit failure deletes every bill saved
                    // in this call, including those that submitted.
                    rollBackInWare(saveResult, targetEntityKey);
                }
                log.error("@@@" + targetEntityKey + ":审核异常，异常原因："
                        + ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
                throw new KDBizException(ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
            }
            return targetData;
        }
        log.error("自动下推采购收货失败原因：：" + result.getMessage()
                + ExceptionUtil.getBillPushReportsErrorMsg(result));
        throw new KDBizException(result.getMessage() + " " + ExceptionUtil.getBillPushReportsErrorMsg(result));
    }

    /**
     * Deletes the target bills whose ids are in the save result; does nothing when the result or
     * its id list is null or empty.
     */
    private static void rollBackInWare(OperationResult saveOpResult, String targetEntityKey) {
        if (saveOpResult != null) {
            if (saveOpResult.getSuccessPkIds() != null && saveOpResult.getSuccessPkIds().size() > 0) {
                Object[] pks = saveOpResult.getSuccessPkIds().toArray(new Long[0]);
                QFilter pkFilter = new QFilter("id", "in", pks);
                DeleteServiceHelper.delete(targetEntityKey, new QFilter[] { pkFilter });
                log.info("kd.scm.common.util.MalOrderUtil.rollBackInvoice:回滚异常，异常的单据ID："
                        + saveOpResult.getSuccessPkIds());
            }
        }
    }

    /**
     * Queries whichever entity is passed as the first argument; the only caller passes the source
     * entity. Entry ids must be numeric text, or Long.parseLong throws NumberFormatException.
     */
    private static DynamicObjectCollection assemblePushBillData(String targetEntityKey, List<String> entryIds,
            String entryKey, String selectFields) {
        List<Long> ids = entryIds.stream().map(id -> {
            return Long.parseLong(id);
        }).collect(Collectors.toList());
        QFilter filter = new QFilter(entryKey + ".id", "in", ids);
        return QueryServiceHelper.query(targetEntityKey, selectFields, new QFilter[] { filter });
    }

    /**
     * Returns the order numbers whose reported state is "1". Numbers missing from the returned
     * state map are left out.
     */
    private static List<String> getNeedUpdateIdSet(String token, Set<String> jdOrderSet) {
        List<String> result = new ArrayList<>();
        Map<String, JdOrderInfo> jdOrderInfoMap = JDOrderUtil.getJdOrderState(token, jdOrderSet);
        for (Map.Entry<String, JdOrderInfo> entry : jdOrderInfoMap.entrySet()) {
            if (entry.getValue().getState().equals("1")) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /**
     * Handles one purchase order per pass, so each call to callEASInterface covers a single order.
     * purorderMap is cleared at the start of each pass, so it only holds the numbered entries of
     * the current order, keyed by entry id.
     */
    public static void generateEAS(DynamicObject[] purOrders, String token) {
        Map<String, DynamicObject> purorderMap = new HashMap<>();
        for (int i = 0; i < purOrders.length; i++) {
            purorderMap.clear();
            Set<String> jdOrderSet = new HashSet<>();
            DynamicObjectCollection purOrderEntries = purOrders[i].getDynamicObjectCollection("materialentry");
            String billno = purOrders[i].getString("billno");
            log.info("$$$$$$$purorder订单号" + billno);
            log.info("$$$$$$$JD data  start");
            for (int j = 0; j < purOrderEntries.size(); j++) {
                DynamicObject purOrderEntry = purOrderEntries.get(j);
                String number = purOrderEntry.getString("jdorder.number");
                log.info("$$$$$$$JD订单号=" + number);
                if (!StringUtils.isBlank(number)) {
                    jdOrderSet.add(number);
                    purorderMap.put(purOrderEntry.getString("id"), purOrderEntry);
                }

            }
            log.info("$$$$$$$JD data  end");
            // An order whose entries carry no external order number is only logged and skipped.
            if (null == jdOrderSet || !(jdOrderSet.size() >= 1)) {
                log.info("$$$$$$$jdOrderSet is NULL");
            } else {
                Map<String, JdOrderInfo> jdOrderInfoMap = JDOrderUtil.getJdOrderState(token, jdOrderSet);
                log.info("$$$$$$$jdOrderInfoMap" + jdOrderInfoMap.size());
                log.info("$$$$$$$jdOrderInfoMap" + jdOrderInfoMap);
                log.info("$$$$$$$purorderMap" + purorderMap);
                Map<String, List<Map<String, Object>>> jdIdMap = jointJDIdMap(purorderMap, jdOrderInfoMap);
                log.info("$$$$$$$start call EAS");
                log.info("$$$$$$$JDIdMap" + jdIdMap);
                callEASInterface(jdIdMap, purorderMap);
                log.info("$$$$$$$start call EAS END");
            }
        }
    }


    /**
     * Loads the given mal_order bills and collects the external order numbers of their entries.
     * The bill number of any bill with a blank-numbered entry goes into unconfirmOrder. If no
     * number was found, only that message is returned. Otherwise the message, when there is one,
     * is followed by a newline and the text from JDOrderUtil.confirmRecieve. A bill with both
     * numbered and blank entries is listed in the message, but its numbered orders are still
     * confirmed.
     */
    public static String jdconfirmrecevie(Object[] ids) {
        StringBuilder result = new StringBuilder();
        Set<String> unconfirmOrder = new HashSet<>();
        QFilter filter = new QFilter("id", "in", ids);
        QFilter[] filters = { filter };
        String selectProperties = "id,billno,entryentity.jdorder,entryentity.jdorder.number ";
        DynamicObject[] malOrders = BusinessDataServiceHelper.load("mal_order", selectProperties, filters);
        log.info("$$$$$$$" + malOrders.length);
        Set<String> jdOrderSet = new HashSet<>();
        for (int i = 0; i < malOrders.length; i++) {
            DynamicObjectCollection malOrderEntries = malOrders[i].getDynamicObjectCollection("entryentity");
            String billno = malOrders[i].getString("billno");
            log.info("$$$$$$$" + billno);
            for (int j = 0; j < malOrderEntries.size(); j++) {
                DynamicObject malOrderEntry = malOrderEntries.get(j);
                String number = malOrderEntry.getString("jdorder.number");
                log.info("$$$$$确认京东订单获取京东订单号" + number);
                if (StringUtils.isBlank(number)) {
                    unconfirmOrder.add(billno);
                } else {
                    jdOrderSet.add(number);
                }
            }
        }
        // An empty ids array loads no bills, so this branch returns the message with an empty set
        // "[]".
        if (null == jdOrderSet || !(jdOrderSet.size() >= 1)) {
            return MessageFormat
                    .format(ResManager.loadKDString("单据{0}不是正式订单，不能确认收货", "MalOrderUtil_0", "scm-common", new Object[0]),
                            unconfirmOrder.toString());
        } else {
            if (unconfirmOrder.size() > 0) {
                result.append(MessageFormat.format(
                        ResManager.loadKDString("单据{0}不是正式订单，不能确认收货。", "MalOrderUtil_1", "scm-common", new Object[0]),
                        unconfirmOrder.toString())).append('\n');
            }
            result.append(JDOrderUtil.confirmRecieve(jdOrderSet));
            return result.toString();
        }

    }

    /**
     * Groups the state-"1" entries by the pk of their parent purchase order. Each entry becomes
     * one detail map: its unit and basic unit numbers, its po entry and bill ids, its qty, its own
     * and its parent ids, source "mal", and empty strings for warehouse, location, lot, project,
     * trace and note.
     */
    private static Map<String, List<Map<String, Object>>> jointJDIdMap(Map<String, DynamicObject> purorderMap,
            Map<String, JdOrderInfo> jdOrderInfoMap) {
        log.info("$$$$$方法jointJDIdMap");
        Map<String, List<Map<String, Object>>> jdIDMap = new HashMap<>();
        for (Map.Entry<String, DynamicObject> entry : purorderMap.entrySet()) {
            log.info("$$$$$" + entry.getValue());
            List<Map<String, Object>> list = new ArrayList<>();
            DynamicObject entryobj = entry.getValue();
            DynamicObject parentobj = (DynamicObject)entryobj.getParent();
            String entryJDOrderId = entryobj.getString("jdorder.number");
            log.info("$$$$$jointJDIdMap->jdorder.number=" + entryJDOrderId);
            JdOrderInfo orderInfo = jdOrderInfoMap.get(entryJDOrderId);
            // An entry whose JD order has no state info is skipped; the other entries still count.
            if (null == orderInfo) {
                continue;
            }
            log.info("$$$$$" + entryJDOrderId + "京东单据状态" + orderInfo.getState());
            if (orderInfo.getState().equals("1")) {
                // Reuses the list already stored for the parent, so two ready entries of order 100
                // end up as a two-item list under "100".
                if (null != jdIDMap.get(parentobj.getPkValue().toString())) {
                    log.info("$$$$$有相同订单" + entryJDOrderId);
                    list = jdIDMap.get(parentobj.getPkValue().toString());
                }
                Map<String, Object> detailMap = new HashMap<>();
                detailMap.put("warehouse", "");
                detailMap.put("location", "");
                detailMap.put("lot", "");
                detailMap.put("project", "");
                detailMap.put("trace", "");
                detailMap.put("unit", ((DynamicObject)entryobj.get("unit")).get("number"));
                detailMap.put("basicUnit", ((DynamicObject)entryobj.get("basicunit")).get("number"));
                detailMap.put("note", "");
                detailMap.put("entryId", entryobj.get("poentryid"));
                detailMap.put("billid", entryobj.get("pobillid"));
                detailMap.put("qty", entryobj.get("qty"));
                detailMap.put("srcEntryId", entryobj.getPkValue().toString());
                detailMap.put("srcBillId", parentobj.getPkValue().toString());
                detailMap.put("source", "mal");
                list.add(detailMap);

                jdIDMap.put(parentobj.getPkValue().toString(), list);
            }
        }
        return jdIDMap;
    }

    /**
     * Passes an empty entry map, so no receiving org or order bill is found and user data is added
     * without a bill.
     */
    @Deprecated
    public static void callEASInterface(Map<String, List<Map<String, Object>>> jdIDMap) {
        callEASInterface(jdIDMap, new HashMap<>());
    }

    /**
     * Takes one entry from purorderMap, in HashMap iteration order, to get the parent order bill
     * and the receiving org, then sends one payload per key of jdIDMap. When called from
     * generateEAS, jdIDMap holds at most one order, so the loop runs at most once.
     */
    public static void callEASInterface(Map<String, List<Map<String, Object>>> jdIDMap,
            Map<String, DynamicObject> purorderMap) {
        log.info("callEASInterface");
        Map<String, String> orgIdMap = new HashMap<>(16);
        Map<String, Object> billInfoMap = new HashMap<>();
        Set<String> recOrgIdSet = new HashSet<>(16);
        DynamicObject orderBill = null;
        if (!purorderMap.isEmpty()) {
            DynamicObject orderEntry = purorderMap.values().stream().findFirst().get();
            orderBill = (DynamicObject)orderEntry.getParent();
            DynamicObject org = orderEntry.getDynamicObject("entryrcvorg");
            if (org != null) {
                recOrgIdSet.add(org.getString("id"));
                orgIdMap.put(org.getString("number"), org.getString("id"));
            }
        }
        for (Map.Entry<String, List<Map<String, Object>>> entry : jdIDMap.entrySet()) {
            // billInfoMap is created once outside the loop, so each payload also carries the order
            // keys put in by earlier passes.
            billInfoMap.put("billstatus", ParamUtil.getParam("eae607fb000143ac", "recbillstatus"));
            billInfoMap.put(entry.getKey(), entry.getValue());
            billInfoMap.put("botpNumber", "INM-001");
            Map<String, String> paramMap = ParamUtil.getParam("eae607fb000143ac", "recbillstatus",
                    recOrgIdSet);
            // Turns each receiving org number's value from the org id into that org's
            // recbillstatus parameter value, taken from paramMap by org id.
            orgIdMap.replaceAll((k, v) -> paramMap.get(v));
            billInfoMap.put("billstatus1", orgIdMap);

            log.info("$$$$$$$billInfoMap" + billInfoMap);
            Map<String, Object> param = new HashMap<>();
            param.put("tobilltype", "receive");
            param.put("billtype", "pur_outstock");
            param.put("data", billInfoMap);
            param.put("action", TO_RECEIVE);
            param.put("code", "200");
            log.info("$$$$$$$调用EAS接口");
            log.info("$$$$$$$param" + param);
            // User data comes from the order bill when one was found; otherwise only the entity
            // name is given.
            if (orderBill != null) {
                ApiUtil.putUserNUmberData(param, "mal_order", new DynamicObject[] { orderBill });
            } else {
                ApiUtil.putUserNUmberData(param, "mal_order");
            }
            String msg = ApiUtil.purSaloutToRec(param);
            log.info("$$$$$$$msg" + msg);
            log.info("$$$$$$$调用结束");
            // The response is parsed as JSON. Errors under "error" are only logged and never
            // thrown, so a failed receipt does not stop the caller. A per-order error is looked up
            // under the order's key.
            Map<String, Object> msgMap = JacksonJsonUtil.fromJson(msg, Map.class);
            LinkedHashMap errorMsg = (LinkedHashMap)msgMap.get("error");
            if (errorMsg != null && errorMsg.size() != 0) {
                log.info("生成失败：" + errorMsg.get("error"));
                if (null != errorMsg.get(entry.getKey())) {
                    LinkedHashMap errmap = (LinkedHashMap)errorMsg.get(entry.getKey());
                    log.info("生成失败：" + errmap.get("error"));
                }
            }
        }
    }

    /**
     * Returns true when the page cache holds a non-blank value under "UploadingAtt" plus the
     * view's page id.
     */
    public static boolean hasAttachmentUploading(IFormView view) {
        IPageCache cache = view.getService(IPageCache.class);
        String uploadingAttJson = cache.get("UploadingAtt" + view.getPageId());
        return StringUtils.isNotBlank(uploadingAttJson);
    }

}
