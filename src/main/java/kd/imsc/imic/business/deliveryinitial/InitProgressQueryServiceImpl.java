/*
 * Computes initialization progress per scheme, and per dimension for schemes that assign
 * dimensions, as completed entries over entries to count. getQuerySchemeProgressDataSet loads the
 * enabled schemes and splits them into schemes with and without dimensions. It builds one DataSet
 * for each kind from progress units and item counts, then unions them. batchQuerySchemeProgress
 * turns each row into a JSON object with a four-place progress ratio, and
 * querySingleSchemeProgress returns the first of those. Completed counts are read only from
 * progress units flagged as last completed, which hold the running total for their scheme and
 * dimension.
 */
package kd.imsc.imic.business.deliveryinitial;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.imic.common.deliveryinitial.ImicProgressunitConstant;
import kd.imsc.imic.deliveryinitial.InitProgressQueryService;

/**
 * 初始化进度查询实现类
 */
public class InitProgressQueryServiceImpl implements InitProgressQueryService {

    /**
     * This is the algo key passed to every QueryServiceHelper query in this class.
     */
    private static final String algoKey = InitProgressQueryServiceImpl.class.getName();

    private InitProgressQueryServiceImpl() {
    }


    /**
     * Each call creates a new instance; the class holds no instance state.
     */
    public static InitProgressQueryService getInstance() {
        return new InitProgressQueryServiceImpl();
    }

    @Override
    public JSONObject querySingleSchemeProgress(long schemeId, String dimension, boolean mustSet) {
        JSONArray jsonArray = batchQuerySchemeProgress(Sets.newHashSet(schemeId), Sets.newHashSet(dimension), mustSet);
        // Only the first row is returned, and a null or empty batch result gives an empty
        // JSONObject.
        return jsonArray == null || jsonArray.size() == 0 ? new JSONObject() : (JSONObject) jsonArray.get(0);
    }

    /**
     * 查询方案的分录进度, 如果是分配维度，只会返回分配的维度进度.
     * 传入参数方案中，分配维度不一致的会抛出 {@link KDBizException }.
     *
     * @param schemeIds 方案id
     * @param dimension 分配维度id
     * @param mustSet false，完成情况初始化进度只计算必填分录数据，true 完成情况初始化进度统计数据包含必填分录与非必填分录的数据
     * @return 进度信息。
     */
    @Override
    public JSONArray batchQuerySchemeProgress(Set<Long> schemeIds, Set<String> dimension, boolean mustSet) {
        // Null or empty ids return null, which querySingleSchemeProgress maps to an empty object.
        // Because of this guard, the all-schemes case of getQuerySchemeProgressDataSet is not
        // reached from here.
        if (schemeIds == null || schemeIds.size() == 0) {
            return null;
        }
        DataSet querySchemeProgressDataSet = getQuerySchemeProgressDataSet(schemeIds, dimension, mustSet, null);
        JSONArray querySchemeProgressArray = new JSONArray();
        for (Iterator<Row> iterator = querySchemeProgressDataSet.iterator(); iterator.hasNext(); ) {

            Row row = iterator.next();
            // A scheme or dimension with no completed unit, or with no items, reads null: it counts 0.
            BigDecimal completedItems = row.get("completeditems") == null ? BigDecimal.ZERO : new BigDecimal(row.getInteger("completeditems"));
            BigDecimal allitem = row.get("allitem") == null ? BigDecimal.ZERO : new BigDecimal(row.getInteger("allitem"));
            BigDecimal percent = BigDecimal.ZERO;
            if (allitem.compareTo(BigDecimal.ZERO) == 0) {
                iterator.remove();
            } else {
                // The ratio is a fraction, not a percentage, rounded half up to four places: 3
                // completed of 8 gives 0.3750, and 2 of 3 gives 0.6667. With zero items the
                // division is skipped and percent stays 0.
                percent = completedItems.divide(allitem, 4, RoundingMode.HALF_UP);
            }
            Map<String, Object> schemeProgressMap = new HashMap<>(8);
            schemeProgressMap.put("initialscheme", row.get("initialscheme"));
            schemeProgressMap.put("dimension", row.get("dimension"));
            // Raw values are copied, so completeditems and allitem can be null in the JSON even
            // though percent treated them as 0.
            schemeProgressMap.put("completeditems", row.get("completeditems"));
            schemeProgressMap.put("allitem", row.get("allitem"));
            schemeProgressMap.put("initprogress", percent);
            schemeProgressMap.put("completeduser", row.get("completeduser"));
            schemeProgressMap.put("completedtime", row.get("completedtime"));
            querySchemeProgressArray.add(new JSONObject(schemeProgressMap));
        }
        querySchemeProgressDataSet.close();
        return querySchemeProgressArray;
    }

