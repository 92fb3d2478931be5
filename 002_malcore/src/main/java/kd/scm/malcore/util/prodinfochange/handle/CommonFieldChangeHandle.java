/*
 * Default handler for tracking a product field through a change: it captures the field's value,
 * compares old and new, records the difference and applies it back to the product.
 * initPropertyInfoVO must run first to create the PropertyInfoVO carrying the field name and
 * display name. getFieldInfo then fills in the value and type code and puts the VO into a
 * caller-supplied map under the VO's key. propValueCompare tells whether two such VOs hold the
 * same value, and insertValueToDyn appends a row to the change object's "entryentity" collection.
 * changeEffectUpdateProd later copies that row's new value onto the product. Subclasses override
 * individual steps for base data, decimals, pictures and entries.
 */
package kd.scm.malcore.util.prodinfochange.handle;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.malcore.util.prodinfochange.domain.PropertyInfoVO;
import kd.scm.malcore.util.prodinfochange.enums.ProdInfoChangeTypeEnum;

public class CommonFieldChangeHandle {

	private static Log log = LogFactory.getLog(CommonFieldChangeHandle.class);


	/**
	 * 处理对象
	 */
	public PropertyInfoVO initPropertyInfoVO(DynamicObject dataEntity,IDataEntityProperty property){
		PropertyInfoVO propertyInfoVO = new PropertyInfoVO();
		// 获取标准属性名称
		MainEntityType mainEntityType = (MainEntityType)dataEntity.getDataEntityType();
		String propName = property.getName();
		Object propDisplayName = mainEntityType.getProperty(propName).getDisplayName();
		propertyInfoVO.setPropName(propName);
		propertyInfoVO.setPropDisplayName(propDisplayName == null ? null : propDisplayName.toString());
		return propertyInfoVO;
	}

	/**
	 * 获取字段值
	 * @param valueMap
	 * @param property
	 * @param dataEntity
	 */
	public void getFieldInfo(Map<String, PropertyInfoVO> valueMap,DynamicObject dataEntity,IDataEntityProperty property,PropertyInfoVO propertyInfoVO) {
		// The value is stored as read and always tagged "S", whatever its real type. The finally
		// block puts the VO into the map even when reading fails, in which case the VO has no
		// value or type.
		try {
			// 获取值
			Object propValue = dataEntity.get(property);
			String infoType = ProdInfoChangeTypeEnum.CHAR.getVal();
			propertyInfoVO.setPropValue(propValue);
			propertyInfoVO.setInfoType(infoType);
		} catch (Exception e) {
			log.warn(e);
			return;
		} finally {
			valueMap.put(propertyInfoVO.getKey(), propertyInfoVO);
		}

	}

	/**
	 * 比较字段值是否发生变化
	 * @param oldPropertyInfoVO
	 * @param newPropertyInfoVO
	 * @return
	 */
	public boolean propValueCompare(PropertyInfoVO oldPropertyInfoVO,PropertyInfoVO newPropertyInfoVO){
		Object oldPropValue = oldPropertyInfoVO.getPropValue();
		Object newPropValue = newPropertyInfoVO.getPropValue();
		// 非基础资料字段
		if(Objects.equals(Objects.toString(oldPropValue, null), Objects.toString(newPropValue, null))){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 将变更字段值塞进动态对象
	 * @param oldPropertyInfoVO
	 * @param newPropertyInfoVO
	 * @param targetDynamicObject
	 */
	public void insertValueToDyn(PropertyInfoVO oldPropertyInfoVO,PropertyInfoVO newPropertyInfoVO,DynamicObject targetDynamicObject) {
		log.info("新增分录开始"+newPropertyInfoVO.getPropName());
		Object oldValue = oldPropertyInfoVO.getPropValue();
		Object newValue = newPropertyInfoVO.getPropValue();
		log.info("新增分录开始V1:"+oldValue+" ,v2:"+newValue);
		// No row is added when both sides are blank according to StringUtils.isBlank, so a field
		// that stayed empty produces no change line.
		if(StringUtils.isBlank(oldValue) && StringUtils.isBlank(newValue)){
			return;
		}
		// 获取框架分录对应的类型
		EntryProp entryProp = (EntryProp) targetDynamicObject.getDataEntityType().getProperties().get("entryentity");
		EntryType entryType = (EntryType) entryProp.getItemType();
		DynamicObject tempRow = new DynamicObject(entryType);
		// Each row records the display name, old and new values, the field key, the source data,
		// the type code and the entry name and id. changeEffectUpdateProd and its overrides later
		// read fieldname, newvalue and srcdata back from these rows.
		tempRow.set("chgfield", newPropertyInfoVO.getPropDisplayName());
		tempRow.set("oldvalue", oldPropertyInfoVO.getPropValue());
		tempRow.set("newvalue", newPropertyInfoVO.getPropValue());
		tempRow.set("fieldname", newPropertyInfoVO.getPropName());
		tempRow.set("srcdata", newPropertyInfoVO.getSrcData());
		tempRow.set("infotype", newPropertyInfoVO.getInfoType());
		tempRow.set("entryname", newPropertyInfoVO.getEntryName());
		tempRow.set("srcbillentryid", newPropertyInfoVO.getEntryId());
		DynamicObjectCollection tgtChangeEntry = targetDynamicObject.getDynamicObjectCollection("entryentity");
		tgtChangeEntry.add(tempRow);
		log.info("新增分录完成");
	}

	/**
	 * 根据生效数据更新商品信息
	 * @param entry
	 * @param prod
	 */
	public void changeEffectUpdateProd(DynamicObject entry,DynamicObject prod){
		// Writes the new value as a string to the product field named by fieldname, so the target
		// field must accept a string value.
		String newValue = entry.getString("newvalue");
		String fieldName = entry.getString("fieldname");
		prod.set(fieldName, newValue);
	}

}
