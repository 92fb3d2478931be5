package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ExceptionUtil {
    private ExceptionUtil() {
    }

    public static String getStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * The messages of an operation's errors, one a line.
     */
    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        StringBuilder details = new StringBuilder();
        for (IOperateInfo info : infos) {
            details.append(details.length() > 0 ? "\n" : "").append(info.getMessage());
        }
        return details.toString();
    }
}
