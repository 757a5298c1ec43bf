// Stand-in for the host platform's API.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

/** The tree of a tree list: its root (a new node on each call) and the node clicked last. */
public class TreeListModel {
    private static final String ROOT_ID = "0";
    private Object currentNodeId = ROOT_ID;

    public TreeNode getRoot() {
        return new TreeNode(null, ROOT_ID, "全部");
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
