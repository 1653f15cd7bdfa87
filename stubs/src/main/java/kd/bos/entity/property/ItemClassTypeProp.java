// Stand-in for the platform: a field holding the entity id that an item-class field refers to.
package kd.bos.entity.property;

public class ItemClassTypeProp extends TextProp {
}
