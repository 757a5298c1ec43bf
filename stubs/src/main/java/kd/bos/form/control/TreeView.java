// Stand-in for the host platform's API.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> expanded = new ArrayList<>();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private TreeNode focused;

    /**
     * This stub only records nodes, focus and expansions for its getters, where the platform
     * updates the tree shown on the page.
     */
    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void focusNode(TreeNode node) {
        focused = node;
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    /** A user clicks the node: it becomes the tree list's current node, and the listeners hear of it. */
    public void clickNode(String nodeId) {
        view.getTreeModel().setCurrentNodeId(nodeId);
        listeners.forEach(l -> l.treeNodeClick(new TreeNodeEvent(nodeId)));
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeNode getFocused() {
        return focused;
    }

    public List<String> getExpanded() {
        return expanded;
    }
}
