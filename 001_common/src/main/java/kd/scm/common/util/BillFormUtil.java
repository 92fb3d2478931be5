/*
 * Looks up a Tab control on the view by key and activates one of its pages.
 */
package kd.scm.common.util;

import kd.bos.form.IFormView;
import kd.bos.form.control.Tab;

public class BillFormUtil {

    /**
     * 激活页签控件中的指定页签
     */
    public static void activeTab(IFormView view, String tabKey, String pageKey) {
        Tab tab = view.getControl(tabKey);
        tab.activeTab(pageKey);
    }
}
