/*
 * Checks, against the stub server, how a bill-of-delivery document and its row screens refuse bad
 * input. It covers a quantity above the order or the stock, unknown or mismatched scans, a missing
 * required batch, stock that dropped before the save, and a document taken by another user. Each
 * test opens the same document through document() with the QueueDocumentsTest helpers. Snackbars
 * are read through assertSnack and alerts through alert, which also closes each alert so the next
 * one can be awaited.
 */
package cz.dalrivan.skladovyterminal;

import static cz.dalrivan.skladovyterminal.QueueDocumentsTest.answer;
import static cz.dalrivan.skladovyterminal.QueueDocumentsTest.assertQty;
import static cz.dalrivan.skladovyterminal.QueueDocumentsTest.module;
import static cz.dalrivan.skladovyterminal.QueueDocumentsTest.ok;
import static cz.dalrivan.skladovyterminal.QueueDocumentsTest.open;
import static cz.dalrivan.skladovyterminal.QueueDocumentsTest.pick;
import static cz.dalrivan.skladovyterminal.QueueDocumentsTest.resume;
import static cz.dalrivan.skladovyterminal.QueueDocumentsTest.row;
import static cz.dalrivan.skladovyterminal.QueueDocumentsTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.screens.BillsOfDeliveryQueueActivity;
import cz.dalrivan.skladovyterminal.stubserver.Warehouse;

import java.math.BigDecimal;
import java.util.Locale;

import org.junit.Test;

/**
 * The row rules of the queued documents (BaseQueueDocDetailActivity / BaseQueueDocRowActivity),
 * on the bill of delivery DL-102/2024: MAT-M6 50 ks at HL A-02-01, LEP-PU 3 ks at A-01-01 without
 * its required batch.
 */
public class QueueRowRulesTest extends ServerTestBase {

    /**
     * The queue lists 2 documents, the search leaves 1, and its detail shows the two rows MAT-M6
     * and LEP-PU.
     */
    private Activity document() throws Exception {
        Activity queue = module(BillsOfDeliveryQueueActivity.class, 2);
        search(queue, "dvořák", 1);
        return pick(queue, 0, 2);
    }

