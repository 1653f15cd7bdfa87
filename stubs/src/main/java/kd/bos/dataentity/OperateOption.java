// Stand-in for the platform: options of an operation run from code (none are read here).
package kd.bos.dataentity;

public class OperateOption {
}
