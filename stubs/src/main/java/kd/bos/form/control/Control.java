// Stand-in for the host platform's API.
package kd.bos.form.control;

import kd.bos.form.FormView;

/** A control of a view, created by the host from the form's metadata. */
public class Control {
    private String key;
    protected FormView view;

    public void init(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }
}
