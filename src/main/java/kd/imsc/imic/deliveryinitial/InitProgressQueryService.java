/*
 * Declares progress queries: one scheme's JSON object for one dimension, or a JSON array for sets
 * of schemes and dimensions.
 */
package kd.imsc.imic.deliveryinitial;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Set;

/**
 * 初始化进度查询服务
 */
public interface InitProgressQueryService {

    JSONObject querySingleSchemeProgress(long schemeId, String dimension, boolean mustSet);

    JSONArray batchQuerySchemeProgress(Set<Long> schemeIds, Set<String> dimension, boolean mustSet);
}
