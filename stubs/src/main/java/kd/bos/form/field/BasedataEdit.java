// Stand-in for the host platform's API.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

/** A reference field's editor; its selector (F7) is a list of the referenced entity. */
public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** A user opens the selector: the listeners shape it, and unless cancelled it opens; picking in it fills the field. */
    public FormView showF7() {
        DynamicProperty property = view.getEntity().ownerOf(getKey()).getProperty(getKey());
        String entity = property.getRefType().getName();
        FormConfig config = FormMetadataCache.getListFormConfig(entity);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(config == null ? "bos_listf7" : config.getF7ListFormId());
        parameter.setBillFormId(entity);
        parameter.setMultiSelect("mref".equals(property.getKind()));
        parameter.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(property, parameter);
        listeners.forEach(l -> l.beforeF7Select(event));
        return event.isCancel() ? null : view.showSelector(parameter, getKey());
    }
}
