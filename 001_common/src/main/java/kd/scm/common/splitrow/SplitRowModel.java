/*
 * Pairs an entry field key with a flag. Both are set once by the constructor and only read
 * afterwards.
 */
package kd.scm.common.splitrow;

/**
 * 拆分行配置的一个分录字段: 字段标识及是否拆分
 */
public class SplitRowModel {

    private String currentMetadataKey;

    /**
     * Boxed Boolean, so it can hold null as well as true or false.
     */
    private Boolean splitRow;

    public SplitRowModel(String currentMetadataKey, Boolean splitRow) {
        this.currentMetadataKey = currentMetadataKey;
        this.splitRow = splitRow;
    }

    public String getCurrentMetadataKey() {
        return currentMetadataKey;
    }

    public Boolean getSplitRow() {
        return splitRow;
    }
}
