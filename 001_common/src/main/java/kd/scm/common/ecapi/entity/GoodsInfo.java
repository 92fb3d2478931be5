/*
 * Carries one product as a mutable bean: identity and codes, currency and unit ids, quantity and
 * price figures, stock and listing state, detail-page text and pictures, brand and category, an
 * organisation id and an attribute map. Values go in through setters and come out through getters
 * with no checks, conversion or derived values, so a caller that fills qty and price must also
 * fill amount and tax itself. Only toString does more, building one line over most fields for
 * logs. No equals or hashCode is declared, so two instances with the same data are still unequal.
 */
package kd.scm.common.ecapi.entity;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Fields start null (false for isPriceDown) except sales, which starts at BigDecimal.ZERO; a fresh
 * instance therefore reports sales of 0 but a null price, qty and stockQty.
 */
public class GoodsInfo
{
    private String productId;//商品id

    private String productNumber;//商品编码

    private String productName;//商品名称

    private String productImgPath;

    private String productModel;//商品规格

    private String productDesc;//规格描述

    private String productCurrID;//商品币种id

    private String productUnitID;//商品单位id

    /**
     * qty, price, taxPrice, amount, taxRate and tax are stored independently; nothing here keeps
     * amount equal to qty times price, e.g. setQty(2) after setPrice(5) leaves amount at whatever
     * was set before, which on a new object is null.
     */
    private BigDecimal qty;//数量

    private BigDecimal price;//标准价格

    private BigDecimal taxPrice;//协议价格
    
    private BigDecimal shopPrice;

    private BigDecimal amount;//金额

    private BigDecimal taxRate;//税率

    private BigDecimal tax;//税额

    private BigDecimal stockQty;//库存数量

    /**
     * Held as text and never checked, so any value is accepted; compare it with equals against the
     * codes, not with ==.
     */
    private String productSource;//库商品来源(是否为JD，京东：1，非京东：0)

    private String stockState;//0：可购买，1：无货

    private String supplier;//供应商

    private String remark;//备注

    /**
     * Stored as a String, so the codes are text and a value outside the listed set is kept as
     * given.
     */
    private String centralpurtype;// 1:集采,2:集采非京东,4:本地

    //商品详情所需数据
    private String picture1;//图片1
    private String picture2;//图片2
    private String picture3;//图片3
    private String picture4;//图片4
    private String productDetail;//商品详情
    private String specification;//规格参数
    private String packinglist;//包装清单
    private String guarantee;//售后保障

    private String categoryNumber;//靠后分类编码
    private String categoryName;//靠后分类名称

    /**
     * The only field with an initial value; setSales(null) replaces it, and getSales then returns
     * null.
     */
    private BigDecimal sales = BigDecimal.ZERO;//销量

    /**
     * The field keeps the is prefix, but its accessors are isPriceDown() and setPriceDown(), so
     * bean tools see a boolean property named priceDown.
     */
    private boolean isPriceDown;//是否降价

    /**
     * A String, not a boolean, despite the is prefix; its accessors getIsJDLogistics and
     * setIsJDLogistics give a bean property named isJDLogistics.
     */
    private String isJDLogistics;//京配标识(0为不是京配，1为京配)
    private String shippingAddress;//配送地区
    private String promiseTips;//承诺
    private String noReasonToReturnText;//不支持7天无理由退货信息

    private String productBrand;//商品品牌
    
    private String brandNumber;//品牌编码
    
    private String brandName;//品牌名称
    
    private String brandId;//品牌id
    
    private String categoryId;//分类id
    
    /**
     * mallStatus and supplierMallStatus are separate strings with no link between them; setting
     * one leaves the other unchanged.
     */
    private String mallStatus;//商品状态 1:上架，0：下架
    
    private String supplierMallStatus;// 供应商商品状态 1:上架 0:下架
    
    /**
     * Null until set, and nothing here compares it with qty.
     */
    private BigDecimal minOrderQty;

    private String protocolBillno;//协议编码
    
    private Long orgId;//组织
    
    /**
     * Two-level map from an attribute key to a map of its values, typed with Object so keys and
     * values of any type fit; setAttributeMap stores the passed reference, so later changes to
     * that map show through getAttributeMap.
     */
    private Map<Object, Map<Object, Object>> attributeMap;//属性和属性值映射
    
