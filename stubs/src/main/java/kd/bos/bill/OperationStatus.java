// Stand-in for the platform: whether a form is new, edited or only viewed.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
