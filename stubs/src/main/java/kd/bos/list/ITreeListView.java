// Stand-in for the host platform: the tree part of a list page.
package kd.bos.list;

public interface ITreeListView {

    ITreeModel getTreeModel();
}
