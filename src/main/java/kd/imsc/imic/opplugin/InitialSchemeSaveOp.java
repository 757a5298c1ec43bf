/*
 * Runs when initial schemes are saved. For an existing scheme, task entries removed since the
 * stored version have their progress units deleted. The remaining progress units are then
 * recounted per dimension, and the count is written to the newest unit of each dimension. A new,
 * enabled scheme without dimensions disables the other enabled schemes of its business
 * application. Finally, when an edited scheme's dimension settings differ from the stored copy,
 * all of that scheme's progress units and assignment records are deleted. Stored copies are loaded
 * with BusinessDataServiceHelper and compared with the submitted entities.
 */
package kd.imsc.imic.opplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.imbd.opplugin.AbstractImbdOp;
import kd.imsc.imic.common.deliveryinitial.ImicProgressunitConstant;
import kd.imsc.imic.opplugin.validate.InitialSchemeEnableValidator;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description: 初始化方案保存操作
 */
public class InitialSchemeSaveOp extends AbstractImbdOp {


    private static final String BIZ_APP = "bizapp";
    private static final String ENABLE = "enable";
    private static final String USE_DIMENSION = "usedimension";
    private static final String DIMENSION_TYPE = "dimensiontype";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // "itemgroup" and "imic_initentry_items" are needed by getTaskEntryIds; "usedimension" and
        // "dimensiontype" are read by getDmsnChangedSchemePks.
        e.getFieldKeys().add(BIZ_APP);
        e.getFieldKeys().add("itemgroup");
        e.getFieldKeys().add(ENABLE);
        e.getFieldKeys().add("imic_initentry_items");
        e.getFieldKeys().add(USE_DIMENSION);
        e.getFieldKeys().add(DIMENSION_TYPE);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InitialSchemeEnableValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] schemes = e.getDataEntities();
        List<Object> modifiedSchemeIds = new ArrayList<>();
        List<DynamicObject> modifiedSchemes = new ArrayList<>();
        for (DynamicObject scheme : schemes) {
            // True for a scheme that already exists in the database, meaning an edit; a newly
            // created scheme gives false.
            boolean isModify =  scheme.getDataEntityState().getFromDatabase();
            boolean useDimension = scheme.getBoolean(USE_DIMENSION);
            // 保存的方案与原方案对比任务项是否被删除，是则删除这些任务项的进度单元
            if(isModify) {
                modifiedSchemeIds.add(scheme.getPkValue());
                modifiedSchemes.add(scheme);
                // 保存（修改）的方案的任务项
                Set<Object> taskEntryIds = getTaskEntryIds(new DynamicObject[]{scheme});
                // 原方案的任务项
                DynamicObject oldScheme = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(),EntityMetadataCache.getDataEntityType("imic_initialscheme"));
                // Loads the stored version of the scheme so its task entries can be compared with
                // the submitted ones.
                Set<Object> oldSchemeTaskEntryIds = getTaskEntryIds(new DynamicObject[]{oldScheme});
                // Keeps the IDs stored but no longer submitted: stored {1,2,3} and submitted {1,3}
                // give {2}.
                Collection<Object> deletedTaskEntryIds = CollectionUtils.subtract(oldSchemeTaskEntryIds, taskEntryIds);
                if(!deletedTaskEntryIds.isEmpty()){
                    // 删除被删除的方案任务项的相关进度单元
                    DeleteServiceHelper.delete("imic_progressunit",new QFilter("initialschemeentryid","in",deletedTaskEntryIds).toArray());
                    // 重新计算方案的进度
                    long schemeId = scheme.getLong("id");
                    // The recount runs after the delete above, so it counts only the progress
                    // units that remain.
                    Map<Long, Integer> dimensionSizeMap = reCalculateSchemeProgress(schemeId);
                    // 修改方案进度
                    modifyProgressUnit(dimensionSizeMap);
                }
            }
            boolean isEnable = scheme.getBoolean(ENABLE);
            // Only newly created schemes trigger disabling; editing an existing enabled scheme
            // does not disable the others.
            if(!useDimension && isEnable && !isModify){
                // 禁用同业务应用下的其他方案
                DynamicObject bizApp = scheme.getDynamicObject("bizapp");
                QFilter qFilter = new QFilter(BIZ_APP,"=",bizApp.getPkValue())
                        .and(new QFilter(ENABLE,"=", Boolean.TRUE))
                        .and("id","!=",scheme.getPkValue());
                List<Object> otherSchemeIds = QueryServiceHelper.queryPrimaryKeys("imic_initialscheme", qFilter.toArray(), null, -1);
                if(!otherSchemeIds.isEmpty()){
                    OperationResult disableResult = OperationServiceHelper.executeOperate("disable", "imic_initialscheme", otherSchemeIds.toArray(), OperateOption.create());
                    if(!disableResult.isSuccess()){
                        operationResult.setSuccess(false);
                        this.getOperationResult().setMessage(disableResult.getMessage() + disableResult.getAllErrorOrValidateInfo());
                        // Returning ends the whole step, so later schemes in the batch and the
                        // dimension cleanup below are skipped.
                        return;
                    }
                }
            }
        }
        // 维度相关的修改，需要删除方案下所有的进度单元和分配记录
        if(!modifiedSchemes.isEmpty()) {
            // All edited schemes' stored copies are loaded in one call and matched by primary key
            // in getDmsnChangedSchemePks.
            DynamicObject[] oldSchemes = BusinessDataServiceHelper.load(modifiedSchemeIds.toArray(),EntityMetadataCache.getDataEntityType("imic_initialscheme"));
            Set<Object> modifiedDmsnSchemePks = getDmsnChangedSchemePks(modifiedSchemes, oldSchemes);
            // A dimension change invalidates all progress of the scheme, so its progress units and
            // assignment records are removed together.
            if (!modifiedDmsnSchemePks.isEmpty()) {
                QFilter qFilter = new QFilter("initialscheme", "in", modifiedDmsnSchemePks);
                DeleteServiceHelper.delete("imic_progressunit", qFilter.toArray());
                DeleteServiceHelper.delete("imic_assignrecord", qFilter.toArray());
            }
        }

    }

    /**
     * 修改进度单元
     */
    private void modifyProgressUnit(Map<Long,Integer> dimensionSizeMap){
        // The map keys are progress-unit IDs from reCalculateSchemeProgress, used here to fetch
        // those units.
        Map<Object, DynamicObject> unitMap = BusinessDataServiceHelper.loadFromCache("imic_progressunit", new QFilter("id", "in", dimensionSizeMap.keySet()).toArray());
        List<DynamicObject> saveList = new ArrayList<>(10);
        for (Map.Entry<Long, Integer> longIntegerEntry : dimensionSizeMap.entrySet()) {
            Long unitId = longIntegerEntry.getKey();
            Integer dmsnUnitSize = longIntegerEntry.getValue();
            DynamicObject modifyUnit = unitMap.get(unitId);
            // The newest unit of each dimension gets that dimension's unit count as its
            // completed-items value and is flagged as the last completed one.
            modifyUnit.set(ImicProgressunitConstant.completedItems,dmsnUnitSize);
            modifyUnit.set(ImicProgressunitConstant.lastCompleted,Boolean.TRUE);
            saveList.add(modifyUnit);
        }
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }

    /**
     * Makes two grouped passes over the scheme's progress units, both grouped by dimension. The
     * first records the largest unit ID of each dimension, and the second counts the units of each
     * dimension. The result maps that largest ID to the count: units 11, 12 and 15 in one
     * dimension give {15: 3}.
     */
    private Map<Long,Integer> reCalculateSchemeProgress(long schemeId){
        String selectFields = String.join(",",
                "id",
                ImicProgressunitConstant.schemeId,
                ImicProgressunitConstant.dimensionId,
                ImicProgressunitConstant.completeUser,
                ImicProgressunitConstant.completeTime,
                ImicProgressunitConstant.completedItems
        );
        QFilter filter = new QFilter(ImicProgressunitConstant.schemeId,"=",schemeId);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), ImicProgressunitConstant.formId, selectFields, filter.toArray(), null);
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{ImicProgressunitConstant.dimensionId});
        Map<String,Long> maxProgressUnitMap = new HashMap<>(8);
        // The maximum completion time and the maximum ID are taken independently per group, and
        // only the ID is used, so the chosen unit is the one with the largest ID.
        DataSet max = groupbyDataSet.max(ImicProgressunitConstant.completeTime).max("id").finish();
        for (Row row : max) {
            String dimensionId = row.getString(ImicProgressunitConstant.dimensionId);
            Long id = row.getLong("id");
            maxProgressUnitMap.put(dimensionId,id);
        }
        max.close();
        dataSet.close();
        // The first DataSet was closed above, so the counting pass needs a fresh query with the
        // same fields and filter.
        dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), ImicProgressunitConstant.formId, selectFields, filter.toArray(), null);
        GroupbyDataSet groupByDataSet2 = dataSet.groupBy(new String[]{ImicProgressunitConstant.dimensionId});
        DataSet rows = groupByDataSet2.count("size").finish();
        Map<Long,Integer> progressUnitSizeMap = new HashMap<>(8);
        for (Row row : rows) {
            String dimensionId = row.getString(ImicProgressunitConstant.dimensionId);
            Integer size = row.getInteger("size");
            // Dimension IDs are matched as strings between the two passes. Both passes use the
            // same filter, so each counted dimension has an entry from the first pass.
            Long id = maxProgressUnitMap.get(dimensionId);
            progressUnitSizeMap.put(id,size);
        }
        rows.close();
        dataSet.close();
        return progressUnitSizeMap;
    }

    /**
     * 获取方案下所有任务项的id
     */
    private static Set<Object> getTaskEntryIds(DynamicObject[] schemes){
        // Collects the primary key of every task row in every step of the given schemes; the set
        // collapses duplicate IDs.
        Set<Object> schemeTaskEntryIds = new HashSet<>(8);
        for (DynamicObject scheme : schemes) {
            DynamicObjectCollection steps = scheme.getDynamicObjectCollection("itemgroup");
            for (DynamicObject step : steps) {
                DynamicObjectCollection taskEntrys = step.getDynamicObjectCollection("imic_initentry_items");
                taskEntrys.forEach(task -> schemeTaskEntryIds.add(task.getPkValue()));
            }
        }
        return schemeTaskEntryIds;
    }


    /**
     * 获取维度变更的方案
     * @param modifiedSchemes 当前页面的
     * @param oldSchemes 数据库的
     */
    private Set<Object> getDmsnChangedSchemePks(List<DynamicObject> modifiedSchemes,DynamicObject[] oldSchemes){
        // Pairs each submitted scheme with its stored copy by primary key. A scheme counts as
        // changed when usedimension flips, when isalluse flips, or when it uses dimensions with a
        // type set and the stored type is missing or has another key. For example, stored type A
        // and submitted type B gives a change, while changing the type with usedimension off does
        // not.
        Set<Object> modifiedDmsnSchemePks = new HashSet<>(8);
        for (DynamicObject currScheme : modifiedSchemes) {
            Object currSchemeId = currScheme.getPkValue();
            for (DynamicObject oldScheme : oldSchemes) {
                Object oldSchemeId = oldScheme.getPkValue();
                if(Objects.equals(currSchemeId,oldSchemeId)){
                    boolean useDimension = currScheme.getBoolean(USE_DIMENSION);
                    DynamicObject dimensionType = currScheme.getDynamicObject(DIMENSION_TYPE);
                    boolean isAllUse = currScheme.getBoolean("isalluse");
                    boolean changeUse = useDimension != oldScheme.getBoolean(USE_DIMENSION);
                    boolean changeDimension = false;
                    boolean changeAllUse = isAllUse != oldScheme.getBoolean("isalluse");
                    if(useDimension && dimensionType != null){
                        DynamicObject typeDb = (DynamicObject)oldScheme.get(DIMENSION_TYPE);
                        changeDimension = typeDb == null || !(dimensionType.getPkValue().equals(typeDb.getPkValue()));
                    }
                    boolean isDmsnChanged = changeUse || changeDimension || changeAllUse;
                    if(isDmsnChanged){
                        modifiedDmsnSchemePks.add(currSchemeId);
                        // Once a scheme is marked as changed, its remaining stored copies are not
                        // examined.
                        break;
                    }
                }
            }
        }
        return modifiedDmsnSchemePks;
    }


}
