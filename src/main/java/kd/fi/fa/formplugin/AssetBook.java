/*
 * Plain serializable holder with public fields; curPeriod and depresystem are numbers, other ids
 * stay text.
 */
package kd.fi.fa.formplugin;

import java.io.Serializable;

/** 变更单缓存的资产账簿信息（主键以文本保存） */
public class AssetBook implements Serializable {
    public String orgId;
    public String assetBookId;
    public String depreuse;
    public String depreuseName;
    public String basecurrent;
    public long curPeriod;
    public long depresystem;
}
