/*
 * Plain serializable holder; ids are Long, so unset ones stay null, and fieldEntryList holds the
 * row's field changes.
 */
package kd.fi.fa.formplugin;

import java.io.Serializable;
import java.util.List;

/** 一张卡片在一个折旧用途下的变更行及其变更字段 */
public class ChangeBillEntry implements Serializable {
    public Long realCard;
    public Long finCard;
    public Long depreuse;
    public Long basecurrent;
    public String reason;
    public List<FieldEntry> fieldEntryList;
}
