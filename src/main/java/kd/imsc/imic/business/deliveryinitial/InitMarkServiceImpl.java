/*
 * Records and clears completion marks for initialization scheme entries. Each marked entry detail
 * gets one progress unit, scoped to a scheme and a dimension. The three public operations all go
 * through markAction, which takes a distributed lock keyed on the scheme and dimension, so
 * read-modify-save steps for the same pair cannot interleave. Among the units of one pair, the
 * code keeps at most one flagged as last completed, and only that unit carries the total count of
 * completed units; every other unit holds 0. Reset deletes every unit of the pair outright.
 */
package kd.imsc.imic.business.deliveryinitial;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.imic.common.InitIalSchemeUtil;
import kd.imsc.imic.common.deliveryinitial.ImicProgressunitConstant;
import kd.imsc.imic.deliveryinitial.InitMarkService;

import org.apache.commons.collections4.CollectionUtils;

public class InitMarkServiceImpl implements InitMarkService {

    @Override
    public JSONObject resetAction(long schemeId, String dimensionId) {
        // A null mark flag selects the reset branch in markAction, which deletes units before the
        // item list is read, so null item ids are accepted here.
        return markAction(null, schemeId, null, null, dimensionId, null, null);
    }

    @Override
    public JSONObject markComplete(long schemeId, List<Long> initItemIds, Boolean isOrgId, String dimensionId, long userId, Date completeTime) {
        // isOrgId is unboxed in markAction once items are given. When it is true, dimensionId must
        // parse as a long, because it is also stored as the org id.
        return markAction(true, schemeId, initItemIds, isOrgId, dimensionId, userId, completeTime);
    }

    @Override
    public JSONObject markUnComplete(long schemeId, List<Long> itemIds, String dimensionId) {
        // Unmarking fails as a whole if any requested id has no stored unit, so nothing is deleted
        // in that case.
        return markAction(false, schemeId, itemIds, null, dimensionId, null, null);
    }

    /**
     * Builds a key from the class name, '#', the scheme id, '$' and the dimension id: scheme 7
     * with dimension "100" gives the class name followed by #7$100. Every call for the same pair
     * contends for the same lock.
     */
    private String getLockId(Object schemeId, String dimensionId) {

        StringBuilder result = new StringBuilder();
        result.append(InitMarkServiceImpl.class.getName())
                .append('#')
                .append(schemeId).append('$')
                .append(dimensionId);

        return result.toString();
    }

    /**
     * Both filters must hold, so only units of this scheme under this exact dimension id match.
     */
    private QFilter[] getProgressUnitFilter(Long schemeId, String dimensionId) {
        QFilter dimensionFilter = new QFilter(ImicProgressunitConstant.dimensionId, "=", dimensionId);
        QFilter schemeIdFilter = new QFilter(ImicProgressunitConstant.schemeId, "=", schemeId);
        return new QFilter[]{dimensionFilter, schemeIdFilter};
    }


