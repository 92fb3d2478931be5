/*
 * Tells whether a business type is the goods type by comparing its number field with "goods"; a
 * null type yields false.
 */
package kd.scm.common.util.mal;

import kd.bos.dataentity.entity.DynamicObject;

public class MalNewOrderUtils {
	// 商品类业务类型编码
	private static final String GOODS_BIZTYPE_NUMBER = "goods";

	/**
	 * 是否商品类业务类型；空业务类型不是
	 */
	public static boolean checkIsGoodsBizType(DynamicObject businessType) {
		return businessType != null && GOODS_BIZTYPE_NUMBER.equals(businessType.getString("number"));
	}
}
