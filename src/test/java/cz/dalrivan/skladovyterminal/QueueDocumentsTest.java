/*
 * Drives the four queued-document modules end to end through Robolectric against the stub server
 * that ServerTestBase starts, then checks the stub's Warehouse for stock, document state and saved
 * draft. Each test walks the same path: module logs in and clicks a menu button, search narrows
 * the queue, pick opens a document's detail, row scans a code to open a row screen, ok confirms
 * it, and save closes the document. Every screen built through open keeps its ActivityController
 * in a static map, so that close, resume and back can later drive the same instance's lifecycle.
 * module(type, listed) clears that map at the start of each flow. QueueRowRulesTest reuses these
 * static helpers.
 */
package cz.dalrivan.skladovyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.base.MainMenuActivity;
import cz.dalrivan.skladovyterminal.screens.BillsOfDeliveryQueueActivity;
import cz.dalrivan.skladovyterminal.screens.ReceiptCardsQueueActivity;
import cz.dalrivan.skladovyterminal.screens.TransfersInQueueActivity;
import cz.dalrivan.skladovyterminal.screens.TransfersQueueActivity;
import cz.dalrivan.skladovyterminal.stubserver.Warehouse;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The four queued-document modules from the main menu: list, search, pick rows, save, drafts. */
public class QueueDocumentsTest extends ServerTestBase {

    /**
     * Picks 2 serial numbers of the drill, and 4 of the 10 SRB-M6 from a position other than the
     * row's own, then saves with a row still open. SRB-M6 (card 3000000001) starts at 200 at
     * position 2000000002, as the transfer test finds it untouched there, so 200 − 4 leaves the
     * 196 asserted below.
     */
    @Test
    public void billOfDeliveryTakesPickedSerialNumbersAndQuantitiesOffStock() throws Exception {
        Activity queue = module(BillsOfDeliveryQueueActivity.class, 2);
        search(queue, "novák", 1);
        Activity detail = pick(queue, 0, 3);
        Activity row = row(detail, "8591234000116");              // EAN of the serial-numbered drill
        click(row, R.id.pnSerNums);
        Activity sernums = open(row);
        scan(sernums, "VRT-SN-0001");
        scan(sernums, "VRT-SN-0002");
        // The list grows as the server answers each scan, so the count is polled rather than read
        // once.
        waitFor(() -> ((ListView) sernums.findViewById(R.id.lvSerNums)).getCount() == 2);
        click(sernums, R.id.btnOK);
        // back hands the finished serial screen's result to the row and resumes it, as a return
        // from that screen would.
        back(sernums, row);
        ok(row, detail);
        Activity plain = row(detail, "SRB-M6");
        scan(plain, "SP2000000002");                             // another position of the same store
        waitFor(() -> ((TextView) plain.findViewById(R.id.lblPositionFromValue)).getText().toString().equals("A-01-02"));
        type(plain, R.id.edQuantity, "4");                       // 4 of 10: the other 6 stay unprocessed
        ok(plain, detail);
        // true: 6 SRB-M6 stay unprocessed, so saving first asks whether to go on.
        save(detail, true);
        Warehouse wh = server.getWarehouse();
        // Both serial batches of card 3000000003 are emptied at that position; signum is used so
        // that BigDecimal scale plays no part.
        assertEquals(0, wh.quantity("1000000001", "2000000001", "3000000003", "4000000001").signum());
        assertEquals(0, wh.quantity("1000000001", "2000000001", "3000000003", "4000000002").signum());
        // 200 − 4 = 196 at the scanned position, while the row's own position keeps its 500.
        assertQty(196, wh.quantity("1000000001", "2000000002", "3000000001", ""));
        assertQty(500, wh.quantity("1000000001", "2000000001", "3000000001", ""));
        // A saved document turns "done" and the user's draft for this module is emptied.
        assertEquals("done", wh.findDocument("8400000001").State);
        assertEquals("", wh.draftLoad(ADMIN_ID, "STD_BillOfDeliveryQueue").data);
        // Pausing and resuming the queue makes it list again, and the finished document no longer
        // appears.
        resume(queue);                                              // back in the queue: it is gone
        waitFor(() -> ((ListView) queue.findViewById(R.id.listView)).getCount() == 0);
    }

    /**
     * On a batch row whose source is already set, the scanned position fills the target
     * (lblPositionToValue), here a position under another first ID than the source.
     */
    @Test
    public void transferMovesTheBatchToTheTargetPosition() throws Exception {
        Activity queue = module(TransfersQueueActivity.class, 2);
        search(queue, "brn", 1);
        Activity detail = pick(queue, 0, 2);
        Activity row = row(detail, "SB4000000014");              // the row is found by its batch
        scan(row, "SP2000000011");                               // the source is set: this is the target
        waitFor(() -> ((TextView) row.findViewById(R.id.lblPositionToValue)).getText().toString().equals("B-01-01"));
        ok(row, detail);
        save(detail, true);
        Warehouse wh = server.getWarehouse();
        // The batch's 2 pieces leave the source and 6 stay there, while the unconfirmed row of
        // card 3000000001 keeps its 200.
        assertQty(6, wh.quantity("1000000001", "2000000002", "3000000006", "4000000014"));
        assertQty(2, wh.quantity("1000000002", "2000000011", "3000000006", "4000000014"));
        assertQty(200, wh.quantity("1000000001", "2000000002", "3000000001", ""));   // row left unprocessed
        assertEquals("done", server.getWarehouse().findDocument("8400000011").State);
    }

