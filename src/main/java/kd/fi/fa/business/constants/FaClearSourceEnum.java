package kd.fi.fa.business.constants;

/** 清理单来源 */
public enum FaClearSourceEnum {
    /** 手工新增 */
    ADDNEW,
    /** 由清理申请生成 */
    APPLY
}
