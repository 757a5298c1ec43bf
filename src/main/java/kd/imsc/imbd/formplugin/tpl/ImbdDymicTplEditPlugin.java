package kd.imsc.imbd.formplugin.tpl;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 实施动态表单插件基类
 */
public abstract class ImbdDymicTplEditPlugin extends AbstractFormPlugin {
}
