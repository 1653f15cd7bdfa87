// Stand-in for the platform: a base data reference of its own kind.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
