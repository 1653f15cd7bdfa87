// Stand-in for the platform: the type of base data, which has a number and a name.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }
}
