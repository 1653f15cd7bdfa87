// Stand-in for the platform: an entry whose rows belong to a row of another entry.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
