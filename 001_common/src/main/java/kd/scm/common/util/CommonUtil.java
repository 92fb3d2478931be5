package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.Collection;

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
		// Other text must be a plain number, e.g. " 12.50 " gives 12.50; anything else throws
		// NumberFormatException.
		return new BigDecimal(value.toString().trim());
	}

	/**
	 * 集合转逗号分隔文本；null为空文本
	 */
	public static String collection2str(Collection<?> collection) {
		return collection == null ? "" : org.apache.commons.lang.StringUtils.join(collection, ",");
	}
}
