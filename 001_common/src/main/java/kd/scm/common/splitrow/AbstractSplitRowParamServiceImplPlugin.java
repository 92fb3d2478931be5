/*
 * Splits the quantities of one entry row of a bill across that row and the rows newly copied from
 * it, then recomputes the local-currency amounts of all those rows. calSplitRowFields first calls
 * the subclass's initConfig, which is expected to fill the field-key properties through the
 * setters, and then runs calculate. calculate handles only configured fields whose keys appear
 * among the split models flagged for splitting. It divides the main, basic and auxiliary
 * quantities in that order, and only the main quantity is handed to the ICalDynamic calculator for
 * recalculation. It then derives each local amount as original amount times the header exchange
 * rate, and ends with the subclass hook.
 */
package kd.scm.common.splitrow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;

import org.apache.commons.lang3.StringUtils;

/**
 * 拆分行-写入拆分后的数量金额字段值工具类-明细
 */
public abstract class AbstractSplitRowParamServiceImplPlugin implements ISplitRowParamService {

    /**
     * Scale used to divide a quantity when the source row has no unit; a unit's own precision
     * takes priority.
     */
    private Integer unitPrecision = 10;

    /**
     * Calculator notified after each main-quantity write; setiCalDynamic can replace it, for
     * example in a subclass's initConfig.
     */
    private ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();

    /**
     * Key of the main quantity field on entry rows; with unitField it must be non-blank and listed
     * as a split field, or the main quantity is not split.
     */
    private String qtyField;

    private String unitField;

    private String basicQtyField;

    private String basicUnitField;

    private String asstQtyField;

    private String asstUnitField;

    private String locAmountField;

    private String amountField;

    private String locTaxField;

    private String taxField;

    private String locTaxAmountField;

    private String taxAmountField;

    /**
     * Key of the exchange-rate field on the header; blank disables every local-amount
     * recalculation.
     */
    private String exchrateField;

    /**
     * Null means the main quantity is recalculated after splitting; only an explicit value changes
     * that. Basic and auxiliary quantities are never recalculated.
     */
    private Boolean isReCal;

    /**
     * 初始化配置参数
     */
    public abstract void initConfig();

    /**
     * 开放二开方法, 可以在这里干自己想干的事情
     *
     * @param args 二开可以根据参数, 获取字段等信息
     */
    public abstract void calSecondaryDevelopment(SplitRowParamDTO args);

    /**
     * initConfig runs on every call, before calculate, so the field keys it sets are in place when
     * calculate reads them.
     */
    @Override
    public void calSplitRowFields(SplitRowParamDTO args) {
        initConfig();
        calculate(args);
    }

