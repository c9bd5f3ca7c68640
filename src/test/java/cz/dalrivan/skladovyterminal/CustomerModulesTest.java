/*
 * End-to-end Robolectric tests of the customer modules against the stub server. Each test logs in
 * as admin and starts a module through its main-menu button. It then drives the queue, detail and
 * row screens by scanning, typing and clicking, and checks the stub's warehouse afterwards: stock
 * per store, position, card and batch, recorded documents, firm plans and the user's drafts. The
 * helpers chain screens by taking the activity each screen started. They wait through waitFor
 * until asynchronous server replies show on screen before taking the next step.
 */
package cz.dalrivan.skladovyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal._abra.OrdersRequestsWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal._abra.ReceiptCardsQueueEANActivity;
import cz.dalrivan.skladovyterminal._abra.ReceivedOrdersWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal._abra.RefMaterialDistributionQueueActivity;
import cz.dalrivan.skladovyterminal._aspera.AsperaBillOfDeliveryWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal._rokaKominy.RokaKominyBillOfDeliveryWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal._swissdent.MaterialDistributionQueueActivity;
import cz.dalrivan.skladovyterminal._swissdent.ProductReceptionQueueActivity;
import cz.dalrivan.skladovyterminal.base.MainMenuActivity;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.stubserver.CustomerRoutes;
import cz.dalrivan.skladovyterminal.stubserver.Warehouse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The SWISS, ABRA, ASP and ROKA modules, each from its main-menu button as admin, against the stub. */
public class CustomerModulesTest extends ServerTestBase {
    /**
     * Stub record IDs: HL is the store, SRB and MAT are store cards, and F002 is the firm whose
     * plan the ASP tests sum.
     */
    static final String HL = "1000000001", SRB = "3000000001", MAT = "3000000002", F002 = "5000000002";

    // ---- queues: each lists its document, which is picked row by row and saved ----

    @Test
    public void materialDistributionTakesThePickedRowsOffStock() throws Exception {
        Activity detail = pick(R.string.action_materialdistribution, MaterialDistributionQueueActivity.class, "VM-1/2024", 2);
        Activity row = row(detail, "8591234000017");             // EAN of SRB-M6
        type(row, R.id.edQuantity, "25");                        // more than the document's 20
        click(row, R.id.btnOK);
        // The excess quantity is refused on the row screen itself, which stays open, so the same
        // screen is then confirmed with the allowed 20.
        assertSnack(row.getString(R.string.error_quantity_greater_than_orig), row);
        confirm(row, "20");
        confirm(row(detail, "MAT-M6"), "50");
        save(detail);
        // Each position loses exactly what was confirmed. MAT on 2000000003 starts at 1000, as the
        // received-order test shows, so 1000 − 50 = 950. SRB on 2000000001 goes 500 − 20 = 480,
        // the same 500 from which the ASP test takes 120, leaving 380.
        assertQty(480, HL, "2000000001", SRB, "");
        assertQty(950, HL, "2000000003", MAT, "");
        assertDone("8700000001", "SWISS_MaterialDistributionQueue");
    }

    @Test
    public void productReceptionPutsTheProductsOnStock() throws Exception {
        Activity detail = pick(R.string.action_productreception, ProductReceptionQueueActivity.class, "PV-1/2024", 1);
        confirm(row(detail, "8591234000314"), "3");
        save(detail);
        assertQty(8, HL, "2000000003", "3000000007", "");
        assertDone("8700000002", "SWISS_ProductReceptionQueue");
    }

    @Test
    public void refMaterialDistributionPutsTheMaterialBack() throws Exception {
        Activity detail = pick(R.string.action_refmaterialdistribution, RefMaterialDistributionQueueActivity.class, "VMR-1/2024", 1);
        // This row is found by the card code with its SC prefix rather than by an EAN, and the
        // returned 10 lands on position 2000000002.
        confirm(row(detail, "SC3000000002"), "10");
        save(detail);
        assertQty(10, HL, "2000000002", MAT, "");
        assertDone("8700000003", "ABRA_RefMaterialDistributionQueue");
    }

