package kd.fi.fa.business;

/** 实物卡片来源标识 */
public enum SourceFlagEnum {
    /** 初始化租赁合同下推 */
    INITLEASECONTRACT,
    /** 租赁合同下推 */
    LEASECONTRACT
}
