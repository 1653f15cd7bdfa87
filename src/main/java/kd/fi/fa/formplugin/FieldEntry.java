/*
 * Plain serializable holder; before and after values are stored as text.
 */
package kd.fi.fa.formplugin;

import java.io.Serializable;

/** 字段变更明细：字段、所属卡片及变更前后值 */
public class FieldEntry implements Serializable {
    public String beforeValue;
    public String afterValue;
    public String filedName;
    public String formMeta;
}