    @Test
    public void incomingTransferPutsRowsAndItsSerialNumbersOnStock() throws Exception {
        Activity queue = module(TransfersInQueueActivity.class, 2);
        search(queue, "z brna", 1);
        Activity detail = pick(queue, 0, 2);
        Activity row = row(detail, "9788020000026");
        scan(row, "SP2000000003");
        waitFor(() -> ((TextView) row.findViewById(R.id.lblPositionFromValue)).getText().toString().equals("A-02-01"));
        ok(row, detail);
        ListView rows = (ListView) detail.findViewById(R.id.listView);
        // The serial row is not reached by a scan; clicking item 1 starts its row screen, which
        // open then builds.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);   // the serial row, by hand
        Activity serialRow = open(detail);
        // the document's own serial number, merged from its batch row
        assertEquals(serialRow.getString(R.string.sernums_pick, 1, 1), ((TextView) serialRow.findViewById(R.id.lblSerNumsPick)).getText().toString());
        ok(serialRow, detail);
        // false: both rows are confirmed, so no not-all-processed question is shown.
        save(detail, false);
        Warehouse wh = server.getWarehouse();
        // 3 pieces of card 3000000011 go on stock without a batch, and serial batch 4000000401
        // gets its 1.
        assertQty(3, wh.quantity("1000000001", "2000000003", "3000000011", ""));
        assertQty(1, wh.quantity("1000000001", "2000000003", "3000000003", "4000000401"));
        assertEquals("done", wh.findDocument("8400000021").State);
    }

    @Test
    public void receiptCardCreatesTheTypedSerialNumbers() throws Exception {
        Activity queue = module(ReceiptCardsQueueActivity.class, 2);
        search(queue, "401", 1);
        Activity detail = pick(queue, 0, 3);
        Activity row = row(detail, "SC3000000003");
        click(row, R.id.pnSerNums);
        Activity sernums = open(row);
        scan(sernums, "VRT-SN-0101");
        scan(sernums, "VRT-SN-0102");
        click(sernums, R.id.btnOK);
        back(sernums, row);
        ok(row, detail);
        save(detail, true);
        Warehouse wh = server.getWarehouse();
        // The typed serial numbers become batches of card 3000000003 named as typed. Their IDs are
        // found by name, and each batch holds 1 at position 2000000001.
        for (String name : new String[]{"VRT-SN-0101", "VRT-SN-0102"}) {
            String id = wh.findBatch("3000000003", name).StoreBatch_ID;
            assertQty(1, wh.quantity("1000000001", "2000000001", "3000000003", id));
        }
        assertEquals("done", wh.findDocument("8400000031").State);
    }

    /**
     * Confirms 30 of MAT-M6's 50, takes the screens down as a switched-off terminal would, reopens
     * the module so the draft brings the document back, then cancels it.
     */
    @Test
    public void halfDoneDocumentIsResumedFromItsDraftAndCancelReleasesIt() throws Exception {
        MainMenuActivity menu = login("admin", "admin");
        Activity queue = module(menu, BillsOfDeliveryQueueActivity.class, 2);
        search(queue, "dvořák", 1);
        Activity detail = pick(queue, 0, 2);
        Activity row = row(detail, "MAT-M6");
        type(row, R.id.edQuantity, "30");
        ok(row, detail);
        // Confirming a single row already marks the document "picking" on the server and stores a
        // draft with that row processed, before any save.
        assertEquals("picking", server.getWarehouse().findDocument("8400000002").State);
        assertTrue(server.getWarehouse().draftLoad(ADMIN_ID, "STD_BillOfDeliveryQueue").data.contains("\"Processed\":true"));
        close(detail);                                           // the terminal is switched off
        close(queue);

        // -1 skips the list wait: with a draft pending, the queue starts the document screen by
        // itself, so the test waits for that start instead.
        Activity again = module(menu, BillsOfDeliveryQueueActivity.class, -1);
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        Activity resumed = open(again);
        ListView rows = (ListView) resumed.findViewById(R.id.listView);
        assertEquals(3, rows.getCount());                          // 30 picked + 20 left + the batch row
        // Back on the resumed document asks a question, and the positive answer cancels the
        // document.
        resumed.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(resumed::isFinishing);
        Warehouse wh = server.getWarehouse();
        // Cancelling releases the document (state ""), clears the draft and leaves all 1000 at
        // MAT-M6's position, since nothing was saved.
        assertEquals("", wh.findDocument("8400000002").State);
        assertEquals("", wh.draftLoad(ADMIN_ID, "STD_BillOfDeliveryQueue").data);
        assertQty(1000, wh.quantity("1000000001", "2000000003", "3000000002", ""));
    }

