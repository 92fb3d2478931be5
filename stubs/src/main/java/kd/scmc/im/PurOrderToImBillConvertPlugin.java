// Stand-in for the host platform: the supply-chain plug-in of the order to receive/in-stock rules; puts the push's custom parameters (qty_<entryid>, saloutEntryId_<entryid>, ...) on the target rows.
package kd.scmc.im;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.orm.DataStore;

public class PurOrderToImBillConvertPlugin implements BiConsumer<PushArgs, List<DynamicObject>> {

    /** Parameter name -> target row field, where they differ. */
    private static final Map<String, String> FIELDS = new HashMap<>();

    static {
        FIELDS.put("saloutNo", "srcsysbillno");
        FIELDS.put("saloutId", "srcsysbillid");
        FIELDS.put("saloutEntryId", "srcsysbillentryid");
    }

    /** "splitbill": flat "name_entryid" values; "splitrow": entryid -> JSON list, one target row per item. */
    @Override
    public void accept(PushArgs args, List<DynamicObject> targets) {
        Map<String, String> params = args.getCustomParams();
        boolean splitRow = "splitrow".equals(params.get("splitstrategy"));
        for (DynamicObject target : targets) {
            DynamicObjectCollection rows = target.getDynamicObjectCollection("billentry");
            for (DynamicObject row : new ArrayList<>(rows)) {
                String suffix = "_" + row.getString("srcbillentryid");
                if (!splitRow) {
                    apply(row, params, suffix);
                    continue;
                }
                String json = params.get(row.getString("srcbillentryid"));
                List<Map> lines = json == null ? new ArrayList<>() : JSON.parseArray(json, Map.class);
                for (int i = 0; i < lines.size(); i++) {
                    DynamicObject line = i == 0 ? row : rows.addNew();
                    if (i > 0) {
                        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                            line.set(p, row.get(p));
                        }
                        line.set("id", DataStore.nextId());
                        line.set("seq", rows.size());
                    }
                    apply(line, lines.get(i), suffix);
                }
            }
        }
    }

    private static void apply(DynamicObject row, Map<?, ?> params, String suffix) {
        for (Map.Entry<?, ?> param : params.entrySet()) {
            String key = param.getKey().toString();
            if (key.endsWith(suffix)) {
                String name = key.substring(0, key.length() - suffix.length());
                name = FIELDS.getOrDefault(name, name);
                if (row.getDynamicObjectType().getProperty(name) != null) {
                    row.set(name, param.getValue());
                }
            }
        }
    }
}
