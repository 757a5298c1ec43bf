// Stand-in for the host platform's API.
package kd.bos.list.events;

import kd.bos.base.BaseShowParameter;

public class BeforeShowBillFormEvent {
    private final BaseShowParameter parameter;

    public BeforeShowBillFormEvent(BaseShowParameter parameter) {
        this.parameter = parameter;
    }

    public BaseShowParameter getParameter() {
        return parameter;
    }
}
