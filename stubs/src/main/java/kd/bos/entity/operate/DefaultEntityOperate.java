// Stand-in for the host platform's API.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class DefaultEntityOperate extends AbstractOperate {
    public DefaultEntityOperate(String operateKey) {
        super(operateKey);
    }
}
