/*
 * Runs the whole flow once from main and prints each result. It stores a cloud, app A, the bos_org
 * dimension type and an admin user who becomes the current user. It then types a two-step scheme
 * with three task items into the scheme edit form and saves it from the toolbar. The saved task
 * keys feed markComplete for the first two items, and the same scheme key drives the single-scheme
 * progress query and the progress report filtered to app A.
 */
package kd.imsc.imic;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.form.cardentry.CardEntry;
import kd.imsc.imic.business.deliveryinitial.InitMarkServiceImpl;
import kd.imsc.imic.business.deliveryinitial.InitProgressQueryServiceImpl;

/**
 * The short example: the host's part on the stand-in. An administrator's data, a scheme typed into
 * its edit form and saved, two task items marked complete, the scheme's progress, the progress report.
 */
public class Example {

    public static void main(String[] args) {
        Fixtures.save("bos_devportal_bizcloud", "id", "C", "number", "C", "name", "Cloud");
        DynamicObject app = Fixtures.save("bos_devportal_bizapp", "id", "A", "number", "appA", "name", "AppA", "bizcloud", "C");
        Fixtures.save("bos_entityobject", "id", "bos_org", "number", "bos_org", "name", "Org");
        long user = (Long) Fixtures.save("bos_user", "number", "admin", "name", "Admin").getPkValue();
        RequestContext.get().setCurrUserId(user);

        FormView form = SchemeFormTest.open(null, "A");
        IDataModel model = form.getModel();
        model.setValue("number", "S1");
        model.setValue("name", "Scheme 1");
        model.setValue("stepname", "Step 1", model.createNewEntryRow("itemgroup"));
        model.setValue("itemname", "Item 1", model.createNewEntryRow("imic_initentry_items"));
        model.setValue("itemname", "Item 2", model.createNewEntryRow("imic_initentry_items"));
        int step = model.createNewEntryRow("itemgroup");
        // Focusing the new step card makes it the parent of the task row created next, so Item 3
        // lands in Step 2 while Items 1 and 2 stay in Step 1.
        form.<CardEntry>getControl("itemgroup").selectRows(new int[]{step}, step);
        model.setValue("stepname", "Step 2", step);
        model.setValue("itemname", "Item 3", model.createNewEntryRow("imic_initentry_items"));
        form.itemClick("bar_save");
        long scheme = (Long) model.getDataEntity().getPkValue();
        // Keys are read after the save triggered by bar_save, in step then row order, so the list
        // runs Item 1, Item 2, Item 3.
        List<Long> items = Fixtures.items(model.getDataEntity());
        System.out.println("saved scheme " + scheme + " with task items " + items);

        System.out.println("mark " + items.subList(0, 2) + ": "
                + new InitMarkServiceImpl().markComplete(scheme, items.subList(0, 2), false, null, user, new Date()));
        System.out.println("progress: " + InitProgressQueryServiceImpl.getInstance().querySingleSchemeProgress(scheme, null, true));
        System.out.println("report rows (scheme/dimension/completed/all/progress %): "
                + ProgressReportTest.rows(ProgressReportTest.report("bizappfiltercolum", app)));
    }
}
