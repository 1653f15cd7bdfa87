package kd.fi.fa.business;

/** 实物卡片业务状态 */
public enum BizStatusEnum {
    /** 就绪 */
    READY,
    /** 已删除 */
    DELETE
}
