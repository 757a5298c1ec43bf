// Stand-in for the host platform's API.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage
}
