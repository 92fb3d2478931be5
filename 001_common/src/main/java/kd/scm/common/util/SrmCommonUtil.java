/*
 * Static helpers for supplier-relationship bills. They append audit history rows to a supplier
 * template record, read application switches, and wrap the platform save and audit operations.
 * They also validate entry rows, list selections and blacklists, expand category ids down their
 * trees, roll score status up to evaluation plans, and set form fields, tabs and entry values.
 * Many methods report through a HashMap whose "succed" key holds a Boolean and whose "message" key
 * holds text, or a QFilter in getAuditOrgFilter. The category lookups chain:
 * getGoodsCategoryBySupplier_Org calls getCategoryBySupplier_Org, which reads getSrmParameter and
 * expands its ids through getAllNodes.
 */
package kd.scm.common.util;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.SrmCategoryEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;

public class SrmCommonUtil {
    /**
     * Logger used only by the array overload of saveDynamicObject.
     */
    private static Log log = LogFactory.getLog("SrmCommonUtil");

    /**
     * Entry field keys that setEntryValue treats as attachment collections, copying the passed
     * collection instead of setting the value directly; filled once in the static block below.
     */
    private static final Set<String> entryAttKeySet = new HashSet();
    static {
        entryAttKeySet.add("goodsattachmentfield");
        entryAttKeySet.add("contractattachment");
        entryAttKeySet.add("attachmentfield");
    }

    /**
     * Ten source form keys indexed by the hexadecimal biztype digit minus one: "1" maps to
     * adm_supplierreg at index 0, "9" to srm_blackenterprise at index 8 and "A" to srm_blackperson
     * at index 9.
     */
    private static final String[] ADM_FORMS = {"adm_supplierreg",
            "adm_aptitude", "adm_scene", "adm_sample", "adm_material",
            "adm_approve", "srm_categorychg", "srm_supquit",
            "srm_blackenterprise", "srm_blackperson"};

    /**
     * 记录审核信息。
     *
     * @param dynamicObject
     *            业务单据对象。
     */
    public static Map<String, Object> recordAuditInfo(
            DynamicObject dynamicObject) {
        // If the save does not throw, the returned map always has succed TRUE and an empty
        // message. An early return, a missing template record and a written row all give this same
        // map, so callers cannot tell from it whether history was recorded.
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        // 获取 srcbillid 字段
        long srcBillId = dynamicObject.getLong("id");
        // 获取 biztype 字段
        String bizType = dynamicObject.getString("biztype");

        // 验证参数合法性
        if ((srcBillId == 0) || (bizType == null)
                || (bizType.trim().equalsIgnoreCase(""))) {
            // Nothing is recorded for a bill with id 0 or without a business type.
            return resultMap;
        }

        // 定义变量
        long supplierId = 0;
        String srcBillNo = null;
        String examStatus = dynamicObject.getString("auditstatus");
        // 注册申请的特殊处理
        if (bizType.equals("1")) {
            supplierId = srcBillId;
            srcBillNo = dynamicObject.getString("number");
            if ("A".equals(examStatus)) {
                examStatus = "E";
            }
        } else {
            // Other business types read the supplier reference, so the bill must have one and its
            // primary key must be a Long. Types "9" and "A" take their number from "number", all
            // others from "billno".
            supplierId = (Long) dynamicObject.getDynamicObject("supplier")
                    .getPkValue();
            if (bizType.equals("9") || bizType.equals("A")) {
                srcBillNo = dynamicObject.getString("number");
            } else {
                srcBillNo = dynamicObject.getString("billno");
            }
        }
        String examNote = dynamicObject.getString("auditopinion");
        // 被引号包住的备注视为空
        if ((examNote.startsWith("\"")) && (examNote.endsWith("\""))) {
            examNote = "";
        }

        String srcMetadata = null;
        // biztype 为一位十六进制编号（1~A），对应 ADM_FORMS 的位置
        srcMetadata = ADM_FORMS[Integer.parseInt(bizType, 16) - 1];
        if (srcMetadata == null) {
            srcMetadata = "adm_supplierreg";
        }

        // 加载数据
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(
                supplierId, "pbd_suppliertpl");
        if (billObj == null) {
            return resultMap;
        }
        DynamicObjectCollection examRows = billObj
                .getDynamicObjectCollection("entry_exam");

        // 新建行
        DynamicObject tempRow = examRows.addNew();

        tempRow.set("examtype", bizType);
        tempRow.set("examstatus", examStatus);
        tempRow.set("examtime", TimeServiceHelper.now());
        // The examiner is the current request user and the exam time comes from
        // TimeServiceHelper.now().
        tempRow.set("examer", Long.valueOf(RequestContext.get().getUserId()));
        tempRow.set("examnote", examNote);
        tempRow.set("srctype", srcMetadata);

        tempRow.set("srcbillid", srcBillId);
        tempRow.set("srcbillno", srcBillNo);
        // Sequence numbers for entry_exam are set after the new row is added, so that row is
        // covered too.
        DynamicObjectUtil.setBillEntrySeq(billObj, "entry_exam");

        // 存储数据
        SaveServiceHelper.save(new DynamicObject[]{billObj});
        return resultMap;
    }

