// Stand-in for the platform: bill statuses (saved, submitted, audited).
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C
}