	/**
	 * Returns a boxed Long that can be null; unboxing it into a long without a null check throws
	 * NullPointerException.
	 */
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	
    public Map<Object, Map<Object, Object>> getAttributeMap() {
		return attributeMap;
	}

	public void setAttributeMap(Map<Object, Map<Object, Object>> attributeMap) {
		this.attributeMap = attributeMap;
	}
	
	public BigDecimal getMinOrderQty()
    {
        return minOrderQty;
    }

    public void setMinOrderQty(BigDecimal minOrderQty)
    {
        this.minOrderQty = minOrderQty;
    }
	
    public String getSupplierMallStatus() {
		return supplierMallStatus;
	}

	public void setSupplierMallStatus(String supplierMallstatus) {
		this.supplierMallStatus = supplierMallstatus;
	}
	
    public String getMallStatus() {
		return mallStatus;
	}

	public void setMallStatus(String mallStatus) {
		this.mallStatus = mallStatus;
	}
	
    /**
     * Writes GoodsInfo{...} with String fields in single quotes and the numbers, the boolean and
     * the map bare; null fields print as null. orgId and protocolBillno are left out, so two
     * objects differing only there print alike. Example: productId "A1" and qty 2 appear as
     * productId='A1' and qty=2.
     */
    @Override
    public String toString()
    {
        return "GoodsInfo{" +
                "productId='" + productId + '\'' +
                ", productNumber='" + productNumber + '\'' +
                ", productName='" + productName + '\'' +
                ", productImgPath='" + productImgPath + '\'' +
                ", productModel='" + productModel + '\'' +
                ", productDesc='" + productDesc + '\'' +
                ", productCurrID='" + productCurrID + '\'' +
                ", productUnitID='" + productUnitID + '\'' +
                ", qty=" + qty +
                ", price=" + price +
                ", taxPrice=" + taxPrice +
                ", shopPrice=" + shopPrice +
                ", amount=" + amount +
                ", taxRate=" + taxRate +
                ", tax=" + tax +
                ", stockQty=" + stockQty +
                ", productSource='" + productSource + '\'' +
                ", stockState='" + stockState + '\'' +
                ", supplier='" + supplier + '\'' +
                ", remark='" + remark + '\'' +
                ", centralpurtype='" + centralpurtype + '\'' +
                ", picture1='" + picture1 + '\'' +
                ", picture2='" + picture2 + '\'' +
                ", picture3='" + picture3 + '\'' +
                ", picture4='" + picture4 + '\'' +
                ", productDetail='" + productDetail + '\'' +
                ", specification='" + specification + '\'' +
                ", packinglist='" + packinglist + '\'' +
                ", guarantee='" + guarantee + '\'' +
                ", categoryNumber='" + categoryNumber + '\'' +
                ", categoryName='" + categoryName + '\'' +
                ", sales=" + sales +
                ", isPriceDown=" + isPriceDown +
                ", isJDLogistics='" + isJDLogistics + '\'' +
                ", shippingAddress='" + shippingAddress + '\'' +
                ", promiseTips='" + promiseTips + '\'' +
                ", noReasonToReturnText='" + noReasonToReturnText + '\'' +
                ", productBrand='" + productBrand + '\'' +
                ", brandNumber='" + brandNumber + '\'' +
                ", brandName='" + brandName + '\'' +
                ", brandId='" + brandId + '\'' +
                ", categoryId='" + categoryId + '\'' +
                ", mallStatus='" + mallStatus + '\'' +
                ", supplierMallStatus='" + supplierMallStatus + '\'' +
                ", minOrderQty=" + minOrderQty +
                ", attributeMap=" + attributeMap +
                '}';
    }

    public String getProductBrand() {
        return productBrand;
    }

    public void setProductBrand(String productBrand) {
        this.productBrand = productBrand;
    }

    /**
     * Returns the primitive field, so the result is false until setPriceDown(true) is called.
     */
    public boolean isPriceDown() {
        return isPriceDown;
    }

