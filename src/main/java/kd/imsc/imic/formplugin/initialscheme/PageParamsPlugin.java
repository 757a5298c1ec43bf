/*
 * Backs a dialog for editing page-opening parameters. When the dialog is created, its fields and
 * the "params" entry rows are filled from a JSON string passed in the custom parameter
 * "entrypageparams". After binding, the "parametertype" combo gets choices that depend on the
 * "modeltype" custom parameter. While rows are edited, a name already used in another row is
 * rejected. On OK, the fields and rows are packed into a JSON object under the keys setFormValue
 * reads, returned to the parent view, and the dialog closes.
 */
package kd.imsc.imic.formplugin.initialscheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;
import kd.imsc.imic.common.StringUtils;

/**
 * @description: 页面参数弹框的插件
 */
public class PageParamsPlugin extends ImbdDymicTplEditPlugin {


    /**
     * Both buttons are registered for clicks, but only btnok is handled in click; a click on
     * btncancel reaches click and takes no branch there.
     */
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";

    /**
     * Key of the entry whose rows hold the name/value pairs; NAME and VALUE are the keys of that
     * entry's columns.
     */
    private static final String PARAMS = "params";

    private static final String NAME = "name";

    private static final String VALUE = "value";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is never called for these two buttons.
        this.addClickListeners(BTN_OK,BTN_CANCEL);
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control control = (Control) evt.getSource();
        String operateKey = control.getKey();
        if (StringUtils.equals(operateKey, BTN_OK)) {
            JSONObject jsonParamList = new JSONObject();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PARAMS);
            JSONObject entryEntityJson = getEntryDataJson(entryEntity);
            // An empty entry is written as a single space rather than "{}". Each missing field
            // below is also written as " ", so every key is always present in the returned object.
            String param = entryEntityJson.isEmpty() ?" ": entryEntityJson.toJSONString();
            jsonParamList.put("paramsentry", param);


            DynamicObject queryEntity =  (DynamicObject) this.getModel().getValue("queryentity");
            // The query entity's primary key is cast to String, so the referenced entity is
            // expected to have a string key.
            param = queryEntity == null ?" ": (String)queryEntity.getPkValue();
            jsonParamList.put("queryentity", param);

            String appId =(String) this.getModel().getValue("appid");
            param = appId == null?" ": appId;
            jsonParamList.put("appid", param);

            String openType = (String) this.getModel().getValue("opentype");
            param = openType == null?" ":openType;
            jsonParamList.put("opentype", param);

            String paramParameterType = (String) this.getModel().getValue("parametertype");
            param = (paramParameterType == null?" ":paramParameterType) ;
            jsonParamList.put("parametertype", param);

