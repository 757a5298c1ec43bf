// Stand-in for the host platform's API.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {
    /** The entity's list configuration, from its metadata's "f7list"; null for an entity without a list. */
    public static FormConfig getListFormConfig(String entity) {
        JSONObject meta = EntityMetadataCache.readMeta(entity);
        return meta == null || meta.getString("f7list") == null ? null : new FormConfig(meta.getString("f7list"));
    }
}
