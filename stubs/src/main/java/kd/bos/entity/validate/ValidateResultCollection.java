// Stand-in for the host platform: the validation outcome of an operation (the pks that failed).
package kd.bos.entity.validate;

import java.util.LinkedHashSet;
import java.util.Set;

public class ValidateResultCollection {
    private final Set<Object> errorPkIds = new LinkedHashSet<>();

    public Set<Object> getErrorPkIds() {
        return errorPkIds;
    }
}
