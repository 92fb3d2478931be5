/*
 * Builds and saves a product-change bill by comparing an edited product with its stored copy.
 * pushProdChgBill loads the stored record by id and flattens both records into ordered maps of
 * PropertyInfoVO. A factory picks a field handler per property or info type, and the handlers
 * decide equality and write difference rows into the bill's "entryentity". The rows are then
 * reordered, header defaults are filled, and checkValid runs before the save. The public checks
 * read the same entry rows and the "prod_id" header field that this flow fills, so they expect a
 * bill built this way.
 */
package kd.scm.malcore.util.prodinfochange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.malcore.util.prodinfochange.domain.PropertyInfoVO;
import kd.scm.malcore.util.prodinfochange.enums.ProdInfoChangeTypeEnum;
import kd.scm.malcore.util.prodinfochange.factory.MalProdInfoChangeFactory;
import kd.scm.malcore.util.prodinfochange.handle.CommonFieldChangeHandle;
import kd.scm.malcore.util.prodinfochange.handle.Impl.ProdAttributeEntryChangeHandleImpl;

public class MalProdInfoChangeUtil {

    /**
     * Shared static logger for the change flow's progress messages.
     */
    private static Log log = LogFactory.getLog(MalProdInfoChangeUtil.class);

    /**
     * Property names skipped by readPropValue, so they are never compared and never produce a
     * change row.
     */
    private static final List<String> exceptFields = new ArrayList<>(
        Arrays.asList("seq", "id", "masterid", "createtime", "modifytime", "auditdate", "number", "lastupdatetime",
            "uploaddate", "downloaddate", "catlongnumber", "adjustdate", "uploaddate"));

    /**
     * 生成商品变更信息
     *
     * @param newDataEntity 商品新值
     * @param billName      生成的单据编码
     * @param origin        单据的来源
     * @return 单据生成结果
     */
    public static Map<String, Object> pushProdChgBill(DynamicObject newDataEntity, String billName, String origin) {
        //参数初始化
        log.info("商品信息开始进行变更");
        // Defaults report success with billid 0 and an empty message. They are returned unchanged
        // when the stored product is not found, so no bill is built in that case.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("billid", 0);
        resultMap.put("message", "");
        // LinkedHashMap keeps properties in read order, so change rows are added in the order of
        // the old record's properties.
        Map<String, PropertyInfoVO> newValueMap = new LinkedHashMap<>();
        Map<String, PropertyInfoVO> oldValueMap = new LinkedHashMap<>();
        DynamicObject targetDynamicObject = ORMUtil.newDynamicObject(billName);

        // 获取更改前的商品对象
        long prodId = newDataEntity.getLong("id");
        log.info("变更商品id" + prodId);
        // Loads the stored version of the product with the same id from pmm_prodmanage; this is
        // the baseline the edited values are compared against.
        DynamicObject oldDataEntity = QueryRecordUtil.queryRecordSet("pmm_prodmanage", "id", "id", prodId,
            null, null, null,
            null, null, null, null,
            "loadBill", null);
        if (oldDataEntity == null) {
            return resultMap;
        }

        // 清空历史数据
        DynamicObjectCollection tgtChangeEntry = targetDynamicObject.getDynamicObjectCollection("entryentity");
        // Clearing the entry collection leaves only the rows that compareAndCreateEntry adds
        // below.
        tgtChangeEntry.clear();

        // 获取商品的原始信息
        readPropValue(oldDataEntity, oldValueMap);
        // 获取商品被变更后的信息
        readPropValue(newDataEntity, newValueMap);
        log.info("开始差异比较，并新增分录");
        // Both maps must be filled before comparing, because the loop walks the old map and looks
        // up the same key in the new one.
        compareAndCreateEntry(newValueMap, oldValueMap, targetDynamicObject);
        // Sequence adjustment needs the finished row set, since it uses the row count.
        entrySeqDeal(targetDynamicObject);
        // Defaults must be set before checkValid, which reads "prod_id" to look for linked orders.
        setDefault(origin, newDataEntity, targetDynamicObject);
        String validMsg = checkValid(targetDynamicObject);
        if (StringUtils.isNotBlank(validMsg)) {
            resultMap.put("succed", false);
            resultMap.put("message", validMsg);
            return resultMap;
        }
        // The save result replaces resultMap, so billid is added afterwards. saveDynamicObject
        // throws on any failure, so the lines below run only after a successful save.
        resultMap = saveDynamicObject(billName, targetDynamicObject);
        log.info("保存信息成功" + targetDynamicObject.getPkValue());
        resultMap.put("billid", targetDynamicObject.getPkValue());
        return resultMap;
    }

