// Stand-in for the host platform's API.
package kd.bos.form.control.events;

public class TreeNodeEvent {
    private final Object nodeId;

    public TreeNodeEvent(Object nodeId) {
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
