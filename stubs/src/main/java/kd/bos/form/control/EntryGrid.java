// Stand-in for the host platform's API.
package kd.bos.form.control;

/** The grid of the entry with the same key; selecting rows makes the focused one the entry's current row. */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows;
        view.getModel().setEntryCurrentRowIndex(getKey(), focusRow);
    }

    public int[] getSelectRows() {
        return selectRows;
    }
}
