// Stand-in for the host platform: an in-memory list page holding a tree list view.
package kd.bos.list;

import kd.bos.form.FormView;

public class ListView extends FormView implements IListView {

    private final ITreeListView treeListView;

    public ListView(ITreeListView treeListView) {
        this.treeListView = treeListView;
    }

    @Override
    public ITreeListView getTreeListView() {
        return treeListView;
    }
}