    /**
     * 公共方法：查询方案进度DataSet
     *
     * @param schemeIds          方案Ids
     * @param dimensionIds       纬度Id
     * @param mustSet            是否统计全部条目，false 仅计算必填条目
     * @param otherCondiFilter   其他方案过滤条件
     * @return 进度Dataset
     */
    public static DataSet getQuerySchemeProgressDataSet(Set<Long> schemeIds, Set<String> dimensionIds, boolean mustSet,
                                                        QFilter otherCondiFilter) {
        // 查询启用的部署方案
        QFilter qFilter = new QFilter("enable", "=", '1');
        // A null schemeIds leaves only the enable filter, so every enabled scheme that matches
        // otherCondiFilter is loaded.
        if (schemeIds != null) {
            qFilter.and(new QFilter("id", "in", schemeIds));
        }
        // 查询方案额外条件
        if (otherCondiFilter != null) {
            qFilter.and(otherCondiFilter);
        }
        // Only the fields used below are loaded: the usedimension flag, the isalluse flag and the
        // dimension type reference.
        DynamicObject[] schemeDbjs = BusinessDataServiceHelper.load("imic_initialscheme", "id,usedimension,isalluse" +
                ",dimensiontype", new QFilter[]{qFilter});

        // 存放有分配维度方案信息Map
        String dimensionBaseNumber = null;
        // Maps each scheme id to its dimension type number and isalluse flag. For shared schemes,
        // the number is later used as the entity to query dimensions from.
        Map<Long, Tuple<String, Boolean>> dimensionMap = new HashMap<>(8);
        // 不分配维度方案的Id
        List<Long> noDimensionList = new ArrayList<>();
        for (DynamicObject schemeDbj : schemeDbjs) {
            long schemeId = schemeDbj.getLong("id");
            // Schemes without dimensions are gathered for getNoDimensionDataSet.
            if (!schemeDbj.getBoolean("usedimension")) {
                noDimensionList.add(schemeId);
                continue;
            }
            // key 方案Id value 维度类型与isalluse
            // 分开方案分配维度
            DynamicObject dimensionType = schemeDbj.getDynamicObject("dimensiontype");
            // A scheme that uses dimensions but has no dimension type enters neither list and
            // yields no row.
            if (dimensionType != null) {
                String dimensionTypeNumber = dimensionType.getString("number");
                // 首次循环，获取需要分配的维度数据
                if (dimensionBaseNumber == null) {
                    // The first dimension type seen becomes the reference. Every later dimension
                    // scheme must match it, otherwise the whole query fails with KDBizException.
                    dimensionBaseNumber = dimensionTypeNumber;
                } else if (!dimensionBaseNumber.equals(dimensionTypeNumber)) {
                    // 分配维度存在多个，暂时不支持进度查询
                    throw new KDBizException(ResManager.loadKDString("批量查询中不支持查询分配维度不一样的方案。",
                            "InitProgressQueryServiceImpl_0", "imsc-imic-platform", new Object[0]));
                }
                boolean globalShare = schemeDbj.getBoolean("isalluse");
                dimensionMap.put(schemeId, new Tuple<>(dimensionTypeNumber, globalShare));
            }
        }
        DataSet queryDataSet = null;
        // 创建有分配维度进度的数据集
        if (dimensionMap.size() != 0) {
            queryDataSet = getDimensionDataSet(dimensionMap, dimensionIds, mustSet);
        }
        if (noDimensionList.size() != 0) {
            // 构造不分配维度方案数据集
            // Its columns follow the dimension set's order, so that the two can be unioned.
            DataSet noDimensionDataSet = getNoDimensionDataSet(noDimensionList, mustSet)
                    .select("initialscheme,dimension,completeduser,completedtime,completeditems,allitem");
            // When both kinds exist, the dimension rows come first in the union.
            queryDataSet = queryDataSet == null ? noDimensionDataSet : queryDataSet.union(noDimensionDataSet);
        }
        if (queryDataSet == null) {
            // When no scheme is usable, an empty DataSet is returned so callers can iterate
            // without a null check.
            queryDataSet = getNullProgressDataSet();
        }
        return queryDataSet;
    }


