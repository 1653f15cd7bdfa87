// Stand-in for the platform: the rows of an entry, a sub-entry or a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType type;
    private DynamicObject parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    /** Adds an empty row of the collection's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        row.setParent(parent);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (parent != null && row.getParent() == null) {
            row.setParent(parent);
        }
        return super.add(row);
    }
}
