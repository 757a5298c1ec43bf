package kd.imsc.imbd.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 实施操作插件基类
 */
public abstract class AbstractImbdOp extends AbstractOperationServicePlugIn {
}
