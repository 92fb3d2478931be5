/*
 * Removes in place each row whose number repeats an earlier row's. For example, rows [a,N1],
 * [b,N2], [c,N1] drop the third. A null or empty list is left as is.
 */
package kd.scm.malcore.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * 名称 : 模糊搜索工具类 <br/>
 * 描述 : 模糊搜索工具类 <br/>
 * </p>
 */
public class MalFuzzySearchUtil {

    public static void queryDataDuplicatesRemoveByNumber(List<Object> queryData) {
        if (queryData == null || queryData.isEmpty()) {
            return;
        }
        Iterator<Object> iterator = queryData.iterator();
        //number的set集合
        Set<String> numbers = new HashSet<>(queryData.size());
        while (iterator.hasNext()) {
            // Each element must be a List with at least two entries, and the outer list must
            // support iterator removal.
            List<String> prodInfo = (List<String>) iterator.next();
            //按编码（第二列）去重，保留首次出现的记录
            if (!numbers.contains(prodInfo.get(1))) {
                numbers.add(prodInfo.get(1));
            } else {
                iterator.remove();
            }
        }
    }
}