    /**
     * Assigns to the field without this. because the parameter name priceDown differs from the
     * field name isPriceDown.
     */
    public void setPriceDown(boolean priceDown) {
        isPriceDown = priceDown;
    }

    public BigDecimal getSales() {
        return sales;
    }

    public void setSales(BigDecimal sales) {
        this.sales = sales;
    }

    public String getCategoryNumber() {
        return categoryNumber;
    }

    public void setCategoryNumber(String categoryNumber) {
        this.categoryNumber = categoryNumber;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public String getProductDetail() {
        return productDetail;
    }

    public void setProductDetail(String productDetail) {
        this.productDetail = productDetail;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getPackinglist() {
        return packinglist;
    }

    public void setPackinglist(String packinglist) {
        this.packinglist = packinglist;
    }

    public String getGuarantee() {
        return guarantee;
    }

    public void setGuarantee(String guarantee) {
        this.guarantee = guarantee;
    }

    public String getPicture1() {
        return picture1;
    }

    public void setPicture1(String picture1) {
        this.picture1 = picture1;
    }

    public String getPicture2() {
        return picture2;
    }

    public void setPicture2(String picture2) {
        this.picture2 = picture2;
    }

    public String getPicture3() {
        return picture3;
    }

    public void setPicture3(String picture3) {
        this.picture3 = picture3;
    }

    public String getPicture4() {
        return picture4;
    }

    public void setPicture4(String picture4) {
        this.picture4 = picture4;
    }

    public String getCentralpurtype() {
        return centralpurtype;
    }

    public void setCentralpurtype(String centralpurtype) {
        this.centralpurtype = centralpurtype;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductImgPath() {
        return productImgPath;
    }

    public void setProductImgPath(String productImgPath) {
        this.productImgPath = productImgPath;
    }

    public String getProductModel() {
        return productModel;
    }

    public void setProductModel(String productModel) {
        this.productModel = productModel;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getProductCurrID() {
        return productCurrID;
    }

    public void setProductCurrID(String productCurrID) {
        this.productCurrID = productCurrID;
    }
    
    /**
     * shopPrice sits apart from price and taxPrice and has its own setter; none of the three is
     * derived from another.
     */
    public BigDecimal getShopPrice() {
		return shopPrice;
	}

	public void setShopPrice(BigDecimal shopPrice) {
		this.shopPrice = shopPrice;
	}

    public String getProductUnitID() {
        return productUnitID;
    }

    public void setProductUnitID(String productUnitID) {
        this.productUnitID = productUnitID;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    /**
     * stockQty is a number while stockState is a separate code string; setting stockQty to zero
     * does not change stockState.
     */
    public BigDecimal getStockQty() {
        return stockQty;
    }

    public void setStockQty(BigDecimal stockQty) {
        this.stockQty = stockQty;
    }

    public String getProductSource() {
        return productSource;
    }

    public void setProductSource(String productSource) {
        this.productSource = productSource;
    }

    public String getStockState() {
        return stockState;
    }

    public void setStockState(String stockState) {
        this.stockState = stockState;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getIsJDLogistics() {
        return isJDLogistics;
    }

    public void setIsJDLogistics(String isJDLogistics) {
        this.isJDLogistics = isJDLogistics;
    }

    public String getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(String shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public String getPromiseTips() {
        return promiseTips;
    }

    public void setPromiseTips(String promiseTips) {
        this.promiseTips = promiseTips;
    }

    public String getNoReasonToReturnText() {
        return noReasonToReturnText;
    }

    public void setNoReasonToReturnText(String noReasonToReturnText) {
        this.noReasonToReturnText = noReasonToReturnText;
    }

	public String getBrandNumber() {
		return brandNumber;
	}

	public void setBrandNumber(String brandNumber) {
		this.brandNumber = brandNumber;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	/**
	 * brandId, brandNumber and brandName are independent strings, with productBrand kept apart
	 * from them; nothing here keeps them consistent.
	 */
	public String getBrandId() {
		return brandId;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

    /**
     * protocolBillno is absent from toString output, so it has to be read through this getter when
     * logging.
     */
    public String getProtocolBillno() {
        return protocolBillno;
    }

    public void setProtocolBillno(String protocolBillno) {
        this.protocolBillno = protocolBillno;
    }
}
