// Stand-in for the host platform: the view of a list page, with its tree on the left.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ITreeListView getTreeListView();
}
