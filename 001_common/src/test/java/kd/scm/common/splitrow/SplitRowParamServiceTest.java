/*
 * Checks that AbstractSplitRowParamServiceImplPlugin shares a row's quantities over the source row
 * and its copies and then recomputes the amount fields. A subclass supplies the field keys through
 * initConfig and counts calls of the calSecondaryDevelopment hook. copiedBill builds a three-row
 * bill that references saved currency and unit records whose precisions drive the rounding. args
 * names the source row, the new rows and the fields to share.
 */
package kd.scm.common.splitrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SplitRowParamServiceTest {

    /** The caller's subclass: the field keys of the bill to split. */
    static class OrderSplitRowPlugin extends AbstractSplitRowParamServiceImplPlugin {
        /**
         * Lets the tests check that the hook runs once after a good split and never after a
         * rejected one.
         */
        int hookCalls;

        @Override
        public void initConfig() {
            // Maps each quantity and amount role to this bill's field keys; exchrate is read from
            // the header.
            setQtyField("qty");
            setUnitField("unit");
            setBasicQtyField("baseqty");
            setBasicUnitField("baseunit");
            setAsstQtyField("auxqty");
            setAsstUnitField("auxunit");
            setAmountField("amount");
            setLocAmountField("localamount");
            setTaxField("tax");
            setLocTaxField("localtax");
            setTaxAmountField("taxamount");
            setLocTaxAmountField("localtaxamount");
            setExchrateField("exchrate");
        }

        @Override
        public void calSecondaryDevelopment(SplitRowParamDTO args) {
            hookCalls++;
        }
    }

    /**
     * Saves a minimal base-data record with one int field, such as a unit with precision 2, so the
     * bill can reference it.
     */
    private static DynamicObject saved(String entity, String field, int value) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A bill whose one row of the given qty the host has copied into two new rows. */
    private static DynamicObject copiedBill(String qty) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("scm_splitbill"));
        // Header rate 7.05 turns each row's amounts into local amounts.
        bill.set("exchrate", new BigDecimal("7.05"));
        // A local currency with 2 decimals sets the precision of the local amounts.
        bill.set("loccurr", saved("bd_currency", "amtprecision", 2));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
        // Qty has 2 decimals, base qty 0 and aux qty 1, and the split results show those
        // precisions: 3.33, 6 and 1.6.
        DynamicObject unit = saved("bd_measureunits", "precision", 2);
        DynamicObject baseUnit = saved("bd_measureunits", "precision", 0);
        DynamicObject auxUnit = saved("bd_measureunits", "precision", 1);
        // All three rows start equal, as a source row and two copies would.
        for (int i = 0; i < 3; i++) {
            DynamicObject row = rows.addNew();
            row.set("unit", unit);
            // A null qty lets the second test reach the blank-quantity error.
            row.set("qty", qty == null ? null : new BigDecimal(qty));
            row.set("baseunit", baseUnit);
            row.set("baseqty", new BigDecimal("20"));
            row.set("auxunit", auxUnit);
            row.set("auxqty", new BigDecimal("5"));
            row.set("price", new BigDecimal("10"));
            row.set("taxrate", new BigDecimal("13"));
            row.set("amount", new BigDecimal("100"));
            row.set("localamount", new BigDecimal("705"));
        }
        return bill;
    }

    private static SplitRowParamDTO args(DynamicObject bill) {
        SplitRowParamDTO args = new SplitRowParamDTO();
        args.setDataEntity(bill);
        args.setEntryKey("materialentry");
        // Row 0 is the source; rows 1 and 2 are the copies that receive shares.
        args.setSrcRowIndex(0);
        args.setNewRowIndex(Arrays.asList(1, 2));
        List<SplitRowModel> models = new ArrayList<>();
        for (String key : new String[]{"qty", "baseqty", "auxqty", "localamount", "localtax", "localtaxamount"}) {
            // These six fields are passed with true.
            models.add(new SplitRowModel(key, true));
        }
        // price is passed with false, and every row still prices at 10, which gives tax price
        // 11.3.
        models.add(new SplitRowModel("price", false));
        args.setPbdSplitRowModels(models);
        return args;
    }

    private static void assertColumn(DynamicObject bill, String field, String... expected) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
        for (int i = 0; i < expected.length; i++) {
            // compareTo ignores scale, so 33.3 matches 33.30.
            assertEquals(field + " of row " + i, 0, new BigDecimal(expected[i]).compareTo(rows.get(i).getBigDecimal(field)));
        }
    }

    @Test
    public void splitsQuantitiesAndRecalculatesAmounts() {
        DynamicObject bill = copiedBill("10");
        OrderSplitRowPlugin plugin = new OrderSplitRowPlugin();
        plugin.calSplitRowFields(args(bill));

        // 10 over three rows at 2 decimals: the first two get 3.33 each and the last takes the
        // rest, 10 - 6.66 = 3.34.
        assertColumn(bill, "qty", "3.33", "3.33", "3.34");
        // Shares are cut down to the unit precision, not rounded half-up: 20 / 3 = 6.67 would
        // round to 7, yet the rows hold 6, and the last takes 20 - 12 = 8; aux 5 / 3 gives 1.6 and
        // the last 5 - 3.2 = 1.8.
        assertColumn(bill, "baseqty", "6", "6", "8");
        assertColumn(bill, "auxqty", "1.6", "1.6", "1.8");
        // tax price 10 * 1.13; price-and-tax total 3.33 * 11.3 = 37.629
        assertColumn(bill, "taxprice", "11.3", "11.3", "11.3");
        // The last row gives 3.34 * 11.3 = 37.742, rounded to 37.74.
        assertColumn(bill, "taxamount", "37.63", "37.63", "37.74");
        // 37.63 / 1.13 = 33.30, and 37.74 / 1.13 = 33.398 rounds to 33.40.
        assertColumn(bill, "amount", "33.30", "33.30", "33.40");
        // Tax is total minus amount: 37.63 - 33.30 = 4.33 and 37.74 - 33.40 = 4.34.
        assertColumn(bill, "tax", "4.33", "4.33", "4.34");
        // 33.30 * 7.05 = 234.765, half-up to 2 places
        assertColumn(bill, "localamount", "234.77", "234.77", "235.47");
        // 4.33 * 7.05 = 30.5265 rounds to 30.53, and 4.34 * 7.05 = 30.597 rounds to 30.60.
        assertColumn(bill, "localtax", "30.53", "30.53", "30.60");
        // Converted from taxamount: 37.63 * 7.05 = 265.2915 gives 265.29, while local amount plus
        // local tax would give 265.30; 37.74 * 7.05 = 266.067 gives 266.07.
        assertColumn(bill, "localtaxamount", "265.29", "265.29", "266.07");
        // The hook runs once per split, not once per row.
        assertEquals(1, plugin.hookCalls);
    }

    @Test
    public void blankOrTooSmallQuantityCannotBeSplit() {
        OrderSplitRowPlugin plugin = new OrderSplitRowPlugin();
        // A blank qty and one too small to share among three rows at 2 decimals, where 0.01 / 3
        // cuts to 0, each raise a KDBizException carrying the listed message.
        for (String[] qtyAndMessage : new String[][]{{null, "选中的行未填写数量"}, {"0.01", "拆分行计算数量为0"}}) {
            try {
                plugin.calSplitRowFields(args(copiedBill(qtyAndMessage[0])));
                fail("no error for qty " + qtyAndMessage[0]);
            } catch (KDBizException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(qtyAndMessage[1]));
            }
        }
        // A rejected split never reaches the hook.
        assertEquals(0, plugin.hookCalls);
    }
}
