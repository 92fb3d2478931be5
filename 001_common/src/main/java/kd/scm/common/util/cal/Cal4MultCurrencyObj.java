package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 多币种金额计算: 分录行金额由数量、单价、含税单价、税率(%)和折扣率(%)算出, 本位币金额按报价币别汇率(exrate)折算到表头币别(curr), 再汇总表头
 */
public class Cal4MultCurrencyObj {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private static final int PRICE_SCALE = 6;

    /**
     * 重算每行金额和本位币金额, 汇总表头: sumamount/sumtax/sumtaxamount 为原币合计, totalamount 为本位币价税合计
     */
    public void reCalBill(DynamicObject bill, String entryKey) {
        int locPrecision = getAmtPrecision(bill.getDynamicObject("curr"));
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumTax = BigDecimal.ZERO;
        BigDecimal sumTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            calRowAmount(row, getAmtPrecision(row.getDynamicObject("quotecurr")));
            BigDecimal exRate = row.getBigDecimal("exrate");
            // 未填汇率按同币别处理
            if (exRate == null || exRate.signum() == 0) {
                exRate = BigDecimal.ONE;
            }
            row.set("localamount", row.getBigDecimal("amount").multiply(exRate).setScale(locPrecision, RoundingMode.HALF_UP));
            row.set("localtax", row.getBigDecimal("tax").multiply(exRate).setScale(locPrecision, RoundingMode.HALF_UP));
            row.set("localtaxamount", row.getBigDecimal("taxamount").multiply(exRate).setScale(locPrecision, RoundingMode.HALF_UP));
            sumAmount = sumAmount.add(row.getBigDecimal("amount"));
            sumTax = sumTax.add(row.getBigDecimal("tax"));
            sumTaxAmount = sumTaxAmount.add(row.getBigDecimal("taxamount"));
            totalAmount = totalAmount.add(row.getBigDecimal("localtaxamount"));
        }
        bill.set("sumamount", sumAmount);
        bill.set("sumtax", sumTax);
        bill.set("sumtaxamount", sumTaxAmount);
        bill.set("totalamount", totalAmount);
    }

    /**
     * 成本合计 sumcost: 各行本位币不含税金额之和
     */
    public static void calCost(DynamicObject bill, String entryKey) {
        BigDecimal sumCost = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            sumCost = sumCost.add(row.getBigDecimal("localamount"));
        }
        bill.set("sumcost", sumCost);
    }

    /**
     * 行金额: 含税单价为空时由单价算出, 单价为空时由含税单价算出;
     * 价税合计 = 数量 * 含税单价 * (1 - 折扣率%), 折扣额 = 数量 * 含税单价 - 价税合计,
     * 金额 = 价税合计 / (1 + 税率%), 税额 = 价税合计 - 金额, 均按金额精度四舍五入
     */
    public static void calRowAmount(DynamicObject row, int amtPrecision) {
        BigDecimal qty = nvl(row.getBigDecimal("qty"));
        BigDecimal price = nvl(row.getBigDecimal("price"));
        BigDecimal taxPrice = nvl(row.getBigDecimal("taxprice"));
        BigDecimal taxRate = HUNDRED.add(nvl(row.getBigDecimal("taxrate")));
        BigDecimal dctRate = nvl(row.getBigDecimal("dctrate"));
        if (taxPrice.signum() == 0) {
            taxPrice = price.multiply(taxRate).divide(HUNDRED);
            row.set("taxprice", taxPrice);
        } else if (price.signum() == 0) {
            row.set("price", taxPrice.multiply(HUNDRED).divide(taxRate, PRICE_SCALE, RoundingMode.HALF_UP));
        }
        BigDecimal gross = qty.multiply(taxPrice);
        BigDecimal taxAmount = gross.multiply(HUNDRED.subtract(dctRate)).divide(HUNDRED)
                .setScale(amtPrecision, RoundingMode.HALF_UP);
        BigDecimal amount = taxAmount.multiply(HUNDRED).divide(taxRate, amtPrecision, RoundingMode.HALF_UP);
        row.set("dctamount", gross.setScale(amtPrecision, RoundingMode.HALF_UP).subtract(taxAmount));
        row.set("taxamount", taxAmount);
        row.set("amount", amount);
        row.set("tax", taxAmount.subtract(amount));
    }

    /**
     * 币别的金额精度, 无币别时为2
     */
    public static int getAmtPrecision(DynamicObject currency) {
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
