// Stand-in for the host platform's API.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
