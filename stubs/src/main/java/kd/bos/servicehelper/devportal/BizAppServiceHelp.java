// Stand-in for the host platform's API.
package kd.bos.servicehelper.devportal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {
    /** The stored clouds (data "CLOUD") under a root, each holding its stored apps (data "APP"). */
    public static TreeNode getSubsysTree(Object cloudIds, Object appIds, Object nodeIds, String level,
                                         boolean withCloud, boolean withApp, boolean onlyDeployed) {
        TreeNode root = new TreeNode(null, "0", null);
        for (DynamicObject cloud : QueryServiceHelper.query("bos_devportal_bizcloud", "id,name", null)) {
            TreeNode cloudNode = node(root, cloud, "CLOUD");
            for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id,name",
                    new QFilter("bizcloud", "=", cloud.get("id")).toArray())) {
                node(cloudNode, app, "APP");
            }
        }
        return root;
    }

    private static TreeNode node(TreeNode parent, DynamicObject row, String data) {
        TreeNode node = new TreeNode(parent.getId(), row.getString("id"), row.getString("name"));
        node.setData(data);
        parent.addChildren(List.of(node));
        return node;
    }
}
