/*
 * Logs a throwable at error level and returns normally, so the caller continues after the failure
 * is recorded.
 */
package kd.scm.common.store;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SRMStoreExceptionTraceHelper {

    private static Log log = LogFactory.getLog(SRMStoreExceptionTraceHelper.class);

    /**
     * 记录异常, 不抛出
     *
     * @param t 异常
     */
    public static void saveExceptionData(Throwable t) {
        log.error(t);
    }
}
