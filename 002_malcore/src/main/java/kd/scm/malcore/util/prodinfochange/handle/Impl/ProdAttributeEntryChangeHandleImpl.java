/*
 * Records and applies changes to a product's attribute entry, where each row pairs an attribute
 * with an attribute value. getFieldInfo stores the entry collection, propValueCompare decides
 * whether the old and new collections match, and insertValueToDyn writes one change row per
 * changed field into the target's "entryentity", plus readable summary text.
 * changeEffectUpdateProd later reads those rows back to update, remove or append rows in the
 * product's "prodattributeentry". The "oldvalue", "srcdata", "entryseq" and "srcbillentryid"
 * values written by entryInsert are the keys changeEffectUpdateProd relies on, so the two sides
 * must change together.
 */
package kd.scm.malcore.util.prodinfochange.handle.Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.scm.malcore.util.prodinfochange.domain.PropertyInfoVO;
import kd.scm.malcore.util.prodinfochange.enums.ProdInfoChangeTypeEnum;

public class ProdAttributeEntryChangeHandleImpl extends EntryPropChangeHandleImpl {
    /**
     * Field keys of an attribute entry row; the "_id" variants hold the primary key of the
     * referenced base data rather than the object itself.
     */
    private static String PRODATTRIBUTE = "prodattribute";
    private static String PRODATTRIBUTENAME = "prodattributename";
    private static String PRODATTRIBUTEVALUE = "prodattributevalue";
    private static String PRODATTRIBUTE_ID = "prodattribute_id";
    private static String PRODATTRIBUTEVALUE_ID = "prodattributevalue_id";

    /**
     * Text fields on the target that collect "name【value】" summaries of added, deleted and updated
     * attributes.
     */
    private static String ATTRIBUTEADD = "attributeadd";
    private static String ATTRIBUTEDELETE = "attributedelete";
    private static String ATTRIBUTEUPDATE = "attributeupdate";

    /**
     * 属性获取
     * @param valueMap
     * @param dataEntity
     * @param property
     * @param propertyInfoVO
     */
    @Override
    public void getFieldInfo(Map<String, PropertyInfoVO> valueMap, DynamicObject dataEntity, IDataEntityProperty property, PropertyInfoVO propertyInfoVO) {
        propertyInfoVO.setInfoType(ProdInfoChangeTypeEnum.ENTRY.getVal());
        // The whole entry collection is stored as one value, so later steps cast it back to
        // DynamicObjectCollection.
        propertyInfoVO.setPropValue(dataEntity.get(property));
        valueMap.put(propertyInfoVO.getKey(), propertyInfoVO);
    }

