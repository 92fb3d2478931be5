// Stand-in for the payables application's service fi/ap/CheckVerifyResultService: whether bills are being verified, read from ap_verifyrecord in the store.
package standin.fi.ap;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CheckVerifyResultService {

    public Boolean isVerifying(String entityNumber, Set<Long> billIds) {
        QFilter filter = new QFilter("entitynumber", "=", entityNumber).and(new QFilter("billid", "in", billIds))
                .and(new QFilter("verifying", "=", Boolean.TRUE));
        return QueryServiceHelper.exists("ap_verifyrecord", new QFilter[]{filter});
    }
}
