/*
 * Drives each without-document module through its screens as the admin against the stub server's
 * Warehouse, then checks the Warehouse itself: stock quantities, the last recorded document of a
 * type, and whether the draft is gone. The helpers hold the shared steps. open and reopen reach a
 * module from the main menu and wait for its draft. select, confirmRow and save walk the selection
 * lists, row screens and save button. deliver hands a finished screen's result back to its parent.
 * Every read of the Warehouse is made while holding its monitor, which the stub routes hold too
 * (BaseRoutes calls wh.wait on it).
 */
package cz.dalrivan.skladovyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.base.MainMenuActivity;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.stubserver.Warehouse;

import java.math.BigDecimal;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The documents made on the terminal, each from its main-menu button as admin, against the stub. */
public class WithoutDocTest extends ServerTestBase {
    /**
     * ADMIN is the user ID that draft() looks the admin's drafts up by; HL and BRNO are the store
     * IDs passed to qty.
     */
    static final String ADMIN = "8000000001", HL = "1000000001", BRNO = "1000000002";

    // ---- helpers shared with WithoutDocRowRulesTest ----

    /** Logs in as admin and opens the module by its main-menu button; waits for its draft. */
    static Activity open(Warehouse wh, String buttonText, String module) throws Exception {
        // Each call logs in anew and gets a new menu. A test that must come back to a module keeps
        // one menu and calls reopen instead, as aLeftDocumentIsResumedAndBackDropsIt does.
        MainMenuActivity menu = login("admin", "admin");
        return reopen(wh, menu, buttonText, module);
    }