    /**
     * Reads four Boolean switches from the application parameters cached for the root
     * organization, using a fixed view type and app id. Each key falls back to its default when
     * the cached map lacks it: ispurorg, iscategory and isuseeas default to TRUE, iscategoryctl to
     * FALSE. Present values are cast to Boolean, so a stored value of another type throws
     * ClassCastException.
     */
    public static Map<String, Boolean> getSrmParameter() {
        // 初始化默认值
        Map<String, Boolean> paraMap = new HashMap<String, Boolean>();
        paraMap.put("ispurorg", Boolean.TRUE);
        paraMap.put("iscategory", Boolean.TRUE);
        paraMap.put("isuseeas", Boolean.TRUE);
        paraMap.put("iscategoryctl", Boolean.FALSE);
        // 加载平台参数
        AppParam appParam = new AppParam();
        appParam.setViewType("15");
        appParam.setAppId("XV1IC150UR4");
        appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        Map<String, Object> systemMap = SystemParamServiceHelper
                .loadAppParameterFromCache(appParam);
        // 开启了采购组织参数
        Object ispurorg = systemMap.get("ispurorg");
        if (ispurorg == null) {
            paraMap.put("ispurorg", Boolean.TRUE);
        } else {
            paraMap.put("ispurorg", (Boolean) ispurorg);
        }
        // 选择了使用品类参数
        Object iscategory = systemMap.get("iscategory");
        if (iscategory == null) {
            paraMap.put("iscategory", Boolean.TRUE);
        } else {
            paraMap.put("iscategory", (Boolean) iscategory);
        }
        // 是否选择使用EAS
        Object isuseesa = systemMap.get("isuseeas");
        if (isuseesa == null) {
            paraMap.put("isuseeas", Boolean.TRUE);
        } else {
            paraMap.put("isuseeas", (Boolean) isuseesa);
        }
        // 是否启用品类控制
        Object iscategoryctl = systemMap.get("iscategoryctl");
        if (iscategoryctl == null) {
            paraMap.put("iscategoryctl", Boolean.FALSE);
        } else {
            paraMap.put("iscategoryctl", (Boolean) iscategoryctl);
        }
        return paraMap;
    }

    /**
     * 获取PK值
     */
    public static long getPkValue(DynamicObject obj) {
        // A null reference yields 0, which isRepeatForEntry then uses as an ordinary key part. A
        // non-null object must have a Long primary key or the cast fails.
        if (obj == null) {
            return 0;
        }
        return (Long) obj.getPkValue();
    }