    /**
     * 属性值比较
     * @param oldPropertyInfoVO
     * @param newPropertyInfoVO
     * @return
     */
    @Override
    public boolean propValueCompare(PropertyInfoVO oldPropertyInfoVO, PropertyInfoVO newPropertyInfoVO) {
        // 比较旧属性和新属性的值信息
        DynamicObjectCollection oldPropValue = (DynamicObjectCollection) oldPropertyInfoVO.getPropValue();
        DynamicObjectCollection newPropValue = (DynamicObjectCollection) newPropertyInfoVO.getPropValue();
        // 如果旧属性和新属性都为null，则返回true
        if (Objects.isNull(oldPropValue) && Objects.isNull(newPropValue)) {
            return true;
        } else if (!Objects.isNull(oldPropValue) && !Objects.isNull(newPropValue)) {
            // 如果旧属性和新属性都不为null，则比较两者的长度和内容
            if (oldPropValue.size() != newPropValue.size()) {
                return false;
            }
            // Attribute id maps to value id; toMap throws IllegalStateException if two rows share
            // an attribute id. Because the sizes are already equal and every new attribute id must
            // be found with the same value id, old {A→1, B→2} against new {A→1, B→3} returns false
            // at B.
            Map<String, String> oldEntryMap = oldPropValue.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString(PRODATTRIBUTE_ID), dynamicObject -> dynamicObject.getString(PRODATTRIBUTEVALUE_ID)));
            for (DynamicObject newEntry : newPropValue) {
                String id = newEntry.getString(PRODATTRIBUTE_ID);
                String oldEntry = oldEntryMap.get(id);
                if (oldEntry == null) {
                    return false;
                }
                if (!oldEntry.equals(newEntry.getString(PRODATTRIBUTEVALUE_ID))) {
                    return false;
                }
            }
            return true;
        }
        // 如果旧属性和新属性中有一个为null，则返回false
        return false;
    }

    @Override
    public void insertValueToDyn(PropertyInfoVO oldPropertyInfoVO, PropertyInfoVO newPropertyInfoVO, DynamicObject targetDynamicObject) {
        DynamicObjectCollection oldPropValue = (DynamicObjectCollection) oldPropertyInfoVO.getPropValue();
        DynamicObjectCollection newPropValue = (DynamicObjectCollection) newPropertyInfoVO.getPropValue();
        // A null old collection means every new row is an addition, and a null new collection
        // means every old row is a deletion; both null falls into the first branch with a null
        // list.
        if (oldPropValue == null) {
            this.attributeAdd(newPropValue, targetDynamicObject);
        } else if (newPropValue == null) {
            attributeDelete(oldPropValue, targetDynamicObject);
        } else {
            entryCompareAndInsert(oldPropValue, newPropValue, targetDynamicObject);
        }
    }

    /**
     * Appends one change row for a single field of an attribute row. Pass only oldEntryDyn for a
     * deletion, only newEntryDyn for an addition, or both for an in-place value change. At least
     * one of them must be non-null; a field named by fieldName without a reference object gives an
     * empty value.
     */
    private void entryInsert(DynamicObject targetDynamicObject, DynamicObject oldEntryDyn, DynamicObject newEntryDyn, String fieldName){
        // The reference row supplies the field's display name for "chgfield", so it must have a
        // property named fieldName.
        DynamicObject dynamicObject = oldEntryDyn != null ? oldEntryDyn : newEntryDyn;
        EntryProp entryProp = (EntryProp)targetDynamicObject.getDataEntityType().getProperties().get("entryentity");
        EntryType entryType = (EntryType)entryProp.getItemType();
        DynamicObject tempRow = new DynamicObject(entryType);
        tempRow.set("chgfield", dynamicObject.getDataEntityType().getProperties().get(fieldName).getDisplayName().toString());
        if (oldEntryDyn != null) {
            tempRow.set("oldvalue", oldEntryDyn.getDynamicObject(fieldName) == null ? null : oldEntryDyn.getDynamicObject(fieldName).get("name"));
            if (newEntryDyn == null) {
                // A deletion row gets the old entry id and no "srcdata"; the blank "srcdata" is
                // what later makes changeEffectUpdateProd remove the product row.
                tempRow.set("srcbillentryid", oldEntryDyn.getString("id"));
            }
        }
        if (newEntryDyn != null) {
            tempRow.set("newvalue", newEntryDyn.getDynamicObject(fieldName) == null ? null : newEntryDyn.getDynamicObject(fieldName).get("name"));
            // When both rows are given, the new entry's id overwrites nothing set earlier, since
            // the old id is written only for deletions.
            tempRow.set("srcbillentryid", newEntryDyn.getString("id"));
            tempRow.set("entryseq", newEntryDyn.getString("seq"));
            tempRow.set("seq", newEntryDyn.getString("seq"));
            // "srcdata" carries the new base data id that changeEffectUpdateProd writes back into
            // the product with Long.valueOf.
            tempRow.set("srcdata", newEntryDyn.getString(fieldName + "_id"));
        }

        tempRow.set("fieldname", fieldName);
        tempRow.set("infotype", ProdInfoChangeTypeEnum.BASEDATA.getVal());
        tempRow.set("entryname", "prodattributeentry");
        DynamicObjectCollection tgtChangeEntry = targetDynamicObject.getDynamicObjectCollection("entryentity");
        tgtChangeEntry.add(tempRow);
    }

    private void entryCompareAndInsert(DynamicObjectCollection oldPropValue, DynamicObjectCollection newPropValue,
            DynamicObject targetDynamicObject) {
        // Both sides are keyed by attribute id, so a row is matched to its counterpart by
        // attribute, not by position or entry id.
        Map<String, DynamicObject> oldEntryMap = oldPropValue.stream().collect(
                Collectors.toMap(dynamicObject -> dynamicObject.getString(PRODATTRIBUTE_ID), dynamicObject -> dynamicObject));
        Map<String, DynamicObject> newEntryMap = newPropValue.stream().collect(
                Collectors.toMap(dynamicObject -> dynamicObject.getString(PRODATTRIBUTE_ID), dynamicObject -> dynamicObject));
        Iterator<Map.Entry<String, DynamicObject>> iterator = oldEntryMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DynamicObject> oldMapEntry = iterator.next();
            if (newEntryMap.containsKey(oldMapEntry.getKey())) {
                DynamicObject oldEntry = oldMapEntry.getValue();
                DynamicObject newEntry = newEntryMap.get(oldMapEntry.getKey());
                long oldAttValueId = oldEntry.getLong(PRODATTRIBUTEVALUE_ID);
                long newAttValueId = newEntry.getLong(PRODATTRIBUTEVALUE_ID);
                // Only a differing value id counts as a change; matched rows with equal value ids
                // produce no change rows.
                if (oldAttValueId != newAttValueId) {
                    long oldEntryId = oldEntry.getLong("id");
                    long newEntryId = newEntry.getLong("id");
                    // Same entry id means the value was edited in place, giving one row with both
                    // values; different ids mean the row was replaced, so four rows record the old
                    // attribute and value as deleted and the new ones as added.
                    if (oldEntryId == newEntryId) {
                        entryInsert(targetDynamicObject, oldEntry, newEntry, PRODATTRIBUTEVALUE);
                    } else {
                        entryInsert(targetDynamicObject, oldEntry, null, PRODATTRIBUTE);
                        entryInsert(targetDynamicObject, oldEntry, null, PRODATTRIBUTEVALUE);
                        entryInsert(targetDynamicObject, null, newEntry, PRODATTRIBUTE);
                        entryInsert(targetDynamicObject, null, newEntry, PRODATTRIBUTEVALUE);
                    }
                    // The update summary names the new attribute and value only.
                    String attributeUpdateText = targetDynamicObject.getString(ATTRIBUTEUPDATE);
                    attributeUpdateText = attributeTextDeal(attributeUpdateText, newEntry);
                    targetDynamicObject.set(ATTRIBUTEUPDATE, attributeUpdateText);
                }
                // Every matched pair, changed or not, leaves both maps, so the remaining new
                // entries are exactly the additions and the remaining old entries exactly the
                // deletions; removing through the iterator keeps the loop valid.
                iterator.remove();
                newEntryMap.remove(oldMapEntry.getKey());
            }
        }
        attributeAdd(new ArrayList<>(newEntryMap.values()), targetDynamicObject);
        attributeDelete(new ArrayList<>(oldEntryMap.values()), targetDynamicObject);
    }

    /**
     * Each row adds its summary text and two change rows, one for the attribute and one for the
     * value, both carrying the same "seq" so they are grouped together later.
     */
    private void attributeAdd(List<DynamicObject> newPropValue, DynamicObject targetDynamicObject) {
        for (DynamicObject dynamicObject : newPropValue) {
            String attributeAddText = targetDynamicObject.getString(ATTRIBUTEADD);
            attributeAddText = attributeTextDeal(attributeAddText, dynamicObject);
            targetDynamicObject.set(ATTRIBUTEADD, attributeAddText);
            entryInsert(targetDynamicObject, null, dynamicObject, PRODATTRIBUTE);
            entryInsert(targetDynamicObject, null, dynamicObject, PRODATTRIBUTEVALUE);
        }
    }

    /**
     * Deletion rows carry only old values, so changeEffectUpdateProd sees them keyed by the old
     * entry id with blank "srcdata".
     */
    private void attributeDelete(List<DynamicObject> oldPropValue, DynamicObject targetDynamicObject) {
        for (DynamicObject dynamicObject : oldPropValue) {
            String attributeDeleteText = targetDynamicObject.getString(ATTRIBUTEDELETE);
            attributeDeleteText = attributeTextDeal(attributeDeleteText, dynamicObject);
            targetDynamicObject.set(ATTRIBUTEDELETE, attributeDeleteText);
            entryInsert(targetDynamicObject, dynamicObject, null, PRODATTRIBUTE);
            entryInsert(targetDynamicObject, dynamicObject, null, PRODATTRIBUTEVALUE);
        }
    }

    /**
     * Missing attribute, attribute name or value objects leave that part as an empty string
     * instead of failing.
     */
    private String attributeTextDeal(String oldText, DynamicObject dynamicObject){
        String attributeName = "";
        String attributeValueName = "";
        if (dynamicObject.getDynamicObject(PRODATTRIBUTE) != null){
            if (dynamicObject.getDynamicObject(PRODATTRIBUTE).getDynamicObject(PRODATTRIBUTENAME) != null){
                attributeName = dynamicObject.getDynamicObject(PRODATTRIBUTE).getDynamicObject(PRODATTRIBUTENAME).getString("name");
            }
        }
        if (dynamicObject.getDynamicObject(PRODATTRIBUTEVALUE) != null){
            attributeValueName = dynamicObject.getDynamicObject(PRODATTRIBUTEVALUE).getString("name");
        }
        return attributeTextAdd(oldText, attributeName, attributeValueName);
    }
    /**
     * The separator "、" is added only when text already exists; for example "Color【Red】" plus Size
     * and L gives "Color【Red】、Size【L】".
     */
    private String attributeTextAdd(String oldText, String attributeName, String attributeValueName){
        if (StringUtils.isNotBlank(oldText)){
            oldText += "、";
        }
        oldText += attributeName + "【" + attributeValueName + "】";
        return oldText;
    }

    /**
     * 变更生效操作
     * @param chgDyn
     * @param prod
     */
    @Override
    public void changeEffectUpdateProd(DynamicObject chgDyn, DynamicObject prod) {
        // 获取"entryentity"属性的值
        DynamicObjectCollection entryEntity = chgDyn.getDynamicObjectCollection("entryentity");

        // 定义两个映射关系，用于存储旧值和新值的对应关系
        Map<String, Map<String, String>> oldEntryChangeMap = new LinkedHashMap<>(entryEntity.size());
        // LinkedHashMap keeps new rows in the order their change rows appear, so appended product
        // rows follow that order.
        Map<String, Map<String, String>> newEntryChangeMap = new LinkedHashMap<>(entryEntity.size());

        // 遍历"entryentity"属性的值，将旧值和新值存入映射关系中
        for (DynamicObject entry : entryEntity) {
            // Rows for other entries in the change document are ignored here.
            if ("prodattributeentry".equals(entry.getString("entryname"))) {
                String oldValue = entry.getString("oldvalue");
                String entryId = entry.getString("srcbillentryid");
                String baseDataId = entry.getString("srcdata");
                String entrySeq = entry.getString("entryseq");
                String fieldName = entry.getString("fieldname");

                // 如果旧值为空，则说明是新增分录，将其存入newEntryChangeMap映射关系中
                if (StringUtils.isBlank(oldValue)) {
                    Map<String, String> valueMap = newEntryChangeMap.computeIfAbsent(entrySeq, s -> new HashMap<>(8));
                    valueMap.put(fieldName, baseDataId);
                } else {
                    // 否则，说明是修改分录，将其存入oldEntryChangeMap映射关系中
                    Map<String, String> valueMap = oldEntryChangeMap.computeIfAbsent(entryId, s -> new HashMap<>(8));
                    valueMap.put(fieldName, baseDataId);
                }
            }
        }

        //替换
        DynamicObjectCollection prodAttributeEntry = prod.getDynamicObjectCollection("prodattributeentry");
        Iterator<DynamicObject> iterator = prodAttributeEntry.iterator();
        int maxSeq = 0;
        while (iterator.hasNext()) {
            DynamicObject entry = iterator.next();
            // The largest existing "seq" is read before any removal, so appended rows continue
            // after it.
            int seq = entry.getInt("seq");
            if (maxSeq < seq) {
                maxSeq = seq;
            }
            String entryId = entry.getString("id");
            //更新
            if (oldEntryChangeMap.containsKey(entryId)) {
                Map<String, String> valueMap = oldEntryChangeMap.get(entryId);
                for (Map.Entry<String, String> valueEntry : valueMap.entrySet()) {
                    // A blank "srcdata" comes only from a deletion change row, so the product row
                    // is removed and its remaining fields are skipped; otherwise each field is set
                    // to the new base data id.
                    if (StringUtils.isBlank(valueEntry.getValue())) {
                        //删除
                        iterator.remove();
                        break;
                    }
                    entry.set(valueEntry.getKey(), Long.valueOf(valueEntry.getValue()));
                }
            }
        }
        //新增
        for (Map.Entry<String, Map<String, String>> valueEntry : newEntryChangeMap.entrySet()) {
            // With existing seq values up to 3 and two addition groups, the new rows get seq 4 and
            // 5.
            maxSeq++;
            DynamicObject newEntry = prodAttributeEntry.addNew();
            newEntry.set("seq", maxSeq);
            for (Map.Entry<String, String> newValueEntry : valueEntry.getValue().entrySet()) {
                newEntry.set(newValueEntry.getKey(), Long.valueOf(newValueEntry.getValue()));
            }
        }
    }
}