    private static String label(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * 60 exceeds the 50 ordered and is refused with a snackbar. 10 is within the order, but
     * A-01-02 holds 0 of the card, so an alert shows 0.0 and the row stays open.
     */
    @Test
    public void quantityAboveTheOrderOrAboveTheStockIsRefused() throws Exception {
        Activity detail = document();
        Activity row = row(detail, "MAT-M6");
        type(row, R.id.edQuantity, "60");
        click(row, R.id.btnOK);
        assertSnack(row.getString(R.string.error_quantity_greater_than_orig), row);
        scan(row, "SP2000000002");                                  // A-01-02 holds no MAT-M6
        waitFor(() -> label(row, R.id.lblPositionFromValue).equals("A-01-02"));
        type(row, R.id.edQuantity, "10");
        click(row, R.id.btnOK);
        // The availability message is formatted with the available quantity as a double, hence
        // 0.0.
        assertEquals(row.getString(R.string.error_quantity_not_available, 0.0), alert());
        assertFalse(row.isFinishing());
    }

    @Test
    public void documentScansAreRoutedToTheirRows() throws Exception {
        Activity detail = document();
        scan(detail, "XYZ-404");                                    // the server knows no such code
        assertSnack(detail.getString(R.string.error_barcode_item_not_found), detail);
        // The 2D code carries EAN, batch, unit and quantity fields; here the batch field is empty.
        scan(detail, "SC_EAN:8591234000031;B:;U:kar;Q:2");          // 2D code in a unit the card lacks
        assertEquals(detail.getString(R.string.error_article_doesnt_have_this_unit, "Matice M6", "kar"), alert());
        // Worked case: Q 0.2 in unit bal, at 100 ks per box, gives 0.2 × 100 = 20 ks, shown with
        // three decimals through quantity_format.
        Activity row = row(detail, "SC_EAN:8591234000031;B:;U:bal;Q:0.2");   // 0.2 boxes of 100 = 20 ks
        assertEquals(String.format(Locale.getDefault(), row.getString(R.string.quantity_format), new BigDecimal("20.000")), label(row, R.id.edQuantity));
        // row() already took the row screen's start, and the refused scans started nothing else.
        assertNull(shadowOf(detail).peekNextStartedActivity());
    }

    /**
     * A row whose card needs a batch cannot be confirmed without one. Scans belonging to another
     * card, store or unknown code are refused, and the batch list offers the single batch on stock
     * at the row's position.
     */
    @Test
    public void rowScansAreCheckedAndARequiredBatchMustBeEntered() throws Exception {
        Activity detail = document();
        Activity row = row(detail, "LEP-PU");
        click(row, R.id.btnOK);
        assertSnack(row.getString(R.string.error_batch_not_entered), row);
        scan(row, "SB4000000013");                                  // a batch of another card
        assertEquals(row.getString(R.string.error_storebatch_storecard_mismatch), alert());
        scan(row, "SP2000000011");                                  // a position of another store
        assertEquals(row.getString(R.string.error_position_store_mismatch), alert());
        scan(row, "SC3000000001");                                  // another card
        // Another card only warns through a snackbar: the row keeps its own card.
        assertSnack(row.getString(R.string.warning_storecard_can_not_be_set), row);
        scan(row, "NOPE-1");
        assertEquals("Skladová karta 'NOPE-1' nebyla nalezena.", alert());
        click(row, R.id.pnBatch);                                   // the batches in stock at A-01-01
        Activity batches = open(row);
        ListView list = (ListView) batches.findViewById(R.id.listView);
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // After the choice, the row is paused and resumed, and it then shows the chosen batch
        // L2401.
        resume(row);
        waitFor(() -> label(row, R.id.lblBatchValue).equals("L2401"));
        ok(row, detail);
    }

    /**
     * MAT-M6's position starts at 1000, and removing 960 after the row was confirmed leaves 40.
     * That is less than the row asks for, so the server refuses the save.
     */
    @Test
    public void savingMoreThanTheStockNowHoldsKeepsTheDocument() throws Exception {
        Activity detail = document();
        Activity row = row(detail, "MAT-M6");
        ok(row, detail);
        Warehouse wh = server.getWarehouse();
        // The change is made holding the Warehouse's monitor, the same lock as any other code that
        // synchronizes on this object.
        synchronized (wh) {                                         // another terminal takes 960 meanwhile
            wh.removeStock("1000000001", "2000000003", "3000000002", "", new BigDecimal(960));
        }
        click(detail, R.id.btnSave);
        answer(DialogInterface.BUTTON_POSITIVE);
        String message = alert();                                   // the server's answer
        assertTrue(message, message.startsWith("Nedostatek zásoby: MAT-M6") && message.contains(" 40"));
        // The refused save keeps the document open and "picking", and takes nothing from the
        // remaining 40.
        assertFalse(detail.isFinishing());
        assertEquals("picking", wh.findDocument("8400000002").State);
        assertQty(40, wh.quantity("1000000001", "2000000003", "3000000002", ""));
    }

    /**
     * After the queue has listed the document, it is marked as picked by user 8000000002. Picking
     * it then shows an alert, the detail gets no rows, and a new search no longer lists it.
     */
    @Test
    public void documentPickedByAnotherUserIsRefusedAndLeavesTheQueue() throws Exception {
        Activity queue = module(BillsOfDeliveryQueueActivity.class, 2);
        search(queue, "novák", 1);
        Warehouse wh = server.getWarehouse();
        synchronized (wh) {                                         // another user takes it meanwhile
            wh.findDocument("8400000001").State = "picking";
            wh.findDocument("8400000001").User_ID = "8000000002";
        }
        pick(queue, 0, 0);
        assertEquals("Doklad DL-101/2024 právě zpracovává jiný uživatel.", alert());
        search(queue, "novák", 0);
    }
}