    /**
     * 保存指定的单据
     *
     * @param metaData
     *            单据元数据的标识。
     * @param billObj
     *            业务数据包。
     *
     */
    public static Map<String, Object> saveDynamicObject(String metaData,
            DynamicObject billObj) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        OperateOption option = OperateOption.create();
        // The same ishasright option is passed by the array overload and by autoAuditOp.
        option.setVariableValue("ishasright", String.valueOf(true));
        try {
            OperationResult saveResult = SaveServiceHelper.saveOperate("save",
                    metaData, new DynamicObject[]{billObj}, option);
            resultMap.put("succed", saveResult.isSuccess());

            // On failure every error or validation message is joined with tabs and thrown as a
            // KDBizException. This overload therefore returns only after a successful save, with
            // succed TRUE and the operation's message.
            if (!saveResult.isSuccess()) {
                StringBuilder errMsg = new StringBuilder();
                for (int i = 0; i < saveResult.getAllErrorOrValidateInfo()
                        .size(); i++) {
                    errMsg.append(saveResult.getAllErrorOrValidateInfo().get(i)
                            .getMessage()).append('\t');
                }
                resultMap.put("message",
                        errMsg
                                + "\n"
                                + ResManager.loadKDString("请检查必录项是否都已经录入！",
                                        "SrmCommonUtil_0", "scm-common",
                                        new Object[0]));
                throw new KDBizException(ResManager.loadKDString("保存失败：",
                        "SrmCommonUtil_10", "scm-common", new Object[0])
                        + errMsg);
            } else {
                resultMap.put("message", saveResult.getMessage());
            }
            return resultMap;
        } catch (KDBizException e) {
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            throw new KDBizException(
                    ResManager.loadKDString("@@保存失败：", "SrmCommonUtil_11",
                            "scm-common", new Object[0]) + e.getMessage());
        }
    }

    /**
     * 保存指定的单据
     *
     * @param metaData
     *            单据元数据的标识。
     * @param billObjs
     *            业务数据包集合。
     *
     */
    public static Map<String, Object> saveDynamicObject(String metaData,
            DynamicObject[] billObjs) {
        // Unlike the single-object overload, failures are returned, not thrown. succed holds the
        // operation's success flag, and message holds the tab-joined errors plus a hint to check
        // required fields.
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        OperationResult saveResult = SaveServiceHelper.saveOperate("save",
                metaData, billObjs, option);
        resultMap.put("succed", saveResult.isSuccess());

        if (!saveResult.isSuccess()) {
            StringBuilder errMsg = new StringBuilder();
            for (int i = 0; i < saveResult.getAllErrorOrValidateInfo().size(); i++) {
                errMsg.append(saveResult.getAllErrorOrValidateInfo().get(i).getMessage()).append('\t');
            }
            resultMap.put("message", errMsg + "\n" + ResManager.loadKDString(
                    "请检查必录项是否都已经录入。", "SrmCommonUtil_0", "scm-common", new Object[0]));
        } else {
            resultMap.put("message", saveResult.getMessage());
        }
        // The whole result map is logged at info level after every call, whether the save
        // succeeded or not.
        log.info("@@保存失败：" + resultMap);
        return resultMap;
    }

    /**
     * 获取列表中真正选中的单据id。
     *
     * @param currview
     *            表单视图。
     * @param list
     *            要获取的列表。
     * @return 返回选中的单据id
     */
    public static long getBillSelectedId(IFormView currview, BillList list) {
        // Returns the one selected primary key, or 0 after showing a tip when no row or more than
        // one row is selected, so callers treat 0 as no usable selection. The key must be a Long.
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        if (objects == null || objects.length == 0) {
            currview.showTipNotification(ResManager.loadKDString("请选择一条需要处理的记录。",
                    "SrmCommonUtil_1", "scm-common", new Object[0]));
            return 0;
        }
        if (objects.length != 1) {
            currview.showTipNotification(ResManager.loadKDString("一次只能选择一条记录。",
                    "SrmCommonUtil_2", "scm-common", new Object[0]));
            return 0;
        }
        return (Long) objects[0];
    }

    public static Map<String, Object> haveLeader(ExtendedDataEntity row,
            String isLeader, String inspectentryentity) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        DynamicObjectCollection dys = row
                .getDataEntity().getDynamicObjectCollection(inspectentryentity);
        // Counts entry rows whose Boolean field named by isLeader is TRUE, and only a count of
        // exactly one passes. For example, rows flagged true, false, true give 2 and fail with the
        // leader message; no flagged row fails too.
        List<Boolean> isLeaders = dys.stream()
                .map(x -> x.getBoolean(isLeader))
                .filter(x -> x.equals(Boolean.TRUE))
                .collect(Collectors.toList());
        if (isLeaders.size() != 1) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("考察小组需要一位负责人。",
                    "SrmCommonUtil_9", "scm-common", new Object[0]));
        }
        return resultMap;
    }

    /**
     * 验证指定分录字段组合下是否有重复记录。
     *
     * @param rows
     *            要验证的表体数据行。
     * @param key1
     *            字段组合的主字段。
     * @param key2
     *            字段组合的一个字段, 若没有，可不传值，在后续处理中使用null代替。
     * @return 结果Map，succed 为是否通过，不通过时 message 为重复行的提示。
     */
    public static Map<String, Object> isRepeatForEntry(
            DynamicObjectCollection rows, String key1, String key2,
            String key3) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");

        // One key is built per row from the primary keys of the base data in key1, and in key2 and
        // key3 when those names are not null, joined with "|". An empty reference contributes 0,
        // so two rows with the same empty field also count as duplicates.
        boolean succed = true;
        Map<String, Integer> countMap = new HashMap<>();
        Integer count = null;
        StringBuilder message = new StringBuilder();
        int i = 1;
        for (DynamicObject row : rows) {
            String key = null;
            key = String.valueOf(getPkValue(row.getDynamicObject(key1)));
            if (key2 != null) {
                key = key + "|" + getPkValue(row.getDynamicObject(key2));
            }
            if (key3 != null) {
                key = key + "|" + getPkValue(row.getDynamicObject(key3));
            }
            if ((key == null) || (key.trim().equals(""))) {
                continue;
            }
            // Only later occurrences are reported, never the first. With row keys "5|7", "5|8",
            // "5|7", rows 1 and 2 are new and row 3 finds an existing entry, so the message
            // becomes "第3行". A further duplicate at row 5 would append "，第5行". i counts rows from
            // 1.
            count = countMap.get(key);
            if (count != null) {
                if (message.length() == 0) {
                    message.append(MessageFormat.format(
                            ResManager.loadKDString("第{0}行",
                                    "SrmCommonUtil_3", "scm-common",
                                    new Object[0]), new Object[]{String
                                    .valueOf(i)}));
                } else {
                    message.append(MessageFormat.format(
                            ResManager.loadKDString("，第{0}行",
                                    "SrmCommonUtil_4", "scm-common",
                                    new Object[0]), new Object[]{String
                                    .valueOf(i)}));
                }
                // The stored count grows with each repeat, but only its presence decides that a
                // row is a duplicate.
                countMap.put(key, count + 1);
                succed = false;
            } else {
                countMap.put(key, 1);
            }
            i++;
        }

        // The localized heading and the row list replace the initial result only when some
        // duplicate was found.
        if (!succed) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("分录中这些行重复了，请检查：",
                    "SrmCommonUtil_5", "scm-common", new Object[0])
                    + "\n" + message);
        }

        return resultMap;
    }

    /**
     * 判断数据是否存在重复字段。
     *
     * @param metaData
     *            元数据名称。
     * @param key
     *            字段名称。
     * @param value
     *            字段值。
     * @param currentId
     *            当前的单据id，一般因为修改单据的时候验重不能把当前已经存在的id值查询进去，因此需要排除当前单据id
     * @return 存在重复数据返回false，不重复返回true
     */
    public static boolean isRepeatField(String metaData, String key,
            Object value, long currentId) {
        // A new bill can pass 0 as currentId. The method returns true when the query finds no
        // other record with this value.
        QFilter[] filters = {new QFilter(key, "=", value).and("id", "!=",
                currentId)};
        DynamicObject tempObj = QueryServiceHelper.queryOne(metaData, "id",
                filters);
        if (tempObj != null) {
            return false;
        }
        return true;
    }

    /**
     * * 是否是供应商
     *
     * @param key
     * @param value
     * @return
     */
    public static boolean isSupplier(String key, String value,
            String metadataName) {
        boolean issupplier = false;
        // Returns true when at least one record of metadataName has key equal to value; all
        // matching ids are queried just to test the count.
        DynamicObjectCollection spuColl = QueryServiceHelper.query(
                metadataName, "id", new QFilter[]{new QFilter(key, "=", value)
                });
        if (spuColl.size() > 0) {
            issupplier = true;
        }
        return issupplier;
    }

    /**
     * 校验企业是否黑名单。
     *
     * @param supplierId
     * @param number
     * @param name
     * @return
     */
    public static boolean isBlackEnterpirse(long supplierId, String number,
            String name) {
        String creditcode = number;
        String enterprise = name;
        // The supplier record is read only when supplierId is positive and both number and name
        // are null. Passing either one, even as an empty string, skips the lookup. A supplierId
        // with no srm_supplier record gives false.
        if ((supplierId > 0) && (creditcode == null) && (enterprise == null)) {
            DynamicObject supplierObj = QueryRecordUtil.queryRecordSet(
                    "srm_supplier", "id,name,societycreditcode", "id",
                    supplierId, null, null, null, null, null, null, null,
                    "queryOne", null);
            if (supplierObj == null) {
                return false;
            }
            creditcode = supplierObj.getString("societycreditcode");
            enterprise = supplierObj.getString("name");
        }
        // With neither a credit code nor a name there is nothing to match, so the enterprise is
        // reported as not blacklisted.
        if ((StringUtils.isEmpty(creditcode)) && (StringUtils.isEmpty(enterprise))) {
            return false;
        }
        QFilter qFilter = null;
        // The filter uses whichever of credit code and name is present; with both, a number match
        // and a name match are combined with or. Each case also requires auditstatus "C". For
        // example, a credit code with an empty name gives number = creditcode plus auditstatus =
        // "C".
        if ((StringUtils.isEmpty(enterprise))
                && (StringUtils.isNotEmpty(creditcode))) {
            qFilter = new QFilter("number", "=", creditcode)
                    .and(new QFilter("auditstatus", "=", "C"));
        } else if ((StringUtils.isEmpty(creditcode))
                && (StringUtils.isNotEmpty(enterprise))) {
            qFilter = new QFilter("name", "=", enterprise)
                    .and(new QFilter("auditstatus", "=", "C"));
        } else {
            qFilter = new QFilter("number", "=", creditcode).or(
                    new QFilter("name", "=", enterprise)).and(
                    new QFilter("auditstatus", "=", "C"));
        }
        DynamicObject blackObj = QueryServiceHelper.queryOne(
                "srm_blackenterprise", "id", new QFilter[]{qFilter});
        if (blackObj == null) {
            return false;
        }
        return true;
    }

    public static boolean isBlackPerson(String number) {
        // True when QueryRecordUtil returns a srm_blackperson record for the given number, false
        // when it returns null.
        DynamicObject blackObj = QueryRecordUtil.queryRecordSet(
                "srm_blackperson", "id", "number", number, null, null, null,
                null, null, null, null, "queryOne", null);
        if (blackObj == null) {
            return false;
        }
        return true;
    }

    public static Map<String, Object> autoAuditOp(String billName, long billId) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        // Runs the audit operation on one bill and copies the success flag and message into the
        // map. This method reports failures instead of throwing them.
        OperationResult auditResult = OperationServiceHelper.executeOperate(
                "audit", billName, new Object[]{billId}, option);
        resultMap.put("succed", auditResult.isSuccess());
        resultMap.put("message", auditResult.getMessage());
        return resultMap;
    }

    public static String getImportDataValue(Map<String, Object> data,
            String objName, String fieldName) {
        // Returns the field as a string only when the value under objName is a fastjson JSONObject
        // that contains fieldName. A missing object, any other type or a missing field gives null.
        Object obj = data.get(objName);
        if ((obj instanceof JSONObject)) {
            JSONObject jsonObject = (JSONObject) obj;
            if (jsonObject.containsKey(fieldName)) {
                return jsonObject.getString(fieldName);
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * * 获取供应商的审批组织Id
     *
     * @param currmodel
     * @return
     */
    public static Map<String, Object> getAuditOrgFilter(IDataModel currmodel) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        // Reads the org of every srm_audit_org row whose org is enabled. On success the message
        // slot holds a QFilter "id in" those org ids, not text, so callers must check succed
        // before casting it. On failure it holds the localized setup hint.
        QFilter[] filters = new QFilter[]{new QFilter("org.enable", "=", "1")
        };
        DynamicObjectCollection auditOrgs = QueryServiceHelper.query(
                "srm_audit_org", "org", filters);
        if ((auditOrgs == null) || (auditOrgs.size() == 0)) {
            resultMap
                    .put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString(
                    ResManager.loadKDString("未设置供应商的准入审批单位，请在供应商管理-->基础设置-->供应商审批单位 中进行设置！",
                            "SrmCommonUtil_6", "scm-common", new Object[0]),
                    "SrmCommonUtil_6", "scm-common", new Object[0]));
        } else {
            List<Long> orgList = new ArrayList<Long>();
            for (DynamicObject obj : auditOrgs) {
                orgList.add(obj.getLong("org"));
            }
            QFilter filter = new QFilter("id", "in", orgList);
            resultMap.put("succed", Boolean.TRUE);
            resultMap.put("message", filter);
        }
        return resultMap;
    }

    /**
     * 从品类对象表格取出当前节点和孩子节点
     *
     * @param entityName
     * @param filter
     * @param parentIds
     * @return
     */
    public static Set<Long> getAllNodes(String entityName, QFilter filter,
            Set<Long> parentIds) {
        DynamicObjectCollection objs = QueryServiceHelper.query(entityName,
                "id,parent.id", new QFilter[]{filter});
        // When the query finds no nodes, the input set is returned unchanged.
        if ((objs == null) || (objs.size() == 0)) {
            return parentIds;
        }
        // nodes maps each child id, as a string, to its parent id. The loop below makes passes
        // until one adds nothing. Any node whose parent is already in parentIds joins the set and
        // leaves the map, so it is not examined again.
        Map<String, Long> nodes = new HashMap<String, Long>();
        for (DynamicObject obj : objs) {
            nodes.put(obj.getString("id"), obj.getLong("parent.id"));
        }
        boolean haveChild = false;
        // Example: parentIds {1} with nodes 2→1, 3→2 and 4→9. Depending on map order, one pass
        // adds 2 and perhaps 3, a later pass adds 3 if it is still missing, and a pass with no
        // additions ends the loop. The result is {1,2,3}; 4 never joins because 9 is never
        // reached. The caller's set is modified and returned.
        do {
            haveChild = false;
            for (Iterator<Map.Entry<String, Long>> ite = nodes.entrySet()
                    .iterator(); ite.hasNext(); ) {
                Map.Entry<String, Long> node = ite.next();
                Long childId = Long.valueOf(node.getKey());
                Long parentId = node.getValue();

                if (parentIds.contains(parentId)) {
                    parentIds.add(childId);
                    ite.remove();
                    haveChild = true;
                }
            }
        } while (haveChild);
        return parentIds;
    }

    /**
     * * 通过供应商，来获取其所在的品类范围
     *
     * @param supplierId
     * @return
     */
    public static Set<Long> getCategoryBySupplier_Org(Long supplierId,
            Long orgId) {
        Set<Long> categoryIds = new HashSet<Long>();
        // Returns null, not an empty set, when supplierId is 0, when ispurorg is on and orgId is
        // 0, or when the supplier has no valid category rows.
        if (supplierId == 0L) {
            return null;
        }
        QFilter filter = new QFilter("supplier", "=", supplierId).and(
                "auditstatus", "=", SrmCategoryEnum.VALID.getVal());
        // orgId filters the rows only when the ispurorg parameter is TRUE; otherwise rows of every
        // org count.
        Map<String, Boolean> paraMap = getSrmParameter();
        if (paraMap.get("ispurorg")) {
            if (orgId == 0L) {
                return null;
            }
            filter = filter.and("org", "=", orgId);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(
                "srm_supcategory", "category", new QFilter[]{filter});
        if ((rows == null) || (rows.size() == 0)) {
            return null;
        }
        for (DynamicObject row : rows) {
            categoryIds.add(row.getLong("category"));
        }
        // The assigned categories are expanded to all their descendants among enabled
        // bd_materialgroup nodes, and the assigned ids stay in the set.
        categoryIds = getAllNodes("bd_materialgroup",
                new QFilter("enable", "=", "1"), categoryIds);
        return categoryIds;
    }

    /**
     * 从采购目录设置那边取 物品品类范围
     *
     * @param supplierId
     * @return
     */
    public static Set<Long> getGoodsCategoryBySupplier_Org(Long supplierId,
            Long orgId) {
        Set<Long> categoryIds = new HashSet<Long>();
        // The supplier's material groups are mapped through pmm_catmapping to goods categories,
        // which are then expanded with their descendants in enabled pbd_goodsclass. Returns null
        // when no mapping row matches.
        Set<Long> groupIds = getCategoryBySupplier_Org(supplierId, orgId);
        QFilter filter = new QFilter("materialgroup", "in", groupIds);
        DynamicObjectCollection rows = QueryServiceHelper.query(
                "pmm_catmapping", "category", new QFilter[]{filter});
        if ((rows == null) || (rows.size() == 0)) {
            return null;
        }
        for (DynamicObject row : rows) {
            categoryIds.add(row.getLong("category"));
        }
        categoryIds = getAllNodes("pbd_goodsclass",
                new QFilter("enable", "=", "1"), categoryIds);
        return categoryIds;
    }

    public static void setOrgDefaultValue(IDataModel currModel) {
        // org, createorg and useorg all get the organization of the current request context.
        currModel.setValue("org", Long.valueOf(RequestContext.getOrCreate()
                .getOrgId()));
        currModel.setValue("createorg", Long.valueOf(RequestContext
                .getOrCreate().getOrgId()));
        currModel.setValue("useorg", Long.valueOf(RequestContext.getOrCreate()
                .getOrgId()));
    }

    /**
     * * 设置供应商认证的状态
     *
     * @param billIds
     *            认证单Id
     * @param setStatus
     *            要设置的状态
     * @param queryStatus1
     *            查询打分任务的状态1
     * @param queryStatus2
     *            查询打分任务的状态2
     */
    public static void setEvaPlanStatus(Set<Long> billIds, String setStatus,
            String queryStatus1, String queryStatus2) {
        QFilter qFilter = new QFilter("id", "in", billIds);
        // Loads the plans, then runs one srm_score query per plan, matching score rows by
        // taskbillid.
        DynamicObject[] taskObjs = BusinessDataServiceHelper.load("srm_evaplan",
                "id,bizstatus", new QFilter[]{qFilter});
        if ((taskObjs == null) || (taskObjs.length == 0)) {
            return;
        }
        boolean haveChange = false;
        for (DynamicObject taskObj : taskObjs) {
            long taskbillId = taskObj.getLong("id");
            qFilter = new QFilter("taskbillid", "=", taskbillId);
            DynamicObjectCollection scoreObjs = QueryServiceHelper.query(
                    "srm_score", "bizstatus", new QFilter[]{qFilter});
            // A plan with no score rows keeps its status.
            if ((scoreObjs == null) || (scoreObjs.size() == 0)) {
                continue;
            }
            // A plan is finished only when every score row has status queryStatus1, queryStatus2
            // or ENDED. For example, statuses queryStatus1 and ENDED set the plan to setStatus,
            // while one row with any other status leaves it unchanged.
            boolean finished = true;
            for (DynamicObject scoreObj : scoreObjs) {
                String bizStatus = scoreObj.getString("bizstatus");
                if (bizStatus.equals(queryStatus1)) {
                    continue;
                }
                if (bizStatus.equals(queryStatus2)) {
                    continue;
                }
                if (bizStatus.equals(SrmScoreStatusEnum.ENDED.getValue())) {
                    continue;
                }
                finished = false;
                break;
            }
            if (!finished) {
                continue;
            }
            taskObj.set("bizstatus", setStatus);
            haveChange = true;
        }
        // The save runs only if at least one plan changed, and it saves every loaded plan, changed
        // or not.
        if (haveChange) {
            SaveServiceHelper.save(taskObjs);
        }
    }

    public static final String getBaseName(long baseId, String entityName) {
        StringBuilder content = new StringBuilder();

        // Returns the name of the cached base-data record, or the localized "not filled" text when
        // no record with that id exists.
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(
                baseId, entityName, "name");
        if (obj == null) {
            return ResManager.loadKDString("未填写", "SrmCommonUtil_7",
                    "scm-common", new Object[0]);
        }
        content.append(obj.getString("name"));

        return content.toString();
    }

    /**
     * * 验证树的节点是否被选中
     *
     * @param currView
     * @return
     */
    public static boolean verifycurrentNode(IListView currView) {
        ITreeListView treeListView = currView.getTreeListView();
        Object rootId = treeListView.getTreeModel().getRoot().getId();
        Object currentId = treeListView.getTreeModel().getCurrentNodeId();
        // Fails with a tip when no tree node is current or when the root is current, so records
        // are only added or edited under a real node.
        if ((currentId == null) || (currentId.equals(rootId))) {
            currView.showTipNotification(ResManager.loadKDString(
                    "请在左树选择合适的节点，再 新增 或 修改资料。", "SrmCommonUtil_8", "scm-common",
                    new Object[0]));
            return false;
        }
        return true;
    }

    public static void setScoreRptTabStatus(IFormView currView,
            IDataModel currModel) {
        // Without a bizstatus no tab is activated.
        if (currModel.getDataEntity().getString("bizstatus") == null) {
            return;
        }
        String bizStatus = currModel.getDataEntity().getString("bizstatus");
        String cfmStatus = currModel.getDataEntity().getString("cfmstatus");
        String tab;
        if (bizStatus == null) {
            tab = "etab";
        } else if ((bizStatus.equals(SrmScoreStatusEnum.APPROVED.getValue()))
                || (bizStatus.equals(SrmScoreStatusEnum.UNAPPROVED.getValue()))) {
            tab = bizStatus.toLowerCase() + "tab";
        } else if ((cfmStatus != null)
                && ((cfmStatus.equals("B")) || (cfmStatus.equals("C")))) {
            tab = cfmStatus.toLowerCase() + "cfmtab";
        } else {
            tab = bizStatus.toLowerCase() + "tab";
        }
        // The chosen tab is activated in the "status_tabap" tab container through BillFormUtil.
        BillFormUtil.activeTab(currView, "status_tabap", tab);
    }

    /**
     * Description:获取采购组织下多基础资料字段的值
     *
     * @param regSupplierObj
     *            供应商资料对象
     * @param row
     *            实体对象
     * @param entryname
     *            实体名称（如果无分录，填写null）
     * @param fieldname
     *            字段名称
     * @return
     */
    public static Object getMulBasedataValue(DynamicObject regSupplierObj,
            DynamicObject row, String entryname, String fieldname) {
        DynamicObjectCollection col = new DynamicObjectCollection();
        DynamicObject tempRow = null;
        // With an entry name, a throwaway entry row is built only to read the field's metadata
        // from the entry's item type. Without one, the metadata comes from regSupplierObj itself.
        // Neither path writes to regSupplierObj.
        if ((entryname != null) && (!"".equals(entryname))) {
            EntryType entryType = (EntryType) ((EntryProp) regSupplierObj
                    .getDataEntityType().getProperties().get(entryname))
                    .getItemType();
            col = new DynamicObjectCollection();
            tempRow = new DynamicObject(entryType);
        } else {
            tempRow = regSupplierObj;
        }
        MulBasedataProp mulBasedataProp = (MulBasedataProp) tempRow
                .getDataEntityType().getProperties().get(fieldname);
        DynamicObjectType mulDataEntryType = mulBasedataProp.getItemType();
        // The ids come from row's srcbillid as a comma-separated list, so "12,34" yields 12 and
        // 34. Each piece goes straight to Long.parseLong, so a space after a comma or a
        // non-numeric piece throws NumberFormatException.
        String value = row.getString("srcbillid").trim();
        if (StringUtils.isNotEmpty(value)) {
            String[] ids = value.split(",");
            List<Long> idList = new ArrayList<>(10);
            for (String id : ids) {
                idList.add(Long.parseLong(id));
            }
            QFilter idFilter = new QFilter("id", "in", idList);
            // Each loaded record, read with id and longnumber only, is wrapped in a new item of
            // the multi-base-data type at property index 1. The result is a standalone collection,
            // empty when srcbillid is blank.
            DynamicObject[] provinces = BusinessDataServiceHelper.load(
                    mulBasedataProp.getBaseEntityId(), "id,longnumber",
                    new QFilter[]{idFilter});
            for (DynamicObject obj : provinces) {
                DynamicObject dynObj = new DynamicObject(mulDataEntryType);
                dynObj.set(1, obj);
                col.add(dynObj);
            }
        }
        return col;
    }

    /**
     * 设置分录值
     * @param meta          物料标识, 如 bd_supplier、bd_customer...
     * @param bdentry       会计信息对象
     * @param seq           行号
     * @param entryType     分录实体类型（dataEntityType形式）
     * @param fieldname     分录字段名称
     * @param newvalue      新值
     */
    public static void processEntry(String meta,
                                    DynamicObjectCollection bdentry, String seq, EntryType entryType,
                                    String fieldname, Object newvalue) {
        // All the work is done by setEntryValue with the same arguments.
        setEntryValue(meta, bdentry, seq, entryType, fieldname, newvalue);
    }

    /**
     * Description:设置分录字段值
     *
     * @param meta
     *            物料标识, 如 bd_supplier、bd_customer...
     * @param rows
     *            会计信息对象
     * @param seq
     *            行号
     * @param entryType
     *            分录实体类型（dataEntityType形式）
     * @param fieldname
     *            字段名称
     * @param newvalue
     *            字段值
     */
    private static void setEntryValue(String meta,
                                      DynamicObjectCollection rows, String seq, EntryType entryType,
                                      String fieldname, Object newvalue) {
        // Every row whose seq text equals seq is updated, not only the first, and each existing
        // row must have a non-null seq.
        boolean haveRecord = false;
        Iterator<DynamicObject> itr = rows.iterator();
        DynamicObjectType dynamicObjectType = rows.getDynamicObjectType();
        StringBuilder sb = new StringBuilder(fieldname);
        while (itr.hasNext()) {
            DynamicObject row = itr.next();
            if (!row.getString("seq").equals(seq))
                continue;
            haveRecord = true;
            // Setting the "seq" field to a blank value deletes the matching row. Removal goes
            // through the iterator so the loop can continue over the rest.
            if (("seq".equals(fieldname)) && (StringUtils.isBlank(newvalue))) {
                itr.remove();
            } else if (entryAttKeySet.contains(fieldname)) {
                // For attachment fields, newvalue must be a DynamicObjectCollection; its objects
                // are added to a new collection of the same type, which is then set on the row.
                DynamicObjectCollection cols = (DynamicObjectCollection) newvalue;
                DynamicObjectCollection newAttCol = new DynamicObjectCollection(
                        cols.getDynamicObjectType(), cols);
                for (DynamicObject obj : cols) {
                    newAttCol.add(obj);
                }
                row.set(fieldname, newAttCol);
            } else {
                DynamicProperty property = dynamicObjectType
                        .getProperty(fieldname);
                // For a base-data field, the text of newvalue is a record id, so newvalue must not
                // be null here. Blank text clears the field; otherwise the record is loaded from
                // cache and set, so "1001" sets the record with id 1001.
                if ((property instanceof BasedataProp)) {
                    String newValueStr = newvalue.toString();
                    if (StringUtils.isBlank(newValueStr)) {
                        row.set(fieldname, null);
                    } else {
                        Long baseId = Long.parseLong(newValueStr);
                        Map<Object, DynamicObject> baseData = BusinessDataServiceHelper
                                .loadFromCache(
                                        ((BasedataProp) property)
                                                .getDynamicComplexPropertyType(),
                                        new QFilter[]{new QFilter("id", "=",
                                                baseId)});
                        row.set(fieldname, baseData.get(baseId));
                    }
                } else {
                    // Any other field takes newvalue exactly as passed.
                    row.set(fieldname, newvalue);
                }
            }
        }

        // When no row has this seq, a new row is created, given the seq and the raw newvalue, and
        // appended. The base-data lookup and the attachment copy above do not apply to this new
        // row.
        if (!haveRecord) {
            DynamicObject tempRow = ORMUtil.newDynamicObject(meta + "." + entryType);
            tempRow.set("seq", seq);
            tempRow.set(fieldname, newvalue);
            rows.add(tempRow);
        }
    }

    /**
     * 参数值为Y时，使用新工作流，走工作流审核
     * @return
     */
    public static boolean enableNewAccessFlow() {

        QFilter qFilter = new QFilter("paramkey", "=", "enableNewAccessFlow");
        // Reads the cached pur_updateparamconfig record keyed enableNewAccessFlow. Only a
        // paramvalue of exactly "Y" returns true, and a missing record returns false.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("pur_updateparamconfig", "id,paramvalue,paramkey",
                qFilter.toArray());
        if (dyn != null && "Y".equals(dyn.getString("paramvalue"))) {
            return true;
        }
        return false;
    }
}
