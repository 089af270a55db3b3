// Stand-in for the platform's TreeModel: the nodes of a tree report.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * 树报表数据。
 */
public class TreeModel implements Serializable {
    private final List<TreeNode> treeNodes;

    public TreeModel(List<TreeNode> treeNodes) {
        this.treeNodes = treeNodes;
    }

    public List<TreeNode> getTreeNodes() {
        return treeNodes;
    }
}
