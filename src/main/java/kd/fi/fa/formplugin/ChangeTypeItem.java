/*
 * Plain serializable holder with public fields and no behaviour; callers set and read each field
 * directly.
 */
package kd.fi.fa.formplugin;

import java.io.Serializable;
import java.util.List;

/** 变更项：编码、名称、所属卡片（fa_card_real/fa_card_fin）及分录中变更前、变更后的列 */
public class ChangeTypeItem implements Serializable {
    public String itemKey;
    public String itemName;
    public String formMeta;
    public List<String> mapFields;
}