    /**
     * markCompleted true marks, false unmarks and null resets. userId and completeTime are written
     * only when marking, and the result comes from InitMarkService SUCCESS or FAIL.
     */
    private JSONObject markAction(
            Boolean markCompleted, long schemeId, List<Long> initItemIds,
            Boolean isOrgID, String dimensionId, Long userId, Date completeTime) {

       String lockId = getLockId(schemeId, dimensionId);

        DLock lock = DLock.create(lockId);

        // tryLock does not wait: if the lock is busy, FAIL is returned at once with the lock id.
        // Returns inside the try still pass through the finally that unlocks.
        if (lock.tryLock()) {
            try {
                if (markCompleted == null) {
                    DeleteServiceHelper.delete(ImicProgressunitConstant.formId,
                            getProgressUnitFilter(schemeId, dimensionId));
                    return InitMarkService.SUCCESS();
                }

                // One pass over the stored units collects two lists. The first holds the ids of
                // units whose entry detail was requested, which are deleted when unmarking. The
                // second holds the entry detail ids of all stored units, which drive the duplicate
                // and missing checks.
                List<DynamicObject> progressesInDB = InitIalSchemeUtil.getProgressUnits(schemeId, dimensionId);
                List<Long> toBeRemovePUId = new ArrayList<>(10);
                List<Long> PUInDB_EntryDetail = new ArrayList<>(10);
                for (DynamicObject progress : progressesInDB) {
                    long schemeEntryDetailId = (Long) progress.getDynamicObject(ImicProgressunitConstant.schemeEntryDetailId).getPkValue();
                    if (initItemIds.contains(schemeEntryDetailId)) {
                        toBeRemovePUId.add(progress.getLong("id"));
                    }
                    PUInDB_EntryDetail.add(schemeEntryDetailId);
                }
                MainEntityType progressUnitDt = MetadataServiceHelper.getDataEntityType(ImicProgressunitConstant.formId);
                if (markCompleted) {
                    // Any overlap means a requested entry already has a unit, so the whole call
                    // fails before anything is saved, and the message names the overlapping ids.
                    Collection<Long> existsList = CollectionUtils.intersection(initItemIds, PUInDB_EntryDetail);
                    if (existsList != null && existsList.size() != 0){
                        return InitMarkService.FAIL(String.format(ResManager.loadKDString("分录：%1$s，已经标记完成，请勿重复标记。", "InitMarkServiceImpl_0", "imsc-imic-platform", new Object[0]), existsList));
                    }
                    // Marking no entries keeps the units and their total as they are.
                    if (initItemIds.isEmpty()) {
                        return InitMarkService.SUCCESS();
                    }
                    // 已有的进度单元不再是最后完成的记录，完成数置为0
                    progressesInDB.forEach(p -> {
                        p.set(ImicProgressunitConstant.lastCompleted, Boolean.FALSE);
                        p.set(ImicProgressunitConstant.completedItems, 0);
                    });
                    SaveServiceHelper.save(progressesInDB.toArray(new DynamicObject[0]));
                    // The new total counts every earlier unit plus every new one. With 3 stored
                    // units and 2 new ids, the last new unit gets 5 and the other new unit gets 0.
                    int completedItems = progressesInDB.size();
                    List<DynamicObject> progressList = new ArrayList<>(10);
                    for (int i = 0; i < initItemIds.size(); i++) {
                        DynamicObject progress = new DynamicObject(progressUnitDt);
                        progress.set(ImicProgressunitConstant.schemeId, schemeId);
                        progress.set(ImicProgressunitConstant.schemeEntryDetailId, initItemIds.get(i));
                        progress.set(ImicProgressunitConstant.dimensionId, dimensionId);
                        if (isOrgID) {
                            progress.set(ImicProgressunitConstant.orgId, Long.valueOf(dimensionId));
                        }
                        progress.set(ImicProgressunitConstant.completeUser, userId);
                        progress.set(ImicProgressunitConstant.completeTime, completeTime);
                        if (i == initItemIds.size() - 1) {
                            progress.set(ImicProgressunitConstant.completedItems, completedItems + initItemIds.size());
                            progress.set(ImicProgressunitConstant.lastCompleted, Boolean.TRUE);
                        } else {
                            progress.set(ImicProgressunitConstant.completedItems, 0);
                            progress.set(ImicProgressunitConstant.lastCompleted, Boolean.FALSE);
                        }
                        progressList.add(progress);
                    }

                    SaveServiceHelper.save(progressList.toArray(new DynamicObject[0]));
                } else {
                    // These are the ids asked to be unmarked that have no stored unit; any such id
                    // fails the call before deletion.
                    Collection<Long> beenRemovedList = CollectionUtils.subtract(initItemIds, PUInDB_EntryDetail);



                    if (beenRemovedList.size() != 0){
                      return  InitMarkService.FAIL(
                              String.format(
                                      ResManager.loadKDString("分录：%1$s，已被取消标记完成，请勿重复标记。",
                                              "InitMarkServiceImpl_1", "imsc-imic-platform", new Object[0]),
                                                                beenRemovedList));
                    }


                    DeleteServiceHelper.delete(progressUnitDt, toBeRemovePUId.toArray());
                    // Units are re-read after the delete so that the count and the last-completed
                    // flag are rebuilt from what remains. For example, 5 units minus 2 unmarked
                    // leaves 3, and the last unit in the re-read list gets 3. If none remain,
                    // nothing is flagged.
                    progressesInDB = InitIalSchemeUtil.getProgressUnits(schemeId, dimensionId);
                    for (int i = 0; i < progressesInDB.size(); i++) {
                        DynamicObject progress = progressesInDB.get(i);
                        if (i == progressesInDB.size() - 1) {
                            progress.set(ImicProgressunitConstant.completedItems, progressesInDB.size());
                            progress.set(ImicProgressunitConstant.lastCompleted, Boolean.TRUE);
                        } else {
                            progress.set(ImicProgressunitConstant.completedItems, 0);
                            progress.set(ImicProgressunitConstant.lastCompleted, Boolean.FALSE);
                        }
                    }
                    SaveServiceHelper.save(progressesInDB.toArray(new DynamicObject[0]));
                }
            } finally {
                lock.unlock();
            }
        } else {
            return InitMarkService.FAIL(String.format(ResManager.loadKDString("锁申请失败：%1$s",
                    "InitMarkServiceImpl_2", "imsc-imic-platform", new Object[0]),
                            lockId));
        }
        // This line is reached only after a successful mark or unmark; the reset and failure paths
        // return earlier.
        return InitMarkService.SUCCESS();
    }
}
