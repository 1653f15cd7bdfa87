package kd.fi.fa.business.enums.changemode;

/** 变动方式类型 */
public enum ChangeModeTypeEnum {
    /** 减少 */
    REDUCE
}