    // ---- helpers, shared with QueueRowRulesTest ----

    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /**
     * The logged-in admin's user ID, under which draftLoad finds the module drafts.
     */
    static final String ADMIN_ID = "8000000001";

    /**
     * Compares by value through compareTo, so 196 and 196.000 are equal, where BigDecimal.equals
     * would fail on scale.
     */
    static void assertQty(int expected, BigDecimal actual) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(actual));
    }

    /** Opens the activity that the given one started last, keeping its controller. */
    static Activity open(Activity from) throws Exception {
        // getNextStartedActivity removes the intent from the shadow, so a later open on the same
        // parent sees the next start rather than this one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        // setup runs create, start, resume and makes the view visible, so the screen can be
        // clicked at once.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        controllers.put(c.get(), c);
        return c.get();
    }

    static void close(Activity activity) {
        // Works only for screens built through open, whose controllers are in the map; stop and
        // destroy follow pause, as when the device shuts down.
        controllers.get(activity).pause().stop().destroy();
    }

    static void resume(Activity activity) {
        // Pausing first gives a full pause-and-resume cycle, so onResume runs again; the idle then
        // runs what it posted.
        controllers.get(activity).pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The finished child's result reaches the parent, which resumes. */
    static void back(Activity child, Activity parent) throws Exception {
        // The child sets its result before it finishes, so its result code and intent are complete
        // only once isFinishing holds.
        waitFor(child::isFinishing);
        // Delivers that result to the parent's onActivityResult, as a return from the child would.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        resume(parent);
    }

    static Activity module(Class<? extends Activity> type, int listed) throws Exception {
        // Starts a fresh flow, so screens from an earlier flow are forgotten.
        controllers.clear();
        return module(login("admin", "admin"), type, listed);
    }

    /**
     * Clicks the main-menu button that opens the module (several modules may share a button text);
     * waits until its queue lists at least that many documents (-1: no wait).
     */
    static Activity module(MainMenuActivity menu, Class<? extends Activity> type, int listed) throws Exception {
        TableLayout table = (TableLayout) menu.findViewById(R.id.tableForButtons);
        // Visits every button in every TableRow of the menu table, in order.
        for (int i = 0; i < table.getChildCount(); i++)
            if (table.getChildAt(i) instanceof TableRow)
                for (int j = 0; j < ((TableRow) table.getChildAt(i)).getChildCount(); j++) {
                    View v = ((TableRow) table.getChildAt(i)).getChildAt(j);
                    // Each button is clicked in turn, and only a click that started the wanted
                    // class opens the screen. Because several buttons may share a text, the class
                    // decides, not the label.
                    if (v instanceof Button && v.performClick() && shadowOf(menu).peekNextStartedActivity().getComponent().getClassName().equals(type.getName())) {
                        Activity queue = open(menu);
                        if (listed >= 0)
                            waitFor(() -> ((ListView) queue.findViewById(R.id.listView)).getCount() >= listed);
                        return queue;
                    }
                    // Drops the unwanted start so that the next peek sees the screen of the next
                    // button.
                    shadowOf(menu).getNextStartedActivity();
                }
        throw new AssertionError("no button for " + type.getName());
    }

    static void search(Activity queue, String text, int listed) throws Exception {
        type(queue, R.id.edSearch, text);
        // Advances the main looper's clock by 1100 ms, so work that the text change posted with a
        // delay up to that long runs before the list is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> ((ListView) queue.findViewById(R.id.listView)).getCount() == listed);
    }

    /** Chooses a queued document; waits until its detail shows that many rows. */
    static Activity pick(Activity queue, int position, int rows) throws Exception {
        ListView list = (ListView) queue.findViewById(R.id.listView);
        // The item view comes from the adapter and is passed with an id equal to the position, as
        // a tap would pass it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Activity detail = open(queue);
        // The row count must match exactly: 0 waits for an empty detail, as when the server
        // refuses the document.
        waitFor(() -> ((ListView) detail.findViewById(R.id.listView)).getCount() == rows);
        return detail;
    }

    /** Scans a code in the document and opens the row screen it leads to. */
    static Activity row(Activity detail, String code) throws Exception {
        scan(detail, code);
        // The detail starts the row screen only after the server has resolved the code, so the
        // start is polled.
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        return open(detail);
    }

    /** Confirms the row and returns to the document. */
    static void ok(Activity row, Activity detail) throws Exception {
        click(row, R.id.btnOK);
        back(row, detail);
    }

    /** Saves the document (answering the "not all processed" question) and waits until it closes. */
    static void save(Activity detail, boolean notAllProcessed) throws Exception {
        click(detail, R.id.btnSave);
        if (notAllProcessed)
            answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(detail::isFinishing);
    }

    /**
     * The newest dialog must be an AlertDialog that is showing; answer then reaches its buttons.
     */
    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    static void answer(int which) {
        // performClick returns true only when the button has a listener; the idle runs what that
        // listener posts.
        assertTrue(dialog().getButton(which).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

}
