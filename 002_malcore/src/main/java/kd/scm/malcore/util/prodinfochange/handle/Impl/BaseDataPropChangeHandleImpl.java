/*
 * Handles base-data reference fields. Capture stores the referenced record's name as the displayed
 * value and its id in srcData. Comparison then goes by id only, and applying a change writes that
 * id back to the product as a Long.
 */
package kd.scm.malcore.util.prodinfochange.handle.Impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.malcore.util.prodinfochange.domain.PropertyInfoVO;
import kd.scm.malcore.util.prodinfochange.enums.ProdInfoChangeTypeEnum;
import kd.scm.malcore.util.prodinfochange.handle.CommonFieldChangeHandle;

 public class BaseDataPropChangeHandleImpl extends CommonFieldChangeHandle {

	private static Log log = LogFactory.getLog(BaseDataPropChangeHandleImpl.class);


	@Override
	public void getFieldInfo(Map<String, PropertyInfoVO> valueMap,DynamicObject dataEntity,IDataEntityProperty property,PropertyInfoVO propertyInfoVO) {
		try {
			// 获取值 ,基础资料只取名称和id
			DynamicObject dyn = dataEntity.getDynamicObject(property);
			// When no record is referenced, the value and srcData stay unset, but the VO is still
			// tagged "Z" and stored.
			if(null != dyn) {
				String propValue = dyn.getString("name");
				String baseDataId = dyn.getString("id");
				propertyInfoVO.setPropValue(propValue);
				propertyInfoVO.setSrcData(baseDataId);
			}
			String infoType = ProdInfoChangeTypeEnum.BASEDATA.getVal();
			propertyInfoVO.setInfoType(infoType);
		} catch (Exception e) {
			log.error(e);
		} finally {
			// Unlike the base class, a failure is logged without returning early. Either way the
			// VO is put into the map.
			valueMap.put(propertyInfoVO.getKey(), propertyInfoVO);
		}

	}

	/**
	 * 比较字段值是否发生变化
	 * @param oldPropertyInfoVO
	 * @param newPropertyInfoVO
	 * @return
	 */
	@Override
	public boolean propValueCompare(PropertyInfoVO oldPropertyInfoVO, PropertyInfoVO newPropertyInfoVO) {
		String oldBaseDataId = oldPropertyInfoVO.getSrcData();
		String newBaseDataId = newPropertyInfoVO.getSrcData();
		// 基础资料字段
		if (oldBaseDataId == null && newBaseDataId == null) {
			return true;
		} else if (oldBaseDataId == null || newBaseDataId == null) {
			return false;
		} else {
			return oldBaseDataId.equals(newBaseDataId);
		}
	}

	@Override
	public void changeEffectUpdateProd(DynamicObject entry, DynamicObject prod) {
		String fieldName = entry.getString("fieldname");
		String baseDataId = entry.getString("srcdata");
		// A blank srcdata clears the reference with null. A non-numeric id makes Long.valueOf
		// throw NumberFormatException.
		prod.set(fieldName, StringUtils.isNotBlank(baseDataId)?Long.valueOf(baseDataId):null);
	}
}
