// Stand-in for the host platform's API.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
