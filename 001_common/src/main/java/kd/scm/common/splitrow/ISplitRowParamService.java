package kd.scm.common.splitrow;

/**
 * 拆分行-写入拆分后的字段值
 */
public interface ISplitRowParamService {

    /**
     * 拆分行复制出新行后, 计算原行和新行的数量金额等字段
     *
     * @param args 拆分行参数
     */
    void calSplitRowFields(SplitRowParamDTO args);
}
