/*
 * Plain bean that carries the inputs of one reconciliation check: whether it is the initial check,
 * the app number, and the org, business book and period ids. All ids are primitive long, so an id
 * that was never set reads as 0, not null, and init defaults to false.
 */
package kd.fi.fa.business.model;

import java.io.Serializable;

/** 对账检查参数：传给对账服务（按 JSON 序列化） */
public class ReconciliationParam implements Serializable {

    /** 是否初始化对账 */
    private boolean init;
    /** 业务应用编码，如 fa */
    private String appNumber;
    /** 核算组织 */
    private long orgId;
    /** 业务账簿 */
    private long bizBookId;
    /** 对账期间 */
    private long periodId;

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBizBookId() {
        return bizBookId;
    }

    public void setBizBookId(long bizBookId) {
        this.bizBookId = bizBookId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }
}
