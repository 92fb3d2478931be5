/*
 * Maps between users, business partners and suppliers with read-only queries. The current user
 * leads to partner ids through bd_bizpartneruser, and those lead to supplier ids through
 * bd_supplier; a supplier leads back to its partner id.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商务伙伴: 用户所属商务伙伴(bd_bizpartneruser)与供应商(bd_supplier.bizpartner)
 */
public class BizPartnerUtil {

    /**
     * 当前用户所属商务伙伴的供应商id, 没有时为空列表
     */
    public static List<Long> getSupplierByUserOfBizPartner() {
        List<Object> partnerIds = new ArrayList<>();
        // The first query collects every business partner id linked to the current user, as one
        // user can have several rows.
        for (DynamicObject partnerUser : QueryServiceHelper.query("bd_bizpartneruser", "bizpartner",
                new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId())})) {
            partnerIds.add(partnerUser.getLong("bizpartner"));
        }
        List<Long> supIds = new ArrayList<>();
        // Without partners the supplier query is skipped, so no "in" filter is built over an empty
        // list.
        if (partnerIds.isEmpty()) {
            return supIds;
        }
        for (DynamicObject supplier : QueryServiceHelper.query("bd_supplier", "id",
                new QFilter[]{new QFilter("bizpartner", "in", partnerIds)})) {
            supIds.add(supplier.getLong("id"));
        }
        return supIds;
    }

    /**
     * 供应商的商务伙伴id, 无此供应商时为null
     */
    public static Long getBizPartnerBySupplier(Long supplierId) {
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "bizpartner",
                new QFilter[]{new QFilter("id", "=", supplierId)});
        return supplier == null ? null : supplier.getLong("bizpartner");
    }
}
