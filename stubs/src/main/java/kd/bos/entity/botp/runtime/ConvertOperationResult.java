// Stand-in for the host platform: the result of a push: success, message, the target bills and their ids, per-bill failure reports.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

    private final List<DynamicObject> targets = new ArrayList<>();
    private final Set<Object> targetBillIds = new LinkedHashSet<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final StringBuilder message = new StringBuilder();

    public boolean isSuccess() {
        return billReports.isEmpty();
    }

    public String getMessage() {
        return message.toString();
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The target bills, their references filled by the provider. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        provider.fillReferenceData(targets.toArray(), type);
        return new ArrayList<>(targets);
    }

    /** Drops the target bills this result holds. */
    public void release(IRefrencedataProvider provider, MainEntityType type) {
        targets.clear();
    }

    public void addTarget(DynamicObject target) {
        targets.add(target);
        targetBillIds.add(target.getPkValue());
    }

    public void addFailure(String failMessage) {
        billReports.add(new SourceBillReport(failMessage));
        message.append(message.length() == 0 ? "" : "\n").append(failMessage);
    }
}
