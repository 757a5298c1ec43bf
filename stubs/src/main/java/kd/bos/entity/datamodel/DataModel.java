// Stand-in for the host platform's API.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;

/**
 * A view's data: the form's object. A field of an entry is addressed by its row (default: the
 * entry's current row) and, below a parent entry, the parent's row. Values are typed by the
 * metadata; setValue fires propertyChanged.
 */
public class DataModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;

    public DataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored here, and the same object comes back either way; on the
     * platform, passing true makes sure the entry rows are loaded into the returned object.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        DynamicObject owner = owner(key, row, parentRow);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicObject owner = owner(key, row, parentRow);
        DynamicProperty property = owner.getDynamicObjectType().getProperty(key);
        Object old = owner.get(key);
        Object converted = property.convert(value);
        owner.set(key, converted);
        int index = row >= 0 || owner == data ? Math.max(row, 0) : getEntryCurrentRowIndex(owner.getDynamicObjectType().getName());
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(index, old, converted)});
        view.fire(p -> p.propertyChanged(args));
    }

    /** The host fills a field without firing anything, as when it opens a form. */
    public void initValue(String key, Object value) {
        DynamicObject owner = owner(key, -1, -1);
        owner.set(key, owner.getDynamicObjectType().getProperty(key).convert(value));
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return rows(entry, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row, int parentRow) {
        DynamicObjectCollection rows = rows(entry, parentRow);
        return row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = rows(entry, -1);
        rows.add(new DynamicObject(type.findEntry(entry)));
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[]{row});
    }

    /** The focus then moves to the row before the first deleted one (or the new first row), or to none (-1) when the entry is empty. */
    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        DynamicObjectCollection entryRows = rows(entry, -1);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entryRows.remove(sorted[i]);
        }
        int focus = entryRows.isEmpty() ? -1 : Math.max(sorted[0] - 1, 0);
        EntryGrid grid = view.getControl(entry);
        if (grid != null) {
            grid.selectRows(focus < 0 ? new int[0] : new int[]{focus}, focus);
        }
        setEntryCurrentRowIndex(entry, focus);
    }

    private DynamicObjectCollection rows(String entry, int parentRow) {
        DynamicObjectType parent = type.findEntry(entry).getParent();
        if (parent == type) {
            return data.getDynamicObjectCollection(entry);
        }
        DynamicObjectCollection parents = rows(parent.getName(), -1);
        int index = parentRow < 0 ? getEntryCurrentRowIndex(parent.getName()) : parentRow;
        return index >= 0 && index < parents.size() ? parents.get(index).getDynamicObjectCollection(entry) : new DynamicObjectCollection();
    }

    private DynamicObject owner(String key, int row, int parentRow) {
        DynamicObjectType owner = type.ownerOf(key);
        if (owner == type) {
            return data;
        }
        DynamicObjectCollection rows = rows(owner.getName(), parentRow);
        int index = row < 0 ? getEntryCurrentRowIndex(owner.getName()) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }
}
