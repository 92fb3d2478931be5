/*
 * Runs one product change end to end against the platform services. It saves an org and a product
 * created by that org, then edits a freshly loaded copy of the product. The edit is recorded as a
 * change bill with origin 1, and the bill is loaded back so that each changed field with its old
 * and new value, and the bill's thumbnail, can be printed.
 */
package kd.scm.malcore;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;

/** Plays the host: saves a product, edits it, records the edit as a product-change bill and prints its rows. */
public class ProdChangeExample {

    public static void main(String[] args) {
        // Raises the root java.util.logging level to WARNING, so records below that level from
        // this logger tree are dropped and the printed lines stand out.
        java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.WARNING);
        RequestContext.get().setUserId(1L);
        DynamicObject org = ORMUtil.newDynamicObject("bos_org");
        org.set("name", "总部");
        SaveServiceHelper.save(new DynamicObject[]{org});

        DynamicObject prod = ORMUtil.newDynamicObject("pmm_prodmanage");
        prod.set("name", "办公椅");
        prod.set("model", "C-100");
        prod.set("price", new BigDecimal("199.00"));
        prod.set("createorg", org);
        SaveServiceHelper.save(new DynamicObject[]{prod});

        // The change is worked out against the stored product, so the edits go on a separately
        // loaded copy and not on prod itself.
        DynamicObject edit = BusinessDataServiceHelper.loadSingle(prod.getPkValue(), "pmm_prodmanage");
        edit.set("name", "人体工学办公椅");
        edit.set("price", new BigDecimal("219"));
        edit.set("thumbnail", "img/chair.png");
        Map<String, Object> result = MalProdInfoChangeUtil.pushProdChgBill(edit, "pmm_prodchange", "1");
        System.out.println("result: " + result);

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(result.get("billid"), "pmm_prodchange");
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            System.out.println(row.getString("chgfield") + ": " + row.getString("oldvalue") + " -> " + row.getString("newvalue"));
        }
        System.out.println(bill.getString("thumbnail"));
    }
}
