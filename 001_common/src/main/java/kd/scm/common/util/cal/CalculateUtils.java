/*
 * Computes a discounted price-and-tax total from quantity, tax-inclusive price and a percent
 * discount, rounded half-up to the given precision.
 */
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CalculateUtils {
	private static final BigDecimal HUNDRED = new BigDecimal(100);

	/**
	 * 按含税单价和折扣率(百分比)计算价税合计：qty * taxPrice * (1 - dctRate/100)，按金额精度四舍五入
	 */
	public static BigDecimal calTaxAmountByDiscountPercent(BigDecimal qty, BigDecimal taxPrice,
			BigDecimal discountRate, int amtPrecision) {
		if (qty == null || taxPrice == null) {
			// A missing quantity or price yields zero at the requested scale instead of failing.
			return BigDecimal.ZERO.setScale(amtPrecision);
		}
		BigDecimal amount = qty.multiply(taxPrice);
		if (discountRate != null && discountRate.signum() != 0) {
			// Qty 2 at 50 with discount 10 gives 100 * 90 / 100 = 90; a null or zero rate skips
			// this step.
			amount = amount.multiply(HUNDRED.subtract(discountRate)).divide(HUNDRED);
		}
		return amount.setScale(amtPrecision, RoundingMode.HALF_UP);
	}
}