    /**
     * 读取商品对象中的真实值，不存储对象
     *
     * @param dataEntity 需要获取值的商品对象
     * @param valueMap   存储的值的容器
     */
    private static void readPropValue(DynamicObject dataEntity, Map<String, PropertyInfoVO> valueMap) {
        // Each property of the entity type is handled by the handler the factory picks for it. The
        // handler builds the VO and decides which entries getFieldInfo puts into valueMap.
        IDataEntityType dType = dataEntity.getDataEntityType();
        for (IDataEntityProperty property : dType.getProperties()) {
            String propName = property.getName();
            if (exceptFields.contains(propName)) {
                continue;
            }
            //属性差异比较处理类初始化
            CommonFieldChangeHandle fieldChangeHandle = MalProdInfoChangeFactory.getFieldChangeHandleByProperty(
                property);
            PropertyInfoVO propertyInfoVO = fieldChangeHandle.initPropertyInfoVO(dataEntity, property);
            //差异比较的属性拆解
            fieldChangeHandle.getFieldInfo(valueMap, dataEntity, property, propertyInfoVO);
        }
    }

    /**
     * 比较变更前后差异，并组装成对应的分录
     *
     * @param newValueMap        变更后信息
     * @param oldValueMap        变更前信息
     * @param targetDynamicObject 已经初始化好的商品变更对象
     */
    private static void compareAndCreateEntry(Map<String, PropertyInfoVO> newValueMap,
        Map<String, PropertyInfoVO> oldValueMap, DynamicObject targetDynamicObject) {
        // 循环分别比较属性值变更的差异
        for (Map.Entry<String, PropertyInfoVO> entryMap : oldValueMap.entrySet()) {
            // Keys present only in the new map are never visited, and a key missing on either side
            // is skipped.
            PropertyInfoVO oldPropertyInfoVO = entryMap.getValue();
            PropertyInfoVO newPropertyInfoVO = newValueMap.get(entryMap.getKey());
            if (oldPropertyInfoVO == null || newPropertyInfoVO == null) {
                continue;
            }
            //如果属性值为空，或 引用属性的名称（包含引用分录的属性值改变）为空
            if ((Objects.isNull(oldPropertyInfoVO.getPropValue()) && Objects.isNull(newPropertyInfoVO.getPropValue()))
                || Objects.isNull(oldPropertyInfoVO.getPropDisplayName()) || Objects.isNull(
                newPropertyInfoVO.getPropDisplayName())) {
                // Nothing to record when both values are null or either side lacks a display name.
                // The key is also removed from the new map.
                newValueMap.remove(entryMap.getKey());
                continue;
            }
            //属性差异比较处理类初始化
            String infoType = oldPropertyInfoVO.getInfoType();
            CommonFieldChangeHandle fieldChangeHandle = MalProdInfoChangeFactory.getFieldChangeHandleByInfoType(
                infoType);
            // The product attribute entry overrides the factory's choice with its dedicated
            // handler, which compares attribute rows specifically.
            if (ProdInfoChangeTypeEnum.ENTRY.getVal().equals(oldPropertyInfoVO.getInfoType()) && "prodattributeentry".equals(
                oldPropertyInfoVO.getPropName())) {
                fieldChangeHandle = new ProdAttributeEntryChangeHandleImpl();
            }
            //属性值比较，如果未变更则remove
            boolean isEqual = fieldChangeHandle.propValueCompare(oldPropertyInfoVO, newPropertyInfoVO);
            if (isEqual) {
                newValueMap.remove(entryMap.getKey());
                continue;
            }
            //根据差异插入对应数据行
            fieldChangeHandle.insertValueToDyn(oldPropertyInfoVO, newPropertyInfoVO, targetDynamicObject);
        }
    }

