/*
 * Gathers the quantities one check run must write back, keyed by ids as strings, plus the source
 * and target bill keys. Callers fill it through the set methods; SaloutUtil later reads
 * saloutWriteBackMap and tarEntityKey to update delivery rows.
 */
package kd.scm.common.util.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 待反写数据: 协同单据分录数量与对应的销售发货单分录
 */
public class CheckWriteDataEntity {

    /**
     * 销售发货单信息 {billno, billid, entryid}
     */
    private List<String[]> saloutBillInfoList = new ArrayList<>();

    /**
     * 销售发货单分录ID:数量
     */
    private Map<String, BigDecimal> saloutWriteBackMap = new HashMap<>();

    /**
     * 订单分录ID:{协同分录ID:数量}
     */
    private Map<String, Map<String, BigDecimal>> writeData = new HashMap<>();

    /**
     * 协同分录ID:协同单据ID
     */
    private Map<String, String> entryIdBillIdMap = new HashMap<>();

    private String srcEntityKey;

    private String tarEntityKey;

    public void setSaloutBillInfoList(String billNo, String billId, String entryId) {
        // Each call appends, so the same triple added twice is kept twice.
        saloutBillInfoList.add(new String[]{billNo, billId, entryId});
    }

    public void setSaloutWriteBackMapOne(String saloutEntryId, BigDecimal qty) {
        // A null or empty id is ignored, so rows without a delivery link add nothing.
        if (saloutEntryId == null || saloutEntryId.isEmpty()) {
            return;
        }
        // Repeated ids accumulate: 3 and then 2 for the same entry give 5.
        saloutWriteBackMap.merge(saloutEntryId, qty, BigDecimal::add);
    }

    public Map<String, BigDecimal> getSaloutWriteBackMap() {
        return saloutWriteBackMap;
    }

    public void setWriteData(String poEntryId, String entryId, BigDecimal qty) {
        // The inner map is created on first use; a repeated pair of order entry and entry id
        // replaces its quantity instead of adding to it.
        writeData.computeIfAbsent(poEntryId, k -> new HashMap<>()).put(entryId, qty);
    }

    public void setEntryIdBillIdMap(String entryId, String billId) {
        // A later call for the same entry id overwrites the earlier bill id.
        entryIdBillIdMap.put(entryId, billId);
    }

    public void setSrcEntityKey(String srcEntityKey) {
        this.srcEntityKey = srcEntityKey;
    }

    public void setTarEntityKey(String tarEntityKey) {
        this.tarEntityKey = tarEntityKey;
    }

    public String getTarEntityKey() {
        return tarEntityKey;
    }
}
