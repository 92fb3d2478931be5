/*
 * Identifies one goods item inside one protocol's product pool, and can also carry a quantity and
 * an org id. Equality and hashing use only the goods and protocol ids, so instances can serve as
 * set or map keys for that pair.
 */
package kd.scm.malcore.domain;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * <p>Title: MalProdPool</p>
 * 该商品所在商城商品池
 */

public class MalProdPool implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long goodsId;
    private Long protocolId;
    private BigDecimal qty;

    private Long orgId;

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public MalProdPool(Long goodsId, Long protocolId) {
        this.goodsId = goodsId;
        this.protocolId = protocolId;
    }

    public MalProdPool() {
    }

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    /**
     * A null protocol id reads as 0L here, but the field itself keeps null, and equals() still
     * treats null as different from 0L.
     */
    public Long getProtocolId() {
        if (null == protocolId)
            return 0L;
        return protocolId;
    }

    public void setProtocolId(Long protocolId) {
        this.protocolId = protocolId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;

        if (obj instanceof MalProdPool) {
            MalProdPool prodPool = (MalProdPool) obj;
            // qty and orgId are ignored, so two pools for the same goods and protocol match
            // whatever their quantities or orgs.
            return longCompare(this.protocolId, prodPool.protocolId) && longCompare(this.goodsId, prodPool.goodsId);
        }
        return false;
    }

    private boolean longCompare(Long long1, Long long2) {
        if (long1 == null && long2 == null) {
            return true;
        } else if (long1 != null && long1.equals(long2)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Example: protocolId null and goodsId 5 give 31*17+0=527, then 31*527+5=16342.
        int result = 17;
        // A null id hashes as 0L without changing the field. The long result is truncated to int.
        result = (int) (31 * result + getProtocolId());
        result = (int) (31 * result + (goodsId == null ? 0L : goodsId));
        return result;
    }
}
