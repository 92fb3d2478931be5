/*
 * Handles entry and collection properties as a no-op. It captures nothing into the map, reports
 * every pair as unchanged and adds no rows.
 */
package kd.scm.malcore.util.prodinfochange.handle.Impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.scm.malcore.util.prodinfochange.domain.PropertyInfoVO;
import kd.scm.malcore.util.prodinfochange.handle.CommonFieldChangeHandle;

 public class EntryPropChangeHandleImpl extends CommonFieldChangeHandle {


	/**
	 * 获取字段值
	 * @param valueMap
	 * @param property
	 * @param dataEntity
	 */
	@Override
	public void getFieldInfo(Map<String, PropertyInfoVO> valueMap,DynamicObject dataEntity,IDataEntityProperty property,PropertyInfoVO propertyInfoVO) {
	}

	/**
	 * 比较字段值是否发生变化
	 * @param oldPropertyInfoVO
	 * @param newPropertyInfoVO
	 * @return
	 */
	@Override
	public boolean propValueCompare(PropertyInfoVO oldPropertyInfoVO,PropertyInfoVO newPropertyInfoVO){
		// Returning true means "unchanged", so entry properties never count as changed through
		// this handler.
		return true;
	}

	/**
	 * 将变更字段值塞进动态对象
	 * @param oldPropertyInfoVO
	 * @param newPropertyInfoVO
	 * @param targetDynamicObject
	 */
	@Override
	public void insertValueToDyn(PropertyInfoVO oldPropertyInfoVO,PropertyInfoVO newPropertyInfoVO,DynamicObject targetDynamicObject) {

	}

}
