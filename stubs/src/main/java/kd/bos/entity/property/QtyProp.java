// Stand-in for the platform: a quantity field and the unit field that goes with it.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
    private String relatedUnit;

    public String getRelatedUnit() {
        return relatedUnit;
    }

    public void setRelatedUnit(String relatedUnit) {
        this.relatedUnit = relatedUnit;
    }
}
