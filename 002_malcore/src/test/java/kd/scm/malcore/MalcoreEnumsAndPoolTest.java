/*
 * Unit checks on plain mall-core helpers that need no stored data. They cover the fromVal code
 * lookups of four status enums, in-place removal of query rows that repeat a number, and the
 * equality that MalProdPool gives to hash sets.
 */
package kd.scm.malcore;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import kd.scm.malcore.domain.MalProdPool;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.enums.ProdEffectStatusEnum;
import kd.scm.malcore.enums.SaleStatusEnum;
import kd.scm.malcore.util.MalFuzzySearchUtil;
import kd.scm.malcore.util.prodinfochange.enums.ProdInfoChangeTypeEnum;

public class MalcoreEnumsAndPoolTest {

    @Test
    public void fromValOfKnownAndUnknownCodes() {
        // Each fromVal maps a known one-letter code to its constant. For a code it does not know,
        // it falls back to UNKNOW rather than returning null or throwing.
        assertEquals(ProdInfoChangeTypeEnum.PICTURE, ProdInfoChangeTypeEnum.fromVal("P"));
        assertEquals(ProdInfoChangeTypeEnum.UNKNOW, ProdInfoChangeTypeEnum.fromVal("X"));
        assertEquals(MallStatusEnum.BACKMODIFY, MallStatusEnum.fromVal("D"));
        assertEquals(MallStatusEnum.UNKNOW, MallStatusEnum.fromVal("X"));
        assertEquals(ProdEffectStatusEnum.INVALID, ProdEffectStatusEnum.fromVal("C"));
        assertEquals(ProdEffectStatusEnum.UNKNOW, ProdEffectStatusEnum.fromVal("X"));
        assertEquals(SaleStatusEnum.HIDE, SaleStatusEnum.fromVal("D"));
        assertEquals(SaleStatusEnum.UNKNOW, SaleStatusEnum.fromVal("X"));
    }

    @Test
    public void duplicatesByNumberKeepTheFirstRow() {
        // The second item of each row is its number. Rows 1 and 3 share A, so only row 3 is
        // removed, and rows 1 and 2 stay in the same list in their order.
        List<Object> rows = new ArrayList<>(Arrays.asList(Arrays.asList("1", "A", "x"), Arrays.asList("2", "B", "y"),
            Arrays.asList("3", "A", "z")));
        MalFuzzySearchUtil.queryDataDuplicatesRemoveByNumber(rows);
        assertEquals(Arrays.asList(Arrays.asList("1", "A", "x"), Arrays.asList("2", "B", "y")), rows);
    }

    @Test
    public void poolsAreEqualByProtocolAndGoods() {
        MalProdPool pool = new MalProdPool(5L, 9L);
        pool.setOrgId(1L);
        MalProdPool sameGoodsOtherOrg = new MalProdPool(5L, 9L);
        sameGoodsOtherOrg.setOrgId(2L);
        Set<MalProdPool> pools = new HashSet<>(Arrays.asList(pool, sameGoodsOtherOrg, new MalProdPool(5L, 8L),
            new MalProdPool(6L, 9L)));
        // The pair 5 and 9 appears with org 1 and with org 2 but counts once, so four pools give
        // three; the org takes no part in equality.
        assertEquals(3, pools.size());
    }
}