    /**
     * 获取不分配维度方案数据集
     *
     * @param noDimensionSchemeList 不分配维度方案Ids
     * @param mustSet       true 全部条目 false 仅必填条目
     * @return dataset
     */
    private static DataSet getNoDimensionDataSet(List<Long> noDimensionSchemeList, boolean mustSet) {
        DataSet queryDataSet = null;
        // Each scheme gets its own item count and progress row, joined and then unioned in list
        // order.
        for (Long schemeId : noDimensionSchemeList) {
            // 查询方案所有分录数
            DataSet allItemDataSet = getAllItemsDataSet(schemeId, mustSet).select("initialscheme",
                    "allitem");

            // 初始化进度单元当前方案的最新数据
            DataSet progressUnitDataSet = getProgressUnitDataSet(schemeId)
                    .select("initialscheme,null as dimension," +
                            "completeduser,completedtime,completeditems");
            // The join reads this copy, not the set that count runs on below.
            DataSet progressUnitDataSetCopy = progressUnitDataSet.copy();
            // 如果没有进度单元数据，空值赋初始值
            int count = progressUnitDataSet.count("initialscheme", false);
            // With no last-completed unit, a placeholder row is built from the scheme record
            // itself, with 0 completed and a null time, so the scheme still reports its item
            // total.
            if (count == 0) {
                progressUnitDataSet = QueryServiceHelper.queryDataSet(algoKey, "imic_initialscheme", "id",
                                new QFilter[]{new QFilter("id", "=", schemeId)}, null)
                        .select(schemeId + " as initialscheme,null as dimension," +
                                "0 as completeduser,null as completedtime,0 as completeditems");
                progressUnitDataSetCopy = progressUnitDataSet.copy();
            }

            // 方案查询数据集和进度单元数据集关联，合并数据集
            DataSet finish = allItemDataSet
                    .join(progressUnitDataSetCopy, JoinType.LEFT)
                    .on("initialscheme", "initialscheme")
                    .select(new String[]{"initialscheme", "allitem"},
                            new String[]{"dimension", "completeduser", "completedtime", "completeditems"})
                    .finish();
            if (queryDataSet == null) {
                queryDataSet = finish;
            } else {
                queryDataSet = queryDataSet.union(finish);
            }
        }
        return queryDataSet;
    }


    /**
     * 获取分配维度方案的数据集
     *
     * @param dimensionMap 分配维度方案
     * @param dimensionIds 过滤条件
     * @param mustSet      true 全部条目 false 仅必填条目
     * @return dataSet
     */
    private static DataSet getDimensionDataSet(Map<Long, Tuple<String, Boolean>> dimensionMap, Set<String> dimensionIds,
                                               boolean mustSet) {
        DataSet queryDataSet = null;
        Set<Map.Entry<Long, Tuple<String, Boolean>>> entries = dimensionMap.entrySet();
        for (Map.Entry<Long, Tuple<String, Boolean>> entry : entries) {
            Long schemeId = entry.getKey();
            Boolean globalShare = entry.getValue().item2;
            String entityId = entry.getValue().item1;
            DataSet dimensionDataSet = null;
            // For a globally shared scheme, every record of the dimension entity counts, narrowed
            // to dimensionIds when given. Those ids are parsed as longs, so each must be numeric.
            if (globalShare) {
                // 全局共享，通过分配维度查，需要传递过滤条件
                QFilter dimensionFilter = null;
                if (dimensionIds != null) {
                    dimensionFilter = new QFilter("id", "in", dimensionIds.stream().map(Long::parseLong).collect(Collectors.toList()));
                }
                dimensionDataSet = QueryServiceHelper.queryDataSet(algoKey, entityId,
                                "tochar(id) as dimension", new QFilter[]{dimensionFilter}, null);
                // The scheme id is added as a constant column so these rows can join on
                // initialscheme the same way assign-record rows do.
                dimensionDataSet = dimensionDataSet.addField(String.valueOf(schemeId), "initialscheme");
            } else {
                // 不是全局共享，取方案分配的维度
                QFilter schemeFilter = new QFilter("initialscheme", "=", schemeId);
                if (dimensionIds != null) {
                    // 如果传递了分配维度，进行过滤
                    schemeFilter.and(new QFilter("dimension", "in", dimensionIds));
                }
                // Otherwise, only the dimensions recorded in imic_assignrecord for this scheme are
                // counted.
                dimensionDataSet = QueryServiceHelper.queryDataSet(algoKey, "imic_assignrecord",
                        String.join(",", "initialscheme",
                                "dimension as dimension"),
                        new QFilter[]{schemeFilter},
                        null);
            }

            // dimensionDataSet带过滤条件的分配维度Id，schemeId方案Id
            // 已完成分录数据集 通过分配维度id关联
            DataSet completedItemDataSet = dimensionDataSet
                    .join(getProgressUnitDataSet(schemeId), JoinType.LEFT)
                    .on("dimension", "dimension")
                    .select(new String[]{"initialscheme", "dimension"}
                            , new String[]{
                                    ImicProgressunitConstant.completeUser,
                                    ImicProgressunitConstant.completeTime,
                                    ImicProgressunitConstant.completedItems + " as " + "completeditems"})
                    .finish();
            // 分录总数
            DataSet allItemsDataSet = getAllItemsDataSet(null, mustSet);

            // 方案查询数据集和进度单元数据集关联，合并数据集
            DataSet finish = completedItemDataSet
                    .join(allItemsDataSet, JoinType.LEFT)
                    .on("initialscheme", "initialscheme")
                    .select(new String[]{"initialscheme", "dimension", "completeduser", "completedtime", "completeditems"},
                            new String[]{"allitem"})
                    .finish();
            // Both joins are left joins, so every dimension is kept. A dimension without a
            // last-completed unit has null completed fields, which are read as 0 later. Item
            // counts are loaded for all schemes and matched by initialscheme.
            if (queryDataSet == null) {
                queryDataSet = finish;
            } else {
                queryDataSet = queryDataSet.union(finish);
            }
        }
        return queryDataSet;
    }