    /**
     * 计算各字段值, 先计算数量相关字段, 再计算金额相关字段
     *
     * @param args 各种参数
     */
    public void calculate(SplitRowParamDTO args) {
        DynamicObject dataEntity = args.getDataEntity();
        String entityName = dataEntity.getDataEntityType().getName();
        String entryKey = args.getEntryKey();
        Integer srcRowIndex = args.getSrcRowIndex();
        List<Integer> newRowIndex = args.getNewRowIndex();
        // 获取所有拆分字段
        List<SplitRowModel> splitRowModels = args.getPbdSplitRowModels();
        // Only models whose getSplitRow is true count, so a configured field missing from this
        // list keeps the values it already had.
        List<String> splitCurrentMetadataKeys = splitRowModels.stream()
                .filter(SplitRowModel::getSplitRow)
                .map(SplitRowModel::getCurrentMetadataKey)
                .collect(Collectors.toList());
        // 判断是否需要拆分数量字段
        Boolean qtyBoolIfExist = StringUtils.isNotBlank(qtyField)
                && StringUtils.isNotBlank(unitField)
                && splitCurrentMetadataKeys.contains(qtyField);
        if (qtyBoolIfExist) {
            // 行号,数量
            Map<Integer, BigDecimal> rowQtyMap = getRowIndexQtyMapping(dataEntity, entryKey,
                    qtyField, unitField, srcRowIndex, newRowIndex);
            // The map is empty when no new rows are given, the entry collection is empty, or the
            // source quantity is null or zero. Only the main quantity treats this as an error; the
            // basic and auxiliary branches just write nothing.
            if (rowQtyMap.isEmpty()) {
                throw new KDBizException(
                        ResManager.loadKDString("选中的行未填写数量, 拆分行数量金额等字段无法计算。",
                                "AbstractSplitRowParamServiceImplPlugin_0", "scm-common"));
            }
            // A zero share comes from rounding down. For example, quantity 1 with precision 0 over
            // 2 rows gives average 0, so the source row would get 0 and the new row 1.
            if (rowQtyMap.values().stream().anyMatch(qty -> qty.compareTo(BigDecimal.ZERO) == 0)) {
                throw new KDBizException(
                        ResManager.loadKDString("拆分行计算数量为0, 拆分行数量金额等字段无法计算。",
                                "AbstractSplitRowParamServiceImplPlugin_1", "scm-common"));
            }
            // 设置数量字段值
            Boolean isReCal = true;
            // An explicitly set flag overrides the default of true.
            if (this.isReCal != null) {
                isReCal = this.isReCal;
            }
            setQtyValue(dataEntity, srcRowIndex, newRowIndex, rowQtyMap, qtyField, entryKey, isReCal);
        }

        Boolean basicQtyIfExist = StringUtils.isNotBlank(basicQtyField)
                && StringUtils.isNotBlank(basicUnitField)
                && splitCurrentMetadataKeys.contains(basicQtyField);
        if (basicQtyIfExist) {
            // 行号,数量
            Map<Integer, BigDecimal> rowBasicQtyMap = getRowIndexQtyMapping(dataEntity, entryKey,
                    basicQtyField, basicUnitField, srcRowIndex, newRowIndex);
            // This runs after the main quantity and its recalculation, so the split value written
            // here is what this field holds on every row in the map.
            Boolean isReCal = false;
            setQtyValue(dataEntity, srcRowIndex, newRowIndex, rowBasicQtyMap, basicQtyField, entryKey, isReCal);
        }

        Boolean asstQtyIfExist = StringUtils.isNotBlank(asstQtyField)
                && StringUtils.isNotBlank(asstUnitField)
                && splitCurrentMetadataKeys.contains(asstQtyField);
        if (asstQtyIfExist) {
            // 行号,数量
            Map<Integer, BigDecimal> rowAssQtyMap = getRowIndexQtyMapping(dataEntity, entryKey,
                    asstQtyField, asstUnitField, srcRowIndex, newRowIndex);
            Boolean isReCal = false;
            setQtyValue(dataEntity, srcRowIndex, newRowIndex, rowAssQtyMap, asstQtyField, entryKey, isReCal);
        }

        // Local amounts come after all quantity steps, so they are based on the original amounts
        // present at that point, including any the main-quantity recalculation changed.
        Boolean locAmountIfExist = StringUtils.isNotBlank(locAmountField)
                && StringUtils.isNotBlank(amountField)
                && splitCurrentMetadataKeys.contains(locAmountField);
        if (locAmountIfExist) {
            // 本位币金额=金额*汇率
            reCurLocalAmount(dataEntity, entityName, entryKey, locAmountField, amountField, srcRowIndex, newRowIndex);
        }

        Boolean locTaxIfExist = StringUtils.isNotBlank(locTaxField)
                && StringUtils.isNotBlank(taxField)
                && splitCurrentMetadataKeys.contains(locTaxField);
        if (locTaxIfExist) {
            // 本位币价税合计=价税合计*汇率
            reCurLocalAmount(dataEntity, entityName, entryKey, locTaxField, taxField, srcRowIndex, newRowIndex);
        }

        Boolean locTaxAmountIfExist = StringUtils.isNotBlank(locTaxAmountField)
                && StringUtils.isNotBlank(taxAmountField)
                && splitCurrentMetadataKeys.contains(locTaxAmountField);
        if (locTaxAmountIfExist) {
            // 本位币税额=税额*汇率
            reCurLocalAmount(dataEntity, entityName, entryKey, locTaxAmountField, taxAmountField, srcRowIndex, newRowIndex);
        }
        //调用二开的方法，允许二开增加其他自定义的计算方法
        calSecondaryDevelopment(args);
    }

    /**
     * 计算当前的本位币值
     *
     * @param dataEntity     头部格式的动态对象
     * @param entityName     单据实体标识
     * @param entryKey       分录标识
     * @param curFieldKey    本位币字段标识
     * @param amountFieldKey 原币字段标识
     * @param srcRowIndex    原行行号
     * @param newRowIndex    新增行行号
     */
    protected void reCurLocalAmount(DynamicObject dataEntity, String entityName, String entryKey, String curFieldKey,
                                    String amountFieldKey, Integer srcRowIndex, List<Integer> newRowIndex) {
        // Without an exchange-rate field there is nothing to multiply by, so local values stay as
        // they are.
        if (StringUtils.isBlank(exchrateField)) {
            return;
        }
        // 汇率
        BigDecimal exChangeRate = dataEntity.getBigDecimal(exchrateField);
        // A null or zero rate also leaves every local value unchanged rather than setting it to
        // zero.
        if (exChangeRate != null && exChangeRate.compareTo(BigDecimal.ZERO) != 0) {
            DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection(entryKey);
            // 重新计算本币金额
            reCurLocalAmount(dataEntity, billEntry, exChangeRate, curFieldKey, amountFieldKey, srcRowIndex);
            // Each new row gets the same rate and precision as the source row.
            for (Integer rowIndex : newRowIndex) {
                reCurLocalAmount(dataEntity, billEntry, exChangeRate, curFieldKey, amountFieldKey, rowIndex);
            }
        }
    }

