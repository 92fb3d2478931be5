package kd.scm.common.util;

import java.math.BigDecimal;

public class CommonUtil {

	/**
	 * 数值转BigDecimal：BigDecimal、数字或数字文本；null和空白为0
	 */
	public static BigDecimal getBigDecimalPro(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value == null || value.toString().trim().isEmpty()) {
			return BigDecimal.ZERO;
		}
		return new BigDecimal(value.toString().trim());
	}
}