    /**
     * 获取空进度数据集
     * @return dateset
     */
    private static DataSet getNullProgressDataSet() {
        // The condition 1 != 1 never holds, so this returns the column layout with no rows.
        return QueryServiceHelper.queryDataSet(algoKey, "imic_initialscheme",
                "0 as initialscheme,' ' as dimension,0 as initprogress," +
                        "0 as completeduser,0 as completeditems,0 as allitem, 0 as completedtime"
                , new QFilter[]{new QFilter("1", "!=", 1)},
                null);
    }

    /**
     * 获取所有分录条数
     *
     * @param schemeId 方案
     * @param mustSet  true 全部条目 false 仅必填条目
     * @return dataset中信息
     */
    private static DataSet getAllItemsDataSet(Long schemeId, Boolean mustSet) {
        List<QFilter> qFilter = new ArrayList<>();
        // With mustSet false, only entries flagged initconfigmustset are counted; with true, all
        // entries are counted.
        if (!mustSet) {
            // 仅统计必填条目
            qFilter.add(new QFilter("initconfigmustset", "=", "1"));
        }

        // A null or 0 id drops the id filter and gives counts for every scheme, which is how
        // getDimensionDataSet uses it.
        if (schemeId != null && schemeId != 0) {
            qFilter.add(new QFilter("id", "=", schemeId));
        }
        // Item rows are grouped by scheme and the item name column is counted, giving one allitem
        // value per scheme: a scheme with 8 such items yields that id with 8.
        return QueryServiceHelper.queryDataSet(algoKey, "imic_initialscheme",
                "id as initialscheme,itemgroup.imic_initentry_items.itemname as allitem", qFilter.toArray(new QFilter[0]),
                null).groupBy(new String[]{"initialscheme"}).count("allitem").finish();
    }

    /**
     * 进度单元数据
     *
     * @param schemeId 方案
     * @return 进度单元数据
     */
    private static DataSet getProgressUnitDataSet(long schemeId) {
        // Only units flagged as last completed are read. markAction keeps at most one such unit
        // per scheme and dimension, holding the total completed, so its completeditems is the
        // count used for progress.
        return QueryServiceHelper.queryDataSet(algoKey, ImicProgressunitConstant.formId,
                String.join(",", ImicProgressunitConstant.schemeId,
                        ImicProgressunitConstant.dimensionId,
                        ImicProgressunitConstant.completeUser,
                        ImicProgressunitConstant.completeTime,
                        ImicProgressunitConstant.completedItems),
                new QFilter[]{new QFilter(ImicProgressunitConstant.schemeId, "=", schemeId),
                        new QFilter(ImicProgressunitConstant.lastCompleted, "=",'1')},
                null);
    }

}