    /**
     * 计算行的本位币(原币*汇率=本位币)
     *
     * @param dataEntity     头部格式的动态对象
     * @param billEntry      分录格式的动态对象
     * @param exChangeRate   汇率
     * @param curFieldKey    本位币字段标识
     * @param amountFieldKey 原币字段标识
     * @param rowIndex       行号
     */
    protected void reCurLocalAmount(DynamicObject dataEntity, DynamicObjectCollection billEntry,
                                    BigDecimal exChangeRate, String curFieldKey, String amountFieldKey, Integer rowIndex) {
        // The row number is used directly as the position in the entry collection.
        DynamicObject entry = billEntry.get(rowIndex);
        // The precision is read from the header again for every row; it is the same for all rows
        // of one bill.
        int currencyPrecision = getAmtPrecision(dataEntity);
        BigDecimal amount = entry.getBigDecimal(amountFieldKey);
        // Rows with a null or zero original amount keep their old local value. Example: 33.33
        // times 6.5 is 216.645, which becomes 216.65 at precision 2 with HALF_UP.
        if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal curAmount = amount.multiply(exChangeRate).setScale(currencyPrecision, RoundingMode.HALF_UP);
            entry.set(curFieldKey, curAmount);
        }
    }

    /**
     * 获取币别的精度
     *
     * @param dynamicObject 头部格式的动态对象
     * @return 币别的精度
     */
    protected int getAmtPrecision(DynamicObject dynamicObject) {
        // 金额精度
        int amtPrecision = 6;
        // The local currency is taken from the header field "loccurr". Without it, the default
        // precision of 6 is used.
        DynamicObject currencyDynamic = dynamicObject.getDynamicObject("loccurr");
        if (currencyDynamic == null) {
            return amtPrecision;
        }
        // When a currency exists, its "amtprecision" value is returned as is and the default is
        // ignored.
        return currencyDynamic.getInt("amtprecision");
    }

    /**
     * 获取原行和新增行的行号-数量Map
     *
     * @param dataEntity   头部格式的动态对象
     * @param entryKey     分录标识
     * @param qtyFieldKey  分录实体上面需要计算的数量性质字段
     * @param unitKey      分录实体上数量字段的单位字段
     * @param srcRowIndex  原行行号
     * @param newRowIndex  新增行行号
     * @return 行号-数量
     */
    protected Map<Integer, BigDecimal> getRowIndexQtyMapping(DynamicObject dataEntity, String entryKey,
                                                             String qtyFieldKey, String unitKey, Integer srcRowIndex,
                                                             List<Integer> newRowIndex) {
        // 原行和新增行的行号-数量
        int rowCount = newRowIndex.size() + 1;
        // The map holds one entry per row, source included, so its size equals rowCount.
        Map<Integer, BigDecimal> rowQtyMap = new HashMap<>(rowCount);
        // 分录集合
        DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection(entryKey);
        // With no rows to split into, or no rows at all, the empty map tells callers to skip this
        // field.
        if (billEntry.isEmpty() || newRowIndex.isEmpty()) {
            return rowQtyMap;
        }
        // Only the source row's value is split; whatever the new rows already hold is ignored and
        // later overwritten.
        DynamicObject entry = billEntry.get(srcRowIndex);
        BigDecimal srcQty = entry.getBigDecimal(qtyFieldKey);
        if (srcQty == null || BigDecimal.ZERO.compareTo(srcQty) == 0) {
            return rowQtyMap;
        }
        // 分录的数量单位
        DynamicObject unit = entry.getDynamicObject(unitKey);
        // The row's unit precision applies to this row only; a row without a unit uses the set
        // precision.
        int precision = unitPrecision;
        // The precision of the source row's unit is applied to every share, including the new
        // rows.
        if (unit != null) {
            precision = unit.getInt("precision");
        }
        // 计算copy行的数量
        BigDecimal average = srcQty.divide(new BigDecimal(rowCount), precision, RoundingMode.DOWN);
        // Worked example: source 10, two new rows, precision 2. rowCount is 3, average is 3.33
        // (rounded down), multiply is 6.66, and the last row gets 3.34, so the shares add up
        // exactly to 10.
        BigDecimal multiply = average.multiply(new BigDecimal(newRowIndex.size()));
        BigDecimal lastRowQty = srcQty.subtract(multiply);
        // 原行
        rowQtyMap.put(srcRowIndex, average);
        // 新增行
        for (int i = 0; i < newRowIndex.size() - 1; i++) {
            // Every new row except the last gets the rounded-down average.
            rowQtyMap.put(newRowIndex.get(i), average);
        }
        // The last new row, not the source row, absorbs the rounding remainder, so it may be
        // slightly larger than the others.
        rowQtyMap.put(newRowIndex.get(newRowIndex.size() - 1), lastRowQty);
        return rowQtyMap;
    }

    /**
     * 设置行群的数量
     *
     * @param dataEntity   头部格式的动态对象
     * @param srcRowIndex  原行行号
     * @param newRowIndex  新增行行号
     * @param rowQtyMap    行号-数量
     * @param qtyFieldKey  数量字段
     * @param entryKey     分录标识
     * @param isReCal      是否重新计算
     */
    protected void setQtyValue(DynamicObject dataEntity, Integer srcRowIndex, List<Integer> newRowIndex,
                               Map<Integer, BigDecimal> rowQtyMap, String qtyFieldKey, String entryKey,
                               Boolean isReCal) {
        // An empty mapping writes nothing, which is how the basic and auxiliary branches skip rows
        // with no quantity.
        if (rowQtyMap.isEmpty()) {
            return;
        }
        // The source row is written, and recalculated if requested, before any new row.
        DynamicObject dynamicObject =
                dataEntity.getDynamicObjectCollection(entryKey).get(srcRowIndex);
        dynamicObject.set(qtyFieldKey, rowQtyMap.get(srcRowIndex));
        if (isReCal) {
            // Each row goes to the calculator right after its own quantity is set and before the
            // next row is written.
            iCalDynamic.proChanged(dataEntity, entryKey, qtyFieldKey, srcRowIndex);
        }
        for (Integer rowIndex : newRowIndex) {
            DynamicObject dynamicObjectNew =
                    dataEntity.getDynamicObjectCollection(entryKey).get(rowIndex);
            // The map has an entry for every row in newRowIndex, because getRowIndexQtyMapping
            // filled it from the same list.
            dynamicObjectNew.set(qtyFieldKey, rowQtyMap.get(rowIndex));
            if (isReCal) {
                iCalDynamic.proChanged(dataEntity, entryKey, qtyFieldKey, rowIndex);
            }
        }
    }

    public void setUnitPrecision(Integer unitPrecision) {
        this.unitPrecision = unitPrecision;
    }

    /**
     * Replaces the default calculator created by CalDynamicFactory.
     */
    public void setiCalDynamic(ICalDynamic iCalDynamic) {
        this.iCalDynamic = iCalDynamic;
    }

    public void setQtyField(String qtyField) {
        this.qtyField = qtyField;
    }

    public void setUnitField(String unitField) {
        this.unitField = unitField;
    }

    public void setBasicQtyField(String basicQtyField) {
        this.basicQtyField = basicQtyField;
    }

    public void setBasicUnitField(String basicUnitField) {
        this.basicUnitField = basicUnitField;
    }

    public void setAsstQtyField(String asstQtyField) {
        this.asstQtyField = asstQtyField;
    }

    public void setAsstUnitField(String asstUnitField) {
        this.asstUnitField = asstUnitField;
    }

    public void setLocAmountField(String locAmountField) {
        this.locAmountField = locAmountField;
    }

    public void setAmountField(String amountField) {
        this.amountField = amountField;
    }

    public void setLocTaxField(String locTaxField) {
        this.locTaxField = locTaxField;
    }

    public void setTaxField(String taxField) {
        this.taxField = taxField;
    }

    public void setLocTaxAmountField(String locTaxAmountField) {
        this.locTaxAmountField = locTaxAmountField;
    }

    public void setTaxAmountField(String taxAmountField) {
        this.taxAmountField = taxAmountField;
    }

    public void setExchrateField(String exchrateField) {
        this.exchrateField = exchrateField;
    }

    /**
     * Passing null restores the default of recalculating the main quantity.
     */
    public void setIsReCal(Boolean isReCal) {
        this.isReCal = isReCal;
    }
}
