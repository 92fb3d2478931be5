// Stand-in for the host platform: a tab control that remembers which page was activated.
package kd.bos.form.control;

public class Tab extends Control {

    private String currentTab;

    public Tab(String key) {
        super(key);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
