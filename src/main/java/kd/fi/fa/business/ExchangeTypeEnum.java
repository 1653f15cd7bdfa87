package kd.fi.fa.business;

/** 汇率折算方式，值与单据“汇率类型”下拉项的值相同 */
public enum ExchangeTypeEnum {
    /** 直接汇率：本位币 = 原币 × 汇率 */
    A("A"),
    /** 间接汇率：本位币 = 原币 ÷ 汇率 */
    B("B");

    private final String value;

    ExchangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
