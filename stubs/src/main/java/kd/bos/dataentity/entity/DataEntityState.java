// Stand-in for the platform: whether an object was read from the store.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
