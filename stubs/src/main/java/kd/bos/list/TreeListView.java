// Stand-in for the host platform: an in-memory list tree with a root node and the node the user selected.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

public class TreeListView implements ITreeListView, ITreeModel {

    private final TreeNode root;
    private Object currentNodeId;

    public TreeListView(Object rootId) {
        this.root = new TreeNode(rootId);
    }

    @Override
    public ITreeModel getTreeModel() {
        return this;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