            OrmLocaleValue caption = (OrmLocaleValue)this.getModel().getValue("caption");
            // Only the text for the current locale is returned, not every language of the caption.
            param = caption==null?" ":caption.getLocaleValue();
            jsonParamList.put("caption", param);
            // The data is handed to the parent before close, so the parent receives it when the
            // dialog closes.
            this.getView().returnDataToParent(jsonParamList);
            this.getView().close();
        }
    }



    /**
     * Turns the rows into one JSON object from name to value. If two rows share a name, the later
     * row wins: rows (a,1),(a,2) give {"a":"2"}. propertyChanged works to keep names distinct.
     */
    private JSONObject getEntryDataJson(DynamicObjectCollection entryEntity){
        JSONObject result = new JSONObject();
        for (DynamicObject lineData : entryEntity) {
            String name = lineData.getString("name");
            String value = lineData.getString("value");
            result.put(name,value);
        }
        return result;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change in the set is examined; its row index is the row that was just
        // edited.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int index = changeData.getRowIndex();
        // Only edits to the name column are checked, and clearing a name (new value null) is never
        // rejected.
        if(StringUtils.equals(NAME,key) && newValue != null){
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PARAMS);
            for(int i=0;i<entryEntity.size();i++){
                // Skips the edited row so that it is not compared with itself.
                if(i == index){
                    continue;
                }
                DynamicObject entryRow = entryEntity.get(i);
                String currentLineValue = entryRow.getString(NAME);
                if (currentLineValue.equals(newValue)) {
                    this.getView().showTipNotification(ResManager.loadKDString("方法名称不允许重复", "PageParamsPlugin_0", "imsc-imic-platform", new Object[0]));
                    // Puts the previous name back into the edited row, so the duplicate never
                    // stays in the model.
                    this.getModel().setValue(NAME,oldValue,index);
                }
            }

        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setParameterOpenType();

    }

    /**
     * Each choice's stored value is the name of a show-parameter type. Bill and base-data models
     * also offer the list type, report and dynamic form models offer one choice each, and any
     * other model type gets a single item with no caption or value.
     */
    private void setParameterOpenType(){
        FormShowParameter parameter =this.getView().getFormShowParameter();
        String modeltype = (String)parameter.getCustomParam("modeltype");
        ComboEdit parameterTypeCombo = this.getView().getControl("parametertype");
         List<ComboItem> comboItems = new ArrayList<>();
        switch(modeltype){
            case "BillFormModel" :
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据", "PageParamsPlugin_2", "imsc-imic-platform", new Object[0])), "BillShowParameter"));
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "PageParamsPlugin_3", "imsc-imic-platform", new Object[0])), "ListShowParameter"));
                parameterTypeCombo.setComboItems(comboItems);
                break;
            case "BaseFormModel" :
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("基础资料", "PageParamsPlugin_4", "imsc-imic-platform", new Object[0])), "BaseShowParameter"));
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "PageParamsPlugin_3", "imsc-imic-platform", new Object[0])), "ListShowParameter"));
                parameterTypeCombo.setComboItems(comboItems);
                break;
            case "ReportFormModel" :
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("报表", "PageParamsPlugin_5", "imsc-imic-platform", new Object[0])), "ReportShowParameter"));
                parameterTypeCombo.setComboItems(comboItems);
                break;
            case "DynamicFormModel":
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("动态表单", "PageParamsPlugin_1", "imsc-imic-platform", new Object[0])), "FormShowParameter"));
                parameterTypeCombo.setComboItems(comboItems);
                break;
            default:
                comboItems.add(new ComboItem(null,null));
                parameterTypeCombo.setComboItems(comboItems);
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Prefill happens only when the opener passed a non-blank "entrypageparams"; otherwise the
        // dialog starts empty.
        FormShowParameter parameter =this.getView().getFormShowParameter();
        String params = (String)parameter.getCustomParam("entrypageparams");
        if(StringUtils.isNotBlank(params)){
            setFormValue(params);
        }
    }

    private void setFormValue(String params){
        // Each scalar field is copied only when its value is not blank, so fields written as " "
        // leave the new data as created.
        JSONObject paramJson = JSON.parseObject(params);
        setFieldValue("queryentity",paramJson);
        setFieldValue("appid",paramJson);
        setFieldValue("opentype",paramJson);
        setFieldValue("parametertype",paramJson);
        setFieldValue("caption",paramJson);

        // Each key/value pair of "paramsentry" becomes a new row, added in the JSON object's
        // iteration order.
        JSONObject paramsEntry = paramJson.getJSONObject("paramsentry");
        if(paramsEntry != null){
            for(Map.Entry<String, Object> stringObjectEntry : paramsEntry.entrySet()){
                String key = stringObjectEntry.getKey();
                Object value = stringObjectEntry.getValue();
                int index = this.getModel().createNewEntryRow("params");
                this.getModel().setValue("name",key,index);
                this.getModel().setValue("value",value,index);
            }

        }
    }

    private void setFieldValue(String fieldName, JSONObject params){
        // The value is read as a string whatever its JSON type, and the field is set from that
        // string.
        String value = params.getString(fieldName);
        if(StringUtils.isNotBlank(value)){
            this.getModel().setValue(fieldName,value);
        }

    }

}
