/*
 * Static query helpers around initial schemes and their progress units. existSchemeRecord tells
 * whether a scheme is referenced by the progress-unit or assignment-record tables.
 * getInitialScheme reads one scheme through the cache with the columns in SELECT_FIELDS.
 * getProgressUnits builds its conditions with getProgressUnitFilter and returns the matching
 * progress units ordered by completion time.
 */
package kd.imsc.imic.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.imic.common.deliveryinitial.ImicProgressunitConstant;

public class InitIalSchemeUtil {

    /**
     * Returns true when either table has a row whose initialscheme field equals schemeId; both
     * tables use that field name, so one filter serves both, and both queries run even when the
     * first already matches.
     */
    public static boolean existSchemeRecord(Object schemeId){
        QFilter qFilter=new QFilter(CommonConst.INITIAL_SCHEME,"=",schemeId);
        boolean existCompleteRecord = QueryServiceHelper.exists(CommonConst.IMIC_PROGRESSUNIT, qFilter.toArray());
        boolean existAllotRecord = QueryServiceHelper.exists(CommonConst.IMIC_ASSIGNRECORD, qFilter.toArray());
        if(existCompleteRecord || existAllotRecord) {
           return true;
        }
        return false;
    }

    /**
     * The whole array goes into one "in" condition, but the result is a single DynamicObject
     * holding only the SELECT_FIELDS columns.
     */
    public static DynamicObject getInitialScheme(Object[] schemeId){
        QFilter qFilter=new QFilter("id","in",schemeId);
        return BusinessDataServiceHelper.loadSingleFromCache(
                CommonConst.IMIC_INITIAL_SCHEME, CommonConst.SELECT_FIELDS,qFilter.toArray());
    }

    /**
     * Returns two conditions, one matching the dimension field and one matching the scheme field;
     * callers pass the array straight to a load.
     */
    public static QFilter[] getProgressUnitFilter(Long schemeId, String dimensionId) {
        return new QFilter[] { new QFilter(ImicProgressunitConstant.dimensionId, "=", dimensionId),
                new QFilter(ImicProgressunitConstant.schemeId, "=", schemeId) };
    }

    public static List<DynamicObject> getProgressUnits(Long schemeId, String dimensionId) {
        String selectStr =
                String.join(",", "id", ImicProgressunitConstant.schemeEntryDetailId,
                        ImicProgressunitConstant.completeUser, ImicProgressunitConstant.completeTime,
                        ImicProgressunitConstant.completedItems, ImicProgressunitConstant.lastCompleted);

        // The last argument names completeTime as the sort field, so the list comes back in
        // completion-time order.
        DynamicObject[] progressesInDB =
                BusinessDataServiceHelper.load(ImicProgressunitConstant.formId, selectStr,
                        getProgressUnitFilter(schemeId, dimensionId), ImicProgressunitConstant.completeTime);

        // Arrays.asList alone is fixed-size; copying into an ArrayList lets callers add or remove
        // entries.
        return new ArrayList<>(Arrays.asList(progressesInDB));
    }
}
