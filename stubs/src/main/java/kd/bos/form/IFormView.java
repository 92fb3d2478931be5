// Stand-in for the host platform: the view of an open form page (services, controls, tips).
package kd.bos.form;

import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    <T> T getService(Class<T> type);

    <T extends Control> T getControl(String key);

    void showTipNotification(String message);
}