    /**
     * Moves tax-rate rows and tag rows to the end. With 5 rows, taxrateid/taxrate rows get seq 6
     * and content_tag/specification_tag rows get seq 7. Two rows of the same group share a seq,
     * and other rows keep the seq their handler set.
     */
    private static void entrySeqDeal(DynamicObject targetDynamicObject) {
        DynamicObjectCollection entryEntity = targetDynamicObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            String fieldName = entry.getString("fieldname");
            if ("taxrateid".equals(fieldName) || "taxrate".equals(fieldName)) {
                entry.set("seq", entryEntity.size() + 1);
            }
            if ("content_tag".equals(fieldName) || "specification_tag".equals(fieldName)) {
                entry.set("seq", entryEntity.size() + 2);
            }
        }
    }

    /**
     * Fills the header. The bill starts in SAVE status with cfmstatus cleared, and both dates
     * share one timestamp. prod_id and supplier come from the edited product.
     */
    private static void setDefault(String origin, DynamicObject newDataEntity, DynamicObject tgtDataEntity) {
        //注入默认值
        Date currDate = TimeServiceHelper.now();
        tgtDataEntity.set("org_id", setOrgValue(origin, newDataEntity));
        tgtDataEntity.set("billdate", currDate);
        tgtDataEntity.set("billstatus", BillStatusEnum.SAVE.getVal());
        tgtDataEntity.set("cfmstatus", null);
        tgtDataEntity.set("creator", RequestContext.get().getCurrUserId());
        tgtDataEntity.set("createtime", currDate);
        tgtDataEntity.set("origin", origin);
        tgtDataEntity.set("prod_id", newDataEntity.getLong("id"));
        tgtDataEntity.set("supplier", newDataEntity.getLong("supplier_id"));
    }

    /**
     * Chooses the bill's org. Only origin "2" checks the current user's permitted orgs for the
     * change form; any other origin uses the product's creating org directly.
     */
    private static Long setOrgValue(String origin, DynamicObject newDataEntity) {
        long createOrg = newDataEntity.getLong("createorg.id");
        if ("2".equals(origin)) {
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(
                RequestContext.get().getCurrUserId(), null, null, "pmm_prodchange_manage", "47156aff000000ac");
            List<Long> permissionOrgs = hasPermOrgResult.getHasPermOrgs();
            if (permissionOrgs.isEmpty() || permissionOrgs.contains(createOrg)) {
                return createOrg;
            }
            // Example: permitted orgs [10, 20] with creating org 30. If the current org is 20, the
            // result is 20; if it is 40, the result is 10, the first permitted org.
            if (permissionOrgs.contains(RequestContext.get().getOrgId())) {
                return RequestContext.get().getOrgId();
            }
            // The fallback order is: the creating org if the user holds permission on it or the
            // permission list is empty, then the current org, then the first permitted org.
            return permissionOrgs.get(0);
        }
        return createOrg;
    }

    /**
     * Returns an empty string when the bill may be saved, otherwise a localized reason.
     */
    private static String checkValid(DynamicObject prodChgDyn) {
        if (!hasChangeField(prodChgDyn)) {
            return ResManager.loadKDString("商品未发生变更。", "MalProdInfoChangeUtil_3", "scm-ent-formplugin", new Object[0]);
        }
        // The in-memory field check runs first, so the mal_order query happens only when an
        // order-sensitive field changed.
        if (checkChangeFieldInfluenceMalOrder(prodChgDyn)
                && QueryServiceHelper.exists("mal_order", new QFilter("entryentity.goods", "=", prodChgDyn.getLong("prod_id")).toArray())) {
            return ResManager.loadKDString("商品已关联订单，部分信息不能修改，请退出后重新发起。", "MalProdInfoChangeUtil_4", "scm-ent-formplugin", new Object[0]);
        }
        return "";
    }

    /**
     * 保存本地单据，处理校验及失败信息
     *
     * @param metaData 数据实体名称
     * @param billObj  待存储的单据对象
     * @return 保存后的结果信息
     */
    private static Map<String, Object> saveDynamicObject(String metaData, DynamicObject billObj) {
        // Saves the bill and returns success flag and message. Any failure surfaces as a
        // KDBizException rather than as a false flag.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");

        OperateOption option = OperateOption.create();
        // This variable is passed to the save operation through the operate option.
        option.setVariableValue("ishasright", String.valueOf(true));
        try {
            OperationResult saveResult = SaveServiceHelper.saveOperate("save", metaData,
                new DynamicObject[]{billObj}, option);
            resultMap.put("succed", saveResult.isSuccess());
            // 如果存储失败，记录原因并返回信息
            if (!saveResult.isSuccess()) {
                StringBuilder errMsg = new StringBuilder();
                // Joins every error or validation message with tabs. The exception thrown below
                // carries this joined text to callers.
                for (int i = 0; i < saveResult.getAllErrorOrValidateInfo().size(); i++) {
                    errMsg.append(saveResult.getAllErrorOrValidateInfo().get(i).getMessage()).append('\t');
                }
                resultMap.put("message",
                    errMsg + "\n" + ResManager.loadKDString("请检查必录项是否都已经录入。", "MalProdInfoChangeUtil_0", "scm-common"));
                throw new KDBizException(ResManager.loadKDString("保存失败：", "MalProdInfoChangeUtil_1", "scm-common") + errMsg);
            }

            // 保存成功，返回保存结果信息
            resultMap.put("message", saveResult.getMessage());
        } catch (KDBizException e) {
            // A KDBizException keeps its message and is rethrown before the generic catch, so it
            // does not get the second "@@" prefix. Any other exception is wrapped with that
            // prefix.
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            throw new KDBizException(
                ResManager.loadKDString("@@保存失败：", "MalProdInfoChangeUtil_2", "scm-common") + e.getMessage());
        }
        return resultMap;
    }

    /**
     * Entry rows count as a change. Pictures are checked on the header, and a non-blank new or
     * "old"-prefixed value, such as picture1 or oldpicture1, also counts.
     */
    public static boolean hasChangeField(DynamicObject dynamicObject) {
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        if (!entryEntity.isEmpty()) {
            return true;
        }
        List<String> pictureList = Arrays.asList("thumbnail", "picture1", "picture2", "picture3", "picture4");
        for (String picture : pictureList) {
            if (StringUtils.isNotBlank(dynamicObject.getString(picture)) || StringUtils.isNotBlank(dynamicObject.getString("old"+picture))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at the first row whose field name is in the set. checkValid combines this with
     * an order lookup to block such edits on ordered products.
     */
    public static boolean checkChangeFieldInfluenceMalOrder(DynamicObject prodChgDyn){
        Set<String> invalidChangeField = new HashSet<>(
                Arrays.asList("name",
                        "model",
                        "brand",
                        "taxrateid",
                        "content_tag",
                        "specification_tag",
                        "prodattribute",
                        "prodattributevalue",
                        "packinglist",
                        "guarantee"
                ));
        DynamicObjectCollection entryEntity = prodChgDyn.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            String fieldName = entry.getString("fieldname");
            if (invalidChangeField.contains(fieldName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether the edit drops an attribute or attribute value that the product's SPU uses.
     * It returns false when the bill has no rows.
     */
    public static boolean checkAttributeChangeInfluenceSPU(DynamicObject prodChgDyn) {
        DynamicObjectCollection entryEntity = prodChgDyn.getDynamicObjectCollection("entryentity");
        if (entryEntity.isEmpty()) {
            return false;
        }
        Set<Long> attributeChangeEntryIds = new HashSet<>(entryEntity.size());
        Set<Long> attributeValueChangeEntryIds = new HashSet<>(entryEntity.size());
        Set<Long> changeEntryIds = new HashSet<>(entryEntity.size());
        Set<String> addAttributes = new HashSet<>(entryEntity.size());
        Set<String> addAttributeValues = new HashSet<>(entryEntity.size());
        // A row with an old value marks its source entry id as changed and must hold a numeric
        // srcbillentryid. A row with a new value records its srcdata as added.
        for (DynamicObject entry : entryEntity) {
            if ("prodattributeentry".equals(entry.getString("entryname")) && "prodattribute".equals(entry.getString("fieldname"))) {
                if (StringUtils.isNotBlank(entry.getString("oldvalue"))) {
                    attributeChangeEntryIds.add(Long.parseLong(entry.getString("srcbillentryid")));
                    changeEntryIds.add(Long.parseLong(entry.getString("srcbillentryid")));
                }
                if (StringUtils.isNotBlank(entry.getString("newvalue"))) {
                    addAttributes.add(entry.getString("srcdata"));
                }
            }
            if ("prodattributeentry".equals(entry.getString("entryname")) && "prodattributevalue".equals(entry.getString("fieldname"))) {
                if (StringUtils.isNotBlank(entry.getString("oldvalue"))) {
                    attributeValueChangeEntryIds.add(Long.parseLong(entry.getString("srcbillentryid")));
                    changeEntryIds.add(Long.parseLong(entry.getString("srcbillentryid")));
                }
                if (StringUtils.isNotBlank(entry.getString("newvalue"))) {
                    addAttributeValues.add(entry.getString("srcdata"));
                }
            }
        }
        // If no attribute or attribute-value row lost an old value, nothing can have been dropped,
        // and the method returns false without querying.
        if (changeEntryIds.isEmpty()) {
            return false;
        }
        // Reads the stored attribute and value of each changed entry, which are the ones that may
        // be removed.
        QFilter qFilter = new QFilter("prodattributeentry.id", "in", changeEntryIds);
        DynamicObjectCollection prodAttributes = QueryServiceHelper.query("pmm_prodmanage",
                "prodattributeentry.id prodattributeentry,prodattributeentry.prodattribute prodattribute,prodattributeentry.prodattributevalue prodattributevalue",
                qFilter.toArray());
        Set<String> deleteProdAttribute = new HashSet<>(prodAttributes.size());
        Set<String> deleteProdAttributeValue = new HashSet<>(prodAttributes.size());
        for (DynamicObject prodAttribute : prodAttributes) {
            if (attributeChangeEntryIds.contains(prodAttribute.getLong("prodattributeentry"))) {
                deleteProdAttribute.add(prodAttribute.getString("prodattribute"));
            }
            if (attributeValueChangeEntryIds.contains(prodAttribute.getLong("prodattributeentry"))) {
                deleteProdAttributeValue.add(prodAttribute.getString("prodattributevalue"));
            }
        }
        // Anything re-added elsewhere in the same change is not a removal. For example, if entry
        // 100 held attribute A and another row adds A, A leaves the delete set.
        for (String attribute : addAttributes) {
            deleteProdAttribute.remove(attribute);
        }
        for (String addAttributeValue : addAttributeValues) {
            deleteProdAttributeValue.remove(addAttributeValue);
        }
        // The SPU must both map this product as a goods entry and have the product's SPU number,
        // which is read through the bill's prod reference.
        long goodsId = prodChgDyn.getLong("prod_id");
        String spuNumber = prodChgDyn.getString("prod.spunumber");
        QFilter qFilterSpu = new QFilter("spuskumapentry.goods", "=", goodsId);
        qFilterSpu.and("number", "=", spuNumber);
        DynamicObjectCollection spus = QueryServiceHelper.query("pmm_spu",
                "baseattributeentry.prodattribute prodattribute,spuskumapentry.spuatrdetailentry.saleprodattributevalueid saleprodattributevalueid",
                qFilterSpu.toArray());
        // Ids are compared as strings, so the query results and srcdata must use the same string
        // form.
        for (DynamicObject spu : spus) {
            if (deleteProdAttribute.contains(spu.getString("prodattribute"))) {
                return true;
            }
            if (deleteProdAttributeValue.contains(spu.getString("saleprodattributevalueid"))) {
                return true;
            }
        }
        return false;
    }



}
