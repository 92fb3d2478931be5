/*
 * Handles decimal fields. Values are captured as normalized plain strings, so scale differences do
 * not register as changes, and a blank new value is applied to the product as zero.
 */
package kd.scm.malcore.util.prodinfochange.handle.Impl;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.malcore.util.prodinfochange.domain.PropertyInfoVO;
import kd.scm.malcore.util.prodinfochange.enums.ProdInfoChangeTypeEnum;
import kd.scm.malcore.util.prodinfochange.handle.CommonFieldChangeHandle;

 public class DecimalPropChangeHandleImpl extends CommonFieldChangeHandle {

   @Override
   public void getFieldInfo(Map<String, PropertyInfoVO> valueMap,DynamicObject dataEntity,IDataEntityProperty property,PropertyInfoVO propertyInfoVO) {
       Object propValue = dataEntity.get(property);
       String infoType = ProdInfoChangeTypeEnum.NUM.getVal();
       //数字字段去掉末尾的0，化简为字符串
       propValue = new BigDecimal(String.valueOf(propValue)).stripTrailingZeros().toPlainString();
       propertyInfoVO.setPropValue(propValue);
       propertyInfoVO.setInfoType(infoType);
       valueMap.put(propertyInfoVO.getKey(), propertyInfoVO);
   }

   @Override
   public void changeEffectUpdateProd(DynamicObject entry, DynamicObject prod) {
       String newValue = entry.getString("newvalue");
       // Starts at zero, so a blank newvalue sets the product field to 0 rather than null.
       BigDecimal bigDecimal = new BigDecimal(0);
       if (StringUtils.isNotBlank(newValue)) {
           bigDecimal = new BigDecimal(newValue);
       }
       String fieldName = entry.getString("fieldname");
       prod.set(fieldName, bigDecimal);
   }
}
