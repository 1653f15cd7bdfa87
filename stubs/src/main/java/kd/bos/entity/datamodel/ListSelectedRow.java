// Stand-in for the platform: a row picked in a list.
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
