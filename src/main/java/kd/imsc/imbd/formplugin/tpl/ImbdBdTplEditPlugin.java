/*
 * Registers the edit form's main toolbar, toolbarap, for item-click events once the base class has
 * done its own registration.
 */
package kd.imsc.imbd.formplugin.tpl;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 实施基础资料编辑插件基类: the main toolbar's items reach beforeItemClick.
 */
public abstract class ImbdBdTplEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }
}
