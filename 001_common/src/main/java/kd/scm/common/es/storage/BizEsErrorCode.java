/*
 * Holds the error code for search storage failures; its message template takes one %s argument.
 */
package kd.scm.common.es.storage;

import kd.bos.exception.ErrorCode;

public class BizEsErrorCode {
    private BizEsErrorCode() {
    }

    public static final ErrorCode esException = new ErrorCode("scm.es.exception", "ES exception: %s");
}