    @Test
    public void receiptByEanMarksTheRowsOfTheLabelsBatches() throws Exception {
        Activity detail = pick(R.string.action_receiptcards, ReceiptCardsQueueEANActivity.class, "PRI-EAN-1/2024", 3);
        scan(detail, "LH9999999999");                             // a label of no batch
        // A label tied to no batch opens no row screen; the detail reports it in an alert, which
        // alert() reads and dismisses.
        assertEquals(detail.getString(R.string.warning_no_row_was_processed), alert());
        scan(detail, "LH0000000001");                             // both batches of LEP-PU
        // One label can mark several rows. The first covers both batches of one card, so the
        // processed count goes from 0 to 2, and the second label makes it 3 of 3.
        waitFor(() -> processed(detail) == 2);
        scan(detail, "LH0000000002");
        waitFor(() -> processed(detail) == 3);
        save(detail);
        assertQty(48, HL, "2000000001", "3000000005", "4000000011");
        assertQty(36, HL, "2000000003", "3000000005", "4000000012");
        assertQty(14, HL, "2000000003", "3000000006", "4000000013");
        assertDone("8700000004", "ABRA_ReceiptCardEANQueue");
    }

    // ---- documents made without a document: firm, scanned rows, save ----

    @Test
    public void receivedOrderIsRecordedWithItsRows() throws Exception {
        Activity detail = open(R.string.action_receivedorder_without_doc, ReceivedOrdersWithoutDocDetailActivity.class, "ABRA_ReceivedOrderWithoutDoc");
        firm(detail, "F002", "Železářství Dvořák a.s.");
        confirm(row(detail, "8591234000031"), "30");
        save(detail);
        // last("RO") reads the newest document of that type, so it is the order this test saved.
        Models.DocDetail order = last("RO");
        assertEquals(F002, order.Firm_ID);
        assertRow(order.rows.get(0), MAT, HL, 30);
        // 1000 is MAT's starting stock on 2000000003, the figure the distribution and bill tests
        // also start from.
        assertQty(1000, HL, "2000000003", MAT, "");              // an order moves no stock
    }

    @Test
    public void orderRequestTakesTheStoreOfTheScannedPosition() throws Exception {
        Activity detail = open(R.string.action_ordersrequests_without_doc, OrdersRequestsWithoutDocDetailActivity.class, "ABRA_OrdersRequestsWithoutDoc");
        firm(detail, "F003", "Knihy Praha s.r.o.");
        Activity row = row(detail, "9788020000019");             // EAN of the book
        scan(row, "SP2000000011");                               // a position in Brno
        waitFor(() -> text(row, R.id.lblStoreFromValue).equals("BRNO"));
        confirm(row, "4");
        save(detail);
        Models.DocDetail request = last(CustomerRoutes.ORDER_REQUEST);
        assertEquals("5000000003", request.Firm_ID);
        // The saved row takes its StoreFrom_ID, 1000000002, from the scanned position rather than
        // from HL. The firm scanned as F003 is stored by its ID, 5000000003.
        assertRow(request.rows.get(0), "3000000010", "1000000002", 4);
    }

    @Test
    public void aspBillOfDeliveryIsLimitedByTheFirmPlanWhichShrinks() throws Exception {
        Activity detail = open(R.string.action_asp_billofdelivery_without_doc, AsperaBillOfDeliveryWithoutDocDetailActivity.class, "ASP_BillOfDeliveryWithoutDoc");
        click(detail, R.id.pnFirm);                              // the firm from the selection list
        Activity firms = next(detail);
        ListView list = (ListView) firms.findViewById(R.id.listView);
        waitFor(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++)                // F002, whose plan holds 300 SRB-M6
            if (((Models.RollSelectionListViewRow) list.getItemAtPosition(i)).Code.equals("F002"))
                list.performItemClick(null, i, i);
        // Robolectric does not pass results between activities by itself, so the firm list's
        // result code is handed to the detail with receiveResult.
        shadowOf(detail).receiveResult(firms.getIntent(), shadowOf(firms).getResultCode(), null);
        waitFor(() -> text(detail, R.id.lblFirmValue).equals("Železářství Dvořák a.s."));
        Activity row = row(detail, "8591234000017");
        scan(row, "SP2000000001");
        waitFor(() -> text(row, R.id.lblPositionFromValue).equals("A-01-01"));
        type(row, R.id.edQuantity, "400");
        click(row, R.id.btnOK);
        // 400 is more than the 300 left in F002's plan. The message is formatted with both numbers
        // as doubles, 300.0 and 400.0.
        assertEquals(row.getString(R.string.error_quantity_not_available_in_firm_plan, 300.0, 400.0), alert());
        confirm(row, "120");
        save(detail);
        // Confirming 120 lowers the stock, 500 − 120 = 380, and shrinks the plan as plan() sums
        // it, 300 − 120 = 180. The bill is the newest type-21 document, recorded for F002.
        assertQty(380, HL, "2000000001", SRB, "");
        assertEquals(0, BigDecimal.valueOf(180).compareTo(plan(SRB)));
        assertEquals(F002, last("21").Firm_ID);
    }

