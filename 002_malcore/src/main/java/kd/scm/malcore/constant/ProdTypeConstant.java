package kd.scm.malcore.constant;

/**
 * <p>
 * 分类基础数据常量
 * </P>
 */
public class ProdTypeConstant {

    /**
     * 主档物料_普通物料分类ID
     */
    public static final Long PRODUCT_TYPE_NORMAL_ID = 1576866653114004480L;

    /**
     * 主档物料_组合物料分类ID
     */
    public static final Long PRODUCT_TYPE_COMBINE_ID = 1576866791962245120L;

    /**
     * 主档物料_赠品物料分类ID
     */
    public static final Long PRODUCT_TYPE_PRESENT_ID = 1576867049098245120L;
}