    /**
     * Starts the module from its button and returns its screen only once the server holds a draft
     * for it (id not 0) and the progress view is no longer visible, so the test starts on a loaded
     * document. Buttons match by the end of their text, so a prefix before the module name still
     * matches. If none matches, button stays null and performClick throws NullPointerException.
     */
    static Activity reopen(Warehouse wh, MainMenuActivity menu, String buttonText, String module) throws Exception {
        // the first button with the text (DOBR_InputWithoutDoc's button, listed later, has the receipt's text)
        TableLayout table = (TableLayout) menu.findViewById(R.id.tableForButtons);
        View button = null;
        // Both loops run from the last child back, so the match assigned last, which is the one
        // kept, is the first in layout order. A child of the table that is not a TableRow counts
        // as having no children and is skipped.
        for (int i = table.getChildCount() - 1; i >= 0; i--)
            for (int j = (table.getChildAt(i) instanceof TableRow ? ((TableRow) table.getChildAt(i)).getChildCount() : 0) - 1; j >= 0; j--) {
                View b = ((TableRow) table.getChildAt(i)).getChildAt(j);
                if (b instanceof Button && ((Button) b).getText().toString().endsWith(buttonText))
                    button = b;
            }
        button.performClick();
        Activity detail = next(menu);
        waitFor(() -> draft(wh, module).id != 0 && detail.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        return detail;
    }

    /**
     * The admin's stored draft for the module. An id of 0 means none is stored, which the tests
     * use to check that a save or a confirmed Back dropped it.
     */
    static Warehouse.Draft draft(Warehouse wh, String module) {
        synchronized (wh) {
            return wh.draftLoad(ADMIN, module);
        }
    }

    /**
     * Runs the tasks queued on the main looper, so work posted by the activities is done before
     * the next check.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The match is exact, so a label that only contains expected does not satisfy it.
     */
    static void waitText(Activity a, int id, String expected) throws InterruptedException {
        waitFor(() -> text(a, id).equals(expected));
    }

    /** The child's activity, once its parent has started it. */
    static Activity child(Activity parent) throws Exception {
        // Unlike a plain next, this first waits until the parent has started something. It is for
        // screens that open on their own, such as the row that a store card scanned on the header
        // opens.
        waitFor(() -> shadowOf(parent).peekNextStartedActivity() != null);
        return next(parent);
    }

    /** Hands the finished child's result to its parent, as Android does. */
    static void deliver(Activity parent, Activity child) {
        // The result code and intent that the child set are handed to the parent's
        // onActivityResult, which Robolectric does not do by itself; idle then runs what that
        // handling posted.
        ShadowActivity c = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), c.getResultCode(), c.getResultIntent());
        idle();
    }

    /** Picks the row with this code in the selection list that the panel opens. */
    static void select(Activity parent, int panel, String code) throws Exception {
        click(parent, panel);
        Activity list = next(parent);
        ListView lv = (ListView) list.findViewById(R.id.listView);
        // The adapter may still be empty when the list screen opens, and the loop below needs its
        // rows.
        waitFor(() -> lv.getAdapter().getCount() > 0);
        // Every row whose Code equals code is clicked. If the code is missing from the list,
        // nothing is clicked and the list is not finishing, so the assertTrue fails.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((Models.RollSelectionListViewRow) lv.getAdapter().getItem(i)).Code.equals(code))
                lv.performItemClick(null, i, i);
        assertTrue(list.isFinishing());
        deliver(parent, list);
    }

    /** Enters the quantity and confirms the row; waits until the row screen closes. */
    static void confirmRow(Activity detail, Activity row, String quantity) throws Exception {
        // The quantity is typed here even when the row already holds one, as in the serial-number
        // row that types 1 before opening its serial numbers.
        type(row, R.id.edQuantity, quantity);
        click(row, R.id.btnOK);
        // The row must be finishing before its result goes to detail, or deliver would hand over a
        // result the row has not set yet.
        waitFor(row::isFinishing);
        deliver(detail, row);
    }

    static void save(Activity detail) throws InterruptedException {
        click(detail, R.id.btnSave);
        // The checks after a save read the Warehouse only after the document screen has finished.
        waitFor(detail::isFinishing);
    }

    static String shownAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives "" while no dialog exists or the latest one is hidden, so waitAlert keeps waiting
        // rather than matching an old, dismissed alert.
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void waitAlert(String part) throws InterruptedException {
        waitFor(() -> shownAlert().contains(part));
        // Dismissed once matched, so a later waitAlert cannot match the same dialog again.
        ShadowDialog.getLatestDialog().dismiss();
    }

    static int listCount(Activity a) {
        ListAdapter adapter = ((ListView) a.findViewById(R.id.listView)).getAdapter();
        return adapter.getCount();
    }

    /**
     * The tests compare stock before and after a save rather than restating the seeded amounts.
     * The lock on wh is the same one draft() takes.
     */
    static BigDecimal qty(Warehouse wh, String store, String position, String card, String batch) {
        synchronized (wh) {
            return wh.quantity(store, position, card, batch);
        }
    }

    static Warehouse.Document lastDocument(Warehouse wh, String docType) {
        synchronized (wh) {
            // The last one documentsOf lists. With no document of that type, get(-1) throws
            // IndexOutOfBoundsException.
            return wh.documentsOf(docType).get(wh.documentsOf(docType).size() - 1);
        }
    }

    static void assertSame(int expected, BigDecimal actual) {
        // Compares by value, not scale: 5 and 5.000 give compareTo 0 and pass, where assertEquals
        // on the BigDecimals would fail on the differing scales.
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(actual));
    }

    // ---- one job per module ----

    @Test
    public void transferWithoutDocMovesPlainAndSerialRowsToAnotherStoreWithItsNote() throws Exception {
        Warehouse wh = server.getWarehouse();
        // Measured before so that the checks after the save are differences: -5 at the source, +5
        // at the target.
        BigDecimal fromBefore = qty(wh, HL, "2000000001", "3000000001", ""), toBefore = qty(wh, BRNO, "2000000011", "3000000001", "");
        Activity detail = open(wh, "Převod bez dokladu", "STD_TransferWithoutDoc");
        waitFor(() -> detail.findViewById(R.id.edAuxText).getVisibility() == View.VISIBLE);   // the server names a note field
        type(detail, R.id.edAuxText, "Převod do Brna");

        // row 1: target store, source and target positions, then the card, all scanned
        click(detail, R.id.fab);
        Activity row = next(detail);
        scan(row, "ST1000000002");
        waitText(row, R.id.lblStoreToValue, "BRNO");
        scan(row, "SP2000000001");
        waitText(row, R.id.lblPositionFromValue, "A-01-01");
        scan(row, "SP2000000011");
        waitText(row, R.id.lblPositionToValue, "B-01-01");
        scan(row, "SC3000000001");
        waitText(row, R.id.lblStoreCardCodeValue, "SRB-M6");
        confirmRow(detail, row, "5");

        // row 2 keeps the stores of row 1; a serial-numbered card by its EAN, its serial number scanned
        click(detail, R.id.fab);
        Activity row2 = next(detail);
        assertEquals("BRNO", text(row2, R.id.lblStoreToValue));
        scan(row2, "SP2000000001");
        waitText(row2, R.id.lblPositionFromValue, "A-01-01");
        scan(row2, "SP2000000012");
        waitText(row2, R.id.lblPositionToValue, "B-01-02");
        scan(row2, "8591234000116");
        waitText(row2, R.id.lblStoreCardCodeValue, "VRT-18V");
        type(row2, R.id.edQuantity, "1");
        click(row2, R.id.pnSerNums);
        Activity sernums = next(row2);
        scan(sernums, "VRT-SN-0001");
        waitFor(() -> ((ListView) sernums.findViewById(R.id.lvSerNums)).getAdapter().getCount() == 1);
        click(sernums, R.id.btnOK);
        deliver(row2, sernums);
        confirmRow(detail, row2, "1");

        // Before the save the rows exist only in the server draft, so both must already be there.
        assertEquals(2, draftRows(wh, "STD_TransferWithoutDoc"));
        save(detail);

        assertSame(-5, qty(wh, HL, "2000000001", "3000000001", "").subtract(fromBefore));
        assertSame(5, qty(wh, BRNO, "2000000011", "3000000001", "").subtract(toBefore));
        // The serial-numbered unit ends at the second target position, and HL holds none of that
        // batch.
        assertSame(1, qty(wh, BRNO, "2000000012", "3000000003", "4000000001"));
        assertSame(0, qty(wh, HL, null, "3000000003", "4000000001"));
        Warehouse.Document doc = lastDocument(wh, "22");
        assertEquals("STD_TransferWithoutDoc", doc.extra.get("Module").getAsString());
        assertEquals(2, doc.doc.rows.size());
        assertEquals("Převod do Brna", doc.doc.AuxText);
        // A successful save leaves no draft behind.
        assertEquals(0, draft(wh, "STD_TransferWithoutDoc").id);
    }

    static int draftRows(Warehouse wh, String module) {
        // Parses the draft's JSON data as a DocDetail and counts its rows. It is called while the
        // draft still exists, before save drops it.
        return cz.dalrivan.skladovyterminal.stubserver.StubServer.GSON.fromJson(draft(wh, module).data, Models.DocDetail.class).rows.size();
    }

    @Test
    public void receiptWithoutDocTakesNewSerialNumbersOntoAPosition() throws Exception {
        Warehouse wh = server.getWarehouse();
        Activity detail = open(wh, "Příjem bez dokladu", "STD_ReceiptCardWithoutDoc");
        // the firm from its selection list
        select(detail, R.id.pnFirm, "F003");
        waitText(detail, R.id.lblFirmValue, "Knihy Praha s.r.o.");

        click(detail, R.id.fab);
        Activity row = next(detail);
        assertEquals("HL", text(row, R.id.lblStoreToValue));
        scan(row, "SP2000000003");
        waitText(row, R.id.lblPositionToValue, "A-02-01");
        select(row, R.id.pnStoreCard, "VRT-18V");
        waitText(row, R.id.lblStoreCardCodeValue, "VRT-18V");
        type(row, R.id.edQuantity, "2");
        click(row, R.id.pnSerNums);
        Activity sernums = next(row);
        scan(sernums, "VRT-SN-0100");
        scan(sernums, "VRT-SN-0101");
        click(sernums, R.id.btnOK);
        deliver(row, sernums);
        confirmRow(detail, row, "2");
        save(detail);

        for (String name : new String[]{"VRT-SN-0100", "VRT-SN-0101"}) {
            // Each scanned serial number must now exist as a batch of the card, with 1 piece at
            // the scanned position.
            Models.StoreBatchInfoHeader sn = wh.findBatch("3000000003", name);
            assertNotNull(name, sn);
            assertSame(1, qty(wh, HL, "2000000003", "3000000003", sn.StoreBatch_ID));
        }
        Warehouse.Document doc = lastDocument(wh, "20");
        assertEquals("5000000003", doc.doc.Firm_ID);
        assertEquals(2, doc.doc.rows.get(0).sernums.size());
    }

    @Test
    public void billOfDeliveryWithoutDocIssuesABatchForAScannedFirm() throws Exception {
        Warehouse wh = server.getWarehouse();
        // Taken before the issue, so the check below is the change of -6 on that batch.
        BigDecimal before = qty(wh, HL, "2000000001", "3000000005", "4000000011");
        Activity detail = open(wh, "Výdej bez dokladu", "STD_BillOfDeliveryWithoutDoc");
        scan(detail, "F002");
        waitText(detail, R.id.lblFirmValue, "Železářství Dvořák a.s.");
        // a store card scanned on the header opens its row
        scan(detail, "SC3000000005");
        // child, not next: scanning the card on the header starts the row screen by itself.
        Activity row = child(detail);
        assertEquals("LEP-PU", text(row, R.id.lblStoreCardCodeValue));
        scan(row, "SP2000000001");
        waitText(row, R.id.lblPositionFromValue, "A-01-01");
        scan(row, "SB4000000011");
        waitText(row, R.id.lblBatchValue, "L2401");
        confirmRow(detail, row, "6");
        save(detail);

        assertSame(-6, qty(wh, HL, "2000000001", "3000000005", "4000000011").subtract(before));
        Warehouse.Document doc = lastDocument(wh, "21");
        assertEquals("5000000002", doc.doc.Firm_ID);
        assertEquals("4000000011", doc.doc.rows.get(0).StoreBatch_ID);
        assertEquals("done", doc.State);
    }

    @Test
    public void packageShippingClosesThePackagesOfThePickedProvider() throws Exception {
        Warehouse wh = server.getWarehouse();
        Activity detail = open(wh, "Expedice balíků", "STD_PackageShipping");
        select(detail, R.id.pnPostProvider, "PPL");
        waitText(detail, R.id.lblPostProviderValue, "PPL CZ s.r.o.");
        scan(detail, "40051234567");
        // Each scanned package adds one line, so counts of 1 then 2 show both were taken.
        waitFor(() -> listCount(detail) == 1);
        scan(detail, "40051234568");
        waitFor(() -> listCount(detail) == 2);
        save(detail);

        String closing = wh.findPackage("6000000001", "40051234567").Closing_ID;
        // Both packages carry the same non-empty closing ID, so one save closed them together.
        assertFalse(closing.isEmpty());
        assertEquals(closing, wh.findPackage("6000000001", "40051234568").Closing_ID);
        assertEquals("6000000001", lastDocument(wh, "EL").doc.PostProvider_ID);
    }

    @Test
    public void wholePositionContentsMoveToThePickedTarget() throws Exception {
        Warehouse wh = server.getWarehouse();
        Activity detail = open(wh, "Přesun celé pozice", "STD_TransferWholePositionContents");
        assertEquals("HL", text(detail, R.id.lblStoreValue));
        scan(detail, "SP2000000021");
        // The scanned position's contents fill the list, here with two cards.
        waitFor(() -> listCount(detail) == 2);
        select(detail, R.id.pnStorePositionTo, "C-02-01");
        waitText(detail, R.id.lblStorePositionToValue, "C-02-01");
        assertEquals("C-01-01", text(detail, R.id.lblStorePositionFromValue));
        save(detail);

        // The source position ends empty, the target holds both cards, and the document has one
        // row per card.
        assertSame(0, qty(wh, HL, "2000000021", null, null));
        assertSame(200, qty(wh, HL, "2000000023", "3000000021", ""));
        assertSame(120, qty(wh, HL, "2000000023", "3000000022", ""));
        assertEquals(2, lastDocument(wh, "22").doc.rows.size());
    }

    @Test
    public void aLeftDocumentIsResumedAndBackDropsIt() throws Exception {
        Warehouse wh = server.getWarehouse();
        // One menu for both visits, so the second reopen starts from the draft the first left on
        // the server.
        MainMenuActivity menu = login("admin", "admin");
        Activity detail = reopen(wh, menu, "Výdej bez dokladu", "STD_BillOfDeliveryWithoutDoc");
        scan(detail, "F003");
        waitText(detail, R.id.lblFirmValue, "Knihy Praha s.r.o.");
        click(detail, R.id.fab);
        Activity row = next(detail);
        scan(row, "SP2000000003");
        waitText(row, R.id.lblPositionFromValue, "A-02-01");
        scan(row, "SC3000000002");
        waitText(row, R.id.lblStoreCardCodeValue, "MAT-M6");
        confirmRow(detail, row, "3");
        // leaving without Back (another app, the terminal switched off) keeps the draft
        detail.finish();

        Activity again = reopen(wh, menu, "Výdej bez dokladu", "STD_BillOfDeliveryWithoutDoc");
        // The resumed screen rebuilds its row and firm from the stored draft.
        waitFor(() -> listCount(again) == 1);
        assertEquals("Knihy Praha s.r.o.", text(again, R.id.lblFirmValue));
        // Back, confirmed, drops it
        again.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmed Back finishes the screen and drops the draft, so its id reads 0.
        waitFor(again::isFinishing);
        assertEquals(0, draft(wh, "STD_BillOfDeliveryWithoutDoc").id);
    }
}