    @Test
    public void aspBillOfDeliveryAboveTheStockIsRefusedAndKeepsThePlan() throws Exception {
        Activity detail = open(R.string.action_asp_billofdelivery_without_doc, AsperaBillOfDeliveryWithoutDocDetailActivity.class, "ASP_BillOfDeliveryWithoutDoc");
        firm(detail, "F002", "Železářství Dvořák a.s.");
        Activity row = row(detail, "SRB-M6");
        scan(row, "SP2000000002");                               // 200 there, the plan allows 300
        waitFor(() -> text(row, R.id.lblPositionFromValue).equals("A-01-02"));
        // The row accepts 250 because it lies within the plan. Only the save is refused, with the
        // stub's shortage message for the 200 on A-01-02.
        confirm(row, "250");
        click(detail, R.id.btnSave);
        assertEquals("Nedostatek zásoby: SRB-M6 na HL / A-01-02, k dispozici 200, požadováno 250.", alert());
        // A refused save changes nothing: the position keeps its 200 and the plan its 300.
        assertQty(200, HL, "2000000002", SRB, "");
        assertEquals(0, BigDecimal.valueOf(300).compareTo(plan(SRB)));
    }

    @Test
    public void rokaBillOfDeliveryGetsTheCashReceiptChosenAfterSaving() throws Exception {
        Activity detail = open(R.string.action_roka_billofdelivery_without_doc, RokaKominyBillOfDeliveryWithoutDocDetailActivity.class, "ROKA_BillOfDeliveryWithoutDoc");
        firm(detail, "F003", "Knihy Praha s.r.o.");
        Activity row = row(detail, "SC3000000002");
        scan(row, "SP2000000003");
        waitFor(() -> text(row, R.id.lblPositionFromValue).equals("A-02-01"));
        confirm(row, "25");
        click(detail, R.id.btnSave);
        // Saving asks two questions in turn. The issued-invoice one is declined with the negative
        // button, the cash-received one is accepted, and only then does the detail finish.
        assertEquals(detail.getString(R.string.message_issuedinvoice_create), alert(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(detail.getString(R.string.message_cashreceived_create), alert(DialogInterface.BUTTON_POSITIVE));
        waitFor(detail::isFinishing);
        assertQty(975, HL, "2000000003", MAT, "");
        Models.DocDetail bill = last("21"), receipt = last("PP");
        assertEquals("5000000003", receipt.Firm_ID);
        assertEquals(0, new BigDecimal("20").compareTo(receipt.AuxNum));   // 25 × 0.80
        // The bill's extra field Invoice_ID holds the ID of the cash receipt that was created with
        // it.
        assertEquals(receipt.ID, server.getWarehouse().findDocument(bill.ID).extra.get("Invoice_ID").getAsString());
    }

    // ---- helpers ----

    /** Logs in as admin and clicks the main-menu button with this text that starts the module. */
    private Activity module(int buttonText, Class<? extends Activity> type) throws Exception {
        MainMenuActivity menu = login("admin", "admin");
        // Button texts are matched with endsWith, so any prefix before the label is ignored. When
        // several buttons match, each one is clicked and its started intent consumed, until one
        // starts an activity of the wanted class. If a click starts nothing,
        // getNextStartedActivity gives null and the test fails on getComponent.
        for (Button b : buttons(menu.findViewById(R.id.tableForButtons), new ArrayList<>()))
            if (b.getText().toString().endsWith(menu.getString(buttonText))) {
                b.performClick();
                Intent started = shadowOf(menu).getNextStartedActivity();
                if (started.getComponent().getClassName().equals(type.getName()))
                    return start(type, started);
            }
        throw new AssertionError("no button for " + type.getSimpleName());
    }

    /**
     * Collects every Button in the tree depth-first, in layout order. For a view that is not a
     * ViewGroup, the loop condition fails at once, which ends the recursion.
     */
    private static List<Button> buttons(View v, List<Button> found) {
        if (v instanceof Button)
            found.add((Button) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            buttons(((ViewGroup) v).getChildAt(i), found);
        return found;
    }

    /** Opens the queue module, chooses the document and waits until its detail shows that many rows. */
    private Activity pick(int buttonText, Class<? extends Activity> type, String name, int rows) throws Exception {
        Activity queue = module(buttonText, type);
        ListView list = (ListView) queue.findViewById(R.id.listView);
        waitFor(() -> list.getCount() > 0);
        // Every item whose DisplayName matches is clicked, and next(queue) then takes the detail
        // that the queue started.
        for (int i = 0; i < list.getCount(); i++)
            if (((Models.QueueDoc) list.getItemAtPosition(i)).DisplayName.equals(name))
                list.performItemClick(null, i, i);
        Activity detail = next(queue);
        // The row count is the load check: pick() returns only when the detail lists exactly the
        // expected number of rows.
        waitFor(() -> ((ListView) detail.findViewById(R.id.listView)).getCount() == rows);
        return detail;
    }

    /** Opens the without-document module and waits for its new draft. */
    private Activity open(int buttonText, Class<? extends Activity> type, String moduleId) throws Exception {
        Activity detail = module(buttonText, type);
        Warehouse wh = server.getWarehouse();
        // Ready means that the stub holds a draft of the module for user 8000000001, the same user
        // assertDone checks, and that the detail's progress indicator is hidden. The warehouse is
        // read under its own monitor, so this check does not interleave with code that
        // synchronizes on it.
        waitFor(() -> {
            synchronized (wh) {
                return wh.draftLoad("8000000001", moduleId).id != 0 && detail.findViewById(R.id.progress).getVisibility() != View.VISIBLE;
            }
        });
        return detail;
    }

    private static void firm(Activity detail, String code, String name) throws Exception {
        scan(detail, code);
        waitFor(() -> text(detail, R.id.lblFirmValue).equals(name));
    }

    /** Scans a code in the document and opens the row screen it leads to. */
    private static Activity row(Activity detail, String code) throws Exception {
        scan(detail, code);
        // peekNextStartedActivity leaves the intent queued, so next() can still take it once the
        // scan's asynchronous lookup has started the row screen.
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        return next(detail);
    }

    /** Enters the quantity and confirms the row; waits until the row screen closes. */
    private static void confirm(Activity row, String quantity) throws Exception {
        type(row, R.id.edQuantity, quantity);
        click(row, R.id.btnOK);
        // Meant only for quantities expected to pass, because it waits for the row screen to
        // finish.
        waitFor(row::isFinishing);
    }

    private static void save(Activity detail) throws Exception {
        click(detail, R.id.btnSave);
        waitFor(detail::isFinishing);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts the rows whose Processed flag is set; the EAN receipt test polls this count after
     * each label.
     */
    private static int processed(Activity detail) {
        ListView list = (ListView) detail.findViewById(R.id.listView);
        int n = 0;
        for (int i = 0; i < list.getCount(); i++)
            if (((Models.DocDetailRow) list.getItemAtPosition(i)).Processed)
                n++;
        return n;
    }

    /** Waits for an alert, then returns its message and closes it (or answers it with the button). */
    private static String alert(int... button) throws Exception {
        // Waits for a support AlertDialog that is showing. The message is read before the dialog
        // is dismissed or answered, since either one closes it. With no argument the dialog is
        // dismissed; otherwise the first given button is clicked and must have a listener.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        if (button.length > 0)
            assertTrue(dialog.getButton(button[0]).performClick());
        else
            dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private void assertQty(int expected, String store, String position, String card, String batch) {
        // compareTo, not equals, so 480 and 480.00 count as the same quantity.
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(server.getWarehouse().quantity(store, position, card, batch)));
    }

    /** The queued document is done and off its queue, and the user's draft of the module is gone. */
    private void assertDone(String id, String moduleId) {
        Warehouse wh = server.getWarehouse();
        assertEquals("done", wh.findDocument(id).State);
        assertEquals("", wh.draftLoad("8000000001", moduleId).data);
    }

    private static void assertRow(Models.DocDetailRow row, String card, String store, int quantity) {
        assertEquals(card, row.StoreCard_ID);
        assertEquals(store, row.StoreFrom_ID);
        assertEquals(0, BigDecimal.valueOf(quantity).compareTo(row.UnitQuantity));
    }

    /** The last recorded document of the type. */
    private Models.DocDetail last(String docType) {
        // Fails with the type named when nothing of that type was recorded; otherwise the newest
        // is the list's last element.
        List<Warehouse.Document> docs = server.getWarehouse().documentsOf(docType);
        assertTrue(docType + " recorded", !docs.isEmpty());
        return docs.get(docs.size() - 1).doc;
    }

    private BigDecimal plan(String card) {
        // Sums UnitQuantity over the rows of every PLAN document for firm F002 and the given card,
        // giving what is left of the plan. The firm is always F002, whichever card is asked about.
        BigDecimal sum = BigDecimal.ZERO;
        for (Warehouse.Document d : server.getWarehouse().documentsOf(CustomerRoutes.PLAN))
            for (Models.DocDetailRow row : d.doc.rows)
                if (d.doc.Firm_ID.equals(F002) && row.StoreCard_ID.equals(card))
                    sum = sum.add(row.UnitQuantity);
        return sum;
    }
}
