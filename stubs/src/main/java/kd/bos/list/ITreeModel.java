// Stand-in for the host platform: the model of a list tree (its root and the selected node).
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {

    TreeNode getRoot();

    Object getCurrentNodeId();
}
