// Stand-in for the host platform: the links the conversion keeps between source and target entry rows; only targets still in the store count.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.DataStore;

public class BFTrackerServiceHelper {

    private static final List<Link> LINKS = new ArrayList<>();

    /** The rows pushed from the given source entry rows: getSId() the source row, getId() the target row. */
    public static List<BFRow> loadTargetRowIds(String entityNumber, String entryKey, Long[] entryIds) {
        return loadTargetRowIds(entityNumber, entryKey, null, entryIds, null);
    }

    /** As above, limited to the given source bills when billIds is not empty. */
    public static List<BFRow> loadTargetRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds,
            OperateOption option) {
        List<BFRow> rows = new ArrayList<>();
        for (Link link : links()) {
            if (link.source.matches(entityNumber, entryKey, billIds, entryIds)) {
                rows.add(new BFRow(link.target.rowId(), link.source.rowId()));
            }
        }
        return rows;
    }

    /** The source rows of the given target entry rows: getId() the target row, getSId() the source row. */
    public static List<BFRow> loadSourceRowIds(String entityNumber, String entryKey, Long[] entryIds) {
        List<BFRow> rows = new ArrayList<>();
        for (Link link : links()) {
            if (link.target.matches(entityNumber, entryKey, null, entryIds)) {
                rows.add(new BFRow(link.target.rowId(), link.source.rowId()));
            }
        }
        return rows;
    }

    static synchronized void addLink(String sourceEntity, String sourceEntry, Long sourceBillId, Long sourceEntryId,
            String targetEntity, String targetEntry, Long targetBillId, Long targetEntryId) {
        LINKS.add(new Link(new End(sourceEntity, sourceEntry, sourceBillId, sourceEntryId),
                new End(targetEntity, targetEntry, targetBillId, targetEntryId)));
    }

    private static synchronized List<Link> links() {
        List<Link> saved = new ArrayList<>();
        for (Link link : LINKS) {
            if (DataStore.stored(link.source.entity, link.source.billId) != null
                    && DataStore.stored(link.target.entity, link.target.billId) != null) {
                saved.add(link);
            }
        }
        return saved;
    }

    private static final class Link {
        final End source;
        final End target;

        Link(End source, End target) {
            this.source = source;
            this.target = target;
        }
    }

    private static final class End {
        final String entity;
        final String entry;
        final Long billId;
        final Long entryId;

        End(String entity, String entry, Long billId, Long entryId) {
            this.entity = entity;
            this.entry = entry;
            this.billId = billId;
            this.entryId = entryId;
        }

        boolean matches(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds) {
            return entity.equalsIgnoreCase(entityNumber) && entry.equalsIgnoreCase(entryKey)
                    && (billIds == null || billIds.length == 0 || Arrays.asList(billIds).contains(billId))
                    && entryIds != null && Arrays.asList(entryIds).contains(entryId);
        }

        BFRowId rowId() {
            return new BFRowId(billId, entryId);
        }
    }
}
