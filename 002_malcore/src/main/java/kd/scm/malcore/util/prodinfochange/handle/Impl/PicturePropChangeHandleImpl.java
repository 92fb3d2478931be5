/*
 * Handles picture fields. Capture turns the stored path into a full URL. A change is recorded
 * directly on the change object's own fields: the old value goes into the field named "old" plus
 * the property name, and the new value into the field named after the property, with no entry row.
 * Applying a change copies five fixed picture fields from the change object onto the product.
 */
package kd.scm.malcore.util.prodinfochange.handle.Impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.scm.malcore.util.prodinfochange.domain.PropertyInfoVO;
import kd.scm.malcore.util.prodinfochange.enums.ProdInfoChangeTypeEnum;
import kd.scm.malcore.util.prodinfochange.handle.CommonFieldChangeHandle;

 public class PicturePropChangeHandleImpl extends CommonFieldChangeHandle {
	private static Log log = LogFactory.getLog(PicturePropChangeHandleImpl.class);
	/**
	 * 获取字段值
	 * @param valueMap
	 * @param property
	 * @param dataEntity
	 */
	@Override
	public void getFieldInfo(Map<String, PropertyInfoVO> valueMap,DynamicObject dataEntity,IDataEntityProperty property,PropertyInfoVO propertyInfoVO) {
		String picture = Objects.toString(dataEntity.get(property), "");
		// Paths whose first segment is "img" are resolved under the domain context. A null picture
		// is read as an empty one.
		if("img".equals(picture.split("/")[0])){
			// Example: "img/a.png" becomes the domain context URL followed by
			// "/kingdee/scm/mainpagenew/img/a.png".
			picture =UrlService.getDomainContextUrl()+"/kingdee/scm/mainpagenew/"+ picture;
		}else{
			// Other non-blank relative paths are expanded by UrlService.getImageFullUrl. Values
			// already starting with "http" are kept as they are, and an empty value stays empty.
			if (StringUtils.isNotBlank(picture) && !picture.startsWith("http") && !picture.startsWith("https")) {
				picture = UrlService.getImageFullUrl(picture);
			}
		}
		log.info("图片:"+propertyInfoVO.getKey()+"的url:"+picture);
		propertyInfoVO.setPropValue(picture);
		propertyInfoVO.setInfoType(ProdInfoChangeTypeEnum.PICTURE.getVal());
		valueMap.put(propertyInfoVO.getKey(), propertyInfoVO);
	}

	/**
	 * 将变更字段值塞进动态对象
	 * @param oldPropertyInfoVO
	 * @param newPropertyInfoVO
	 * @param targetDynamicObject
	 */
	@Override
	public void insertValueToDyn(PropertyInfoVO oldPropertyInfoVO,PropertyInfoVO newPropertyInfoVO,DynamicObject targetDynamicObject) {
		log.info("图片处理开始"+newPropertyInfoVO.getPropName());
		// Calls toString on both values, so neither may be null. getFieldInfo here always stores
		// at least an empty string.
		String oldValue = oldPropertyInfoVO.getPropValue().toString().trim();
		String newValue = newPropertyInfoVO.getPropValue().toString().trim();
		log.info("图片处理:V1:"+oldValue+" ,v2:"+newValue);
		if (StringUtils.isBlank(oldValue) && StringUtils.isBlank(newValue)){
			return ;
		}
		// The target must declare both fields, e.g. "oldthumbnail" next to "thumbnail".
		targetDynamicObject.set("old"+oldPropertyInfoVO.getPropName(), oldPropertyInfoVO.getPropValue());
		targetDynamicObject.set(newPropertyInfoVO.getPropName(), newPropertyInfoVO.getPropValue());
	}

	/**
	 * 根据生效数据更新商品信息
	 * @param chgDyn
	 * @param prod
	 */
	@Override
	public void changeEffectUpdateProd(DynamicObject chgDyn,DynamicObject prod){
		 // Only these five fields are applied. A field is written when either side is non-blank,
		 // so a removed picture (old set, new blank) clears the product field, while a field blank
		 // on both sides leaves the product untouched.
		 List<String> pictureList = Arrays.asList("thumbnail","picture1","picture2","picture3","picture4");
		 for (String picture : pictureList){
		 	String newValue = chgDyn.getString(picture);
		 	String oldValue = chgDyn.getString("old"+picture);
		 	if (StringUtils.isNotBlank(oldValue) || StringUtils.isNotBlank(newValue)){
				prod.set(picture, newValue);
			}
		 }
	}
}
