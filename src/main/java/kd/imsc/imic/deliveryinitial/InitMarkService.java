/*
 * Declares the contract for marking a scheme's initialization task items complete or not complete
 * per dimension, and for resetting its progress. Each call answers with a JSON object, and SUCCESS
 * and FAIL build its two shapes, so callers read the success flag before looking for a message.
 */
package kd.imsc.imic.deliveryinitial;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

/**
 * 初始化任务项完成标记服务
 */
public interface InitMarkService {

    JSONObject resetAction(long schemeId, String dimensionId);

    JSONObject markComplete(long schemeId, List<Long> initItemIds, Boolean isOrgId, String dimensionId, long userId, Date completeTime);

    JSONObject markUnComplete(long schemeId, List<Long> itemIds, String dimensionId);

    /**
     * A successful answer: {"success": true}.
     */
    static JSONObject SUCCESS() {
        JSONObject result = new JSONObject();
        result.put("success", Boolean.TRUE);
        return result;
    }

    /**
     * A refused answer with its reason: {"success": false, "message": ...}.
     */
    static JSONObject FAIL(String message) {
        JSONObject result = new JSONObject();
        result.put("success", Boolean.FALSE);
        result.put("message", message);
        return result;
    }
}
