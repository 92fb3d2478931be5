// Stand-in for the host platform: a node of a tree, known by its id.
package kd.bos.entity.tree;

public class TreeNode {

    private final Object id;

    public TreeNode(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }
}
