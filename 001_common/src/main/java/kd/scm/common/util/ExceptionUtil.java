/*
 * Turns throwables and operation results into text for messages: either a full stack trace, or the
 * error or failure messages joined by newlines.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.operate.result.IOperateInfo;

public class ExceptionUtil {
    /**
     * Private constructor: the class is only used through its static methods.
     */
    private ExceptionUtil() {
    }

    /**
     * Writes the stack trace, including any causes, into a string through a StringWriter.
     */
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
            // A newline goes before every message except the first, so messages "a" and "b" give
            // "a\nb" and an empty list gives "".
            details.append(details.length() > 0 ? "\n" : "").append(info.getMessage());
        }
        return details.toString();
    }

    /**
     * The failure messages of a push's bill reports, one a line.
     */
    public static String getBillPushReportsErrorMsg(ConvertOperationResult result) {
        StringBuilder msg = new StringBuilder();
        for (SourceBillReport report : result.getBillReports()) {
            // Every bill report adds a line; a null fail message is appended as the text "null".
            msg.append(msg.length() > 0 ? "\n" : "").append(report.getFailMessage());
        }
        return msg.toString();
    }
}
