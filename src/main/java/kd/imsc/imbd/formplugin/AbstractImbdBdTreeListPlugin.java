package kd.imsc.imbd.formplugin;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 实施基础资料树形列表插件基类: the list toolbar's items reach itemClick.
 */
public abstract class AbstractImbdBdTreeListPlugin extends AbstractTreeListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    /**
     * The filter of the focused tree node; none by default.
     */
    protected QFilter nodeClickFilter() {
        return null;
    }
}
