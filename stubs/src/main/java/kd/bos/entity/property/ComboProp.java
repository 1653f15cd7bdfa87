// Stand-in for the platform: a drop-down field holding the item's value text.
package kd.bos.entity.property;

public class ComboProp extends TextProp {
}
