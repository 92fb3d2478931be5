// Stand-in for the host platform: pushes source bills into new target bills by a conversion rule (one target per source bill) and keeps the row links.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.CollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * push builds target bills in memory, one per source bill, from same-named fields and the rule's
 * field map, records row links in BFTrackerServiceHelper, then hands the targets to each plug-in
 * class of the rule as a BiConsumer, unlike the platform, which runs conversion plug-ins through
 * its own conversion events.
 */
public class ConvertServiceHelper {

    /** Target fields that are never copied by name: the target gets its own id, number and status. */
    private static final List<String> NOT_COPIED = Arrays.asList("id", "seq", "billno", "billstatus");
    private static final String[] LINK_FIELDS = {"srcbillentity", "srcbillid", "srcbillentryid"};

    /** Builds the target bills (not saved) by the rule id of the args, or else the first rule from source to target. */
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        ConvertRuleElement rule = args.getRuleId() != null ? ConvertMetaServiceHelper.loadRule(args.getRuleId())
                : ConvertMetaServiceHelper.loadRules(args.getSourceEntityNumber(), args.getTargetEntityNumber())
                        .stream().findFirst().orElse(null);
        Map<Object, List<ListSelectedRow>> rowsByBill = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            rowsByBill.computeIfAbsent(DataStore.toId(row.getPrimaryKeyValue()), k -> new ArrayList<>()).add(row);
        }
        if (rule == null) {
            String message = "没有从" + args.getSourceEntityNumber() + "到" + args.getTargetEntityNumber() + "的转换规则"
                    + (args.getRuleId() == null ? "" : "：" + args.getRuleId());
            rowsByBill.keySet().forEach(billId -> result.addFailure(message));
            if (rowsByBill.isEmpty()) {
                result.addFailure(message);
            }
            return result;
        }
        Map<DynamicObject, List<DynamicObject>> sources = new LinkedHashMap<>();
        for (Map.Entry<Object, List<ListSelectedRow>> bill : rowsByBill.entrySet()) {
            DynamicObject source = DataStore.load(rule.getSourceEntityNumber(), bill.getKey());
            if (source == null) {
                result.addFailure(rule.getSourceEntityNumber() + " " + bill.getKey() + "：源单不存在");
                continue;
            }
            List<DynamicObject> entryRows = selectedEntryRows(rule, source, bill.getValue());
            if (entryRows != null) {
                sources.put(source, entryRows);
            } else {
                result.addFailure(rule.getSourceEntityNumber() + " " + bill.getKey() + "：源单分录行不存在");
            }
        }
        if (!result.isSuccess()) {
            return result;
        }
        DynamicObjectType targetType = EntityMetadataCache.getDataEntityType(rule.getTargetEntityNumber());
        for (Map.Entry<DynamicObject, List<DynamicObject>> source : sources.entrySet()) {
            result.addTarget(newTarget(rule, targetType, source.getKey(), source.getValue()));
        }
        for (String plugin : rule.getPlugins()) {
            try {
                ((BiConsumer) Class.forName(plugin).getConstructor().newInstance())
                        .accept(args, result.loadTargetDataObjects((objs, type) -> { }, null));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("conversion plug-in " + plugin, e);
            }
        }
        return result;
    }

    /** Pushes, then saves the targets with the save operation; bills that fail to save are reported. */
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = push(args);
        if (!result.isSuccess()) {
            return result;
        }
        List<DynamicObject> targets = result.loadTargetDataObjects((objs, type) -> { }, null);
        OperationResult saved = OperationServiceHelper.executeOperate("save", args.getTargetEntityNumber(),
                targets.toArray(new DynamicObject[0]), OperateOption.create());
        result.getTargetBillIds().retainAll(saved.getSuccessPkIds());
        for (IOperateInfo info : saved.getAllErrorOrValidateInfo()) {
            result.addFailure(info.getMessage());
        }
        return result;
    }

    /** The selected rows of the rule's source entry (every row when none is named), or null when one is missing. */
    private static List<DynamicObject> selectedEntryRows(ConvertRuleElement rule, DynamicObject source,
            List<ListSelectedRow> selected) {
        List<DynamicObject> rows = new ArrayList<>();
        if (rule.getSourceEntry() == null) {
            return rows;
        }
        DynamicObjectCollection entry = source.getDynamicObjectCollection(rule.getSourceEntry());
        for (ListSelectedRow row : selected) {
            if (row.getEntryPrimaryKeyValue() == null) {
                rows.addAll(entry);
                continue;
            }
            Object entryId = DataStore.toId(row.getEntryPrimaryKeyValue());
            DynamicObject found = entry.stream().filter(r -> entryId.equals(r.getPkValue())).findFirst().orElse(null);
            if (found == null) {
                return null;
            }
            if (!rows.contains(found)) {
                rows.add(found);
            }
        }
        return rows;
    }

    private static DynamicObject newTarget(ConvertRuleElement rule, DynamicObjectType targetType, DynamicObject source,
            List<DynamicObject> entryRows) {
        DynamicObject target = new DynamicObject(targetType);
        target.set("id", DataStore.nextId());
        copyByName(source, target);
        DynamicObjectType entryType = null;
        if (rule.getTargetEntry() != null) {
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(rule.getTargetEntry());
            entryType = targetRows.getDynamicObjectType();
            for (DynamicObject sourceRow : entryRows) {
                DynamicObject targetRow = targetRows.addNew();
                targetRow.set("id", DataStore.nextId());
                targetRow.set("seq", targetRows.size());
                copyByName(sourceRow, targetRow);
                for (Map.Entry<String, String> field : rule.getFields().entrySet()) {
                    if (entryType.getProperty(field.getKey()) != null) {
                        setValue(targetRow, field.getKey(), sourceValue(rule, source, sourceRow, field.getValue()));
                    }
                }
                link(targetRow, rule.getSourceEntityNumber(), source.getPkValue(), sourceRow.getPkValue());
                BFTrackerServiceHelper.addLink(rule.getSourceEntityNumber(), rule.getSourceEntry(),
                        (Long) source.getPkValue(), (Long) sourceRow.getPkValue(), rule.getTargetEntityNumber(),
                        rule.getTargetEntry(), (Long) target.getPkValue(), (Long) targetRow.getPkValue());
            }
        }
        for (Map.Entry<String, String> field : rule.getFields().entrySet()) {
            if ((entryType == null || entryType.getProperty(field.getKey()) == null)
                    && targetType.getProperty(field.getKey()) != null) {
                setValue(target, field.getKey(), sourceValue(rule, source, null, field.getValue()));
            }
        }
        link(target, rule.getSourceEntityNumber(), source.getPkValue(), null);
        return target;
    }

    /** A source path: on the source entry row when it names one of its fields other than id (or starts with the entry key), else on the header. */
    private static Object sourceValue(ConvertRuleElement rule, DynamicObject source, DynamicObject sourceRow, String path) {
        String entryPrefix = rule.getSourceEntry() + ".";
        if (sourceRow != null && path.startsWith(entryPrefix)) {
            return sourceRow.get(path.substring(entryPrefix.length()));
        }
        String head = path.split("\\.")[0].replaceAll("(?i)_id$", "");
        if (sourceRow != null && !"id".equalsIgnoreCase(head) && sourceRow.getDynamicObjectType().getProperty(head) != null) {
            return sourceRow.get(path);
        }
        return source.get(path);
    }

    private static void setValue(DynamicObject target, String name, Object value) {
        IDataEntityProperty p = target.getDynamicObjectType().getProperty(name);
        target.set(name, value instanceof DynamicObject && p instanceof BasedataProp ? ((DynamicObject) value).getPkValue() : value);
    }

    private static void link(DynamicObject target, String sourceEntity, Object sourceBillId, Object sourceEntryId) {
        Object[] values = {sourceEntity, sourceBillId, sourceEntryId};
        for (int i = 0; i < LINK_FIELDS.length; i++) {
            if (values[i] != null && target.getDynamicObjectType().getProperty(LINK_FIELDS[i]) != null) {
                target.set(LINK_FIELDS[i], values[i]);
            }
        }
    }

    /** Copies the fields the target shares with the source by name: plain values, references by id, multi-references by row. */
    private static void copyByName(DynamicObject source, DynamicObject target) {
        DynamicObjectType sourceType = source.getDynamicObjectType();
        for (IDataEntityProperty property : target.getDynamicObjectType().getProperties()) {
            DynamicProperty to = (DynamicProperty) property;
            DynamicProperty from = sourceType.getProperty(to.getName());
            if (from == null || NOT_COPIED.contains(to.getName().toLowerCase()) || to instanceof CollectionProperty
                    || from instanceof CollectionProperty) {
                continue;
            }
            if (to instanceof MulBasedataProp || from instanceof MulBasedataProp) {
                if (to instanceof MulBasedataProp && from instanceof MulBasedataProp && sameBase(
                        ((MulBasedataProp) to).getBaseEntityId(), ((MulBasedataProp) from).getBaseEntityId())) {
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(to);
                    for (DynamicObject row : source.getDynamicObjectCollection(from)) {
                        rows.addNew().set("fbasedataid", row.get("fbasedataid_id"));
                    }
                }
            } else if (to instanceof BasedataProp || from instanceof BasedataProp) {
                if (to instanceof BasedataProp && from instanceof BasedataProp
                        && sameBase(((BasedataProp) to).getBaseEntityId(), ((BasedataProp) from).getBaseEntityId())) {
                    target.set(to, source.get(from.getName() + "_id"));
                }
            } else if (to.getClass() == from.getClass() || to instanceof TextProp) {
                target.set(to, source.get(from));
            }
        }
    }

    private static boolean sameBase(String a, String b) {
        return a != null && a.equalsIgnoreCase(b);
    }
}
