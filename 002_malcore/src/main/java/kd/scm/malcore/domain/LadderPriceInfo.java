/*
 * Serializable holder for one price tier: a quantity range from qtyfrom to qtyto, the price for
 * that range and a currency id. The only constructor takes all four values, and setters can
 * replace any of them afterwards.
 */
package kd.scm.malcore.domain;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * <p>Title: LadderPriceInfo</p>
 * 阶梯价格信息
 */
public class LadderPriceInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 数量从
     */
    private BigDecimal qtyfrom;
    /**
     * 数量到
     */
    private BigDecimal qtyto;
    /**
     * 价格
     */
    private BigDecimal ladprice;
    /**
     * 币别
     */
    private Long currId;

    public BigDecimal getQtyfrom() {
        return qtyfrom;
    }

    public void setQtyfrom(BigDecimal qtyfrom) {
        this.qtyfrom = qtyfrom;
    }

    public BigDecimal getQtyto() {
        return qtyto;
    }

    public void setQtyto(BigDecimal qtyto) {
        this.qtyto = qtyto;
    }

    public BigDecimal getLadprice() {
        return ladprice;
    }

    public void setLadprice(BigDecimal ladprice) {
        this.ladprice = ladprice;
    }

    public Long getCurrId() {
        return currId;
    }

    public void setCurrId(Long currId) {
        this.currId = currId;
    }

    /**
     * 构造函数
     *
     * @param qtyfrom
     * @param qtyto
     * @param ladprice
     * @param currId
     */
    public LadderPriceInfo(BigDecimal qtyfrom, BigDecimal qtyto, BigDecimal ladprice, Long currId) {
        // Each value is stored as given. There is no null check and no check that qtyfrom does not
        // exceed qtyto, so whoever builds a tier must keep its range consistent.
        this.qtyfrom = qtyfrom;
        this.qtyto = qtyto;
        this.ladprice = ladprice;
        this.currId = currId;
    }
}
