// Stand-in for the platform: the type of a DynamicObject (an entity, an entry row or a query row).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements java.io.Serializable {
    private final String name;
    private LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    /** The entity (form) id this type belongs to; entry rows name their entity. */
    private String extendName;

    public DynamicObjectType(String name) {
        this.name = name;
        this.extendName = name;
        this.displayName = new LocaleString(name);
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void registerProperty(IDataEntityProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        properties.add(property);
    }

    /** The primary key property, "id" where the type has one. */
    public IDataEntityProperty getPrimaryKey() {
        return properties.get("id");
    }

    @Override
    public String toString() {
        return name;
    }
}
