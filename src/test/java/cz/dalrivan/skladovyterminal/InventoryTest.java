/*
 * Drives the partial (DIP) and free (HIP) inventory screens through the shared StockInfoTest
 * helpers. Each test then checks the stub server's Warehouse: stock quantities, document state and
 * the module's draft. The private helpers chain screens together: module, then pick or hip, then
 * row, then count, then save. Each helper waits for the lists or labels it depends on before
 * returning, so the next step acts on loaded data.
 */
package cz.dalrivan.skladovyterminal;

import static cz.dalrivan.skladovyterminal.StockInfoTest.ADMIN;
import static cz.dalrivan.skladovyterminal.StockInfoTest.HL;
import static cz.dalrivan.skladovyterminal.StockInfoTest.assertQty;
import static cz.dalrivan.skladovyterminal.StockInfoTest.back;
import static cz.dalrivan.skladovyterminal.StockInfoTest.choose;
import static cz.dalrivan.skladovyterminal.StockInfoTest.close;
import static cz.dalrivan.skladovyterminal.StockInfoTest.field;
import static cz.dalrivan.skladovyterminal.StockInfoTest.list;
import static cz.dalrivan.skladovyterminal.StockInfoTest.module;
import static cz.dalrivan.skladovyterminal.StockInfoTest.open;
import static cz.dalrivan.skladovyterminal.StockInfoTest.waitText;
import static cz.dalrivan.skladovyterminal.StockInfoTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import cz.dalrivan.skladovyterminal.base.MainMenuActivity;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.stubserver.Warehouse;

import org.junit.Test;

/** STD_InventorizationByDIP and STD_InventorizationFree from the main menu. */
public class InventoryTest extends ServerTestBase {

    @Test
    public void partialInventoryCountsRowsAndANewOneAndTheCountsBecomeTheStock() throws Exception {
        Activity queue = module(login("admin", "admin"), R.string.action_inventorization_by_dip);
        Activity detail = pick(queue, 0, 3);                                 // DIP-1/2024: A-01-01, A-01-02
        Activity row = row(detail, "SC3000000001");                          // SRB-M6 on A-01-01
        scan(row, "SP2000000003");
        // Scanning a position outside the protocol raises an alert, and the row stays open for the
        // next count.
        assertEquals("Pozice A-02-01 nepatří do inventurního protokolu DIP-1/2024.", alert());
        count(row, detail, "480");
        count(row(detail, "8591234000420"), detail, "10");                   // KLADIVO-500
        click(detail, R.id.fab);
        Activity added = open(detail);
        click(added, R.id.pnStoreCard);
        choose(added, "KLADIVO-500");                                        // from the protocol's cards
        waitText(added, R.id.lblStoreCardCodeValue, "KLADIVO-500");
        click(added, R.id.pnPositionFrom);
        assertEquals(2, choose(added, "A-01-02"));                           // only the protocol's positions
        waitText(added, R.id.lblPositionFromValue, "A-01-02");
        count(added, detail, "7");
        // true because one protocol row stays uncounted, which makes the app ask for confirmation
        // before saving.
        save(detail, true);                                                  // SRB-M6 on A-01-02 not counted
        Warehouse wh = server.getWarehouse();
        // Each counted quantity replaces the stock on its card and position, including the row
        // added by hand.
        assertQty(480, wh.quantity(HL, "2000000001", "3000000001", ""));
        assertQty(10, wh.quantity(HL, "2000000001", "3000000020", ""));
        assertQty(7, wh.quantity(HL, "2000000002", "3000000020", ""));
        // The uncounted row keeps its previous 200, so only counted rows overwrite stock.
        assertQty(200, wh.quantity(HL, "2000000002", "3000000001", ""));
        assertEquals("done", wh.findDocument("8600000001").State);
        // A saved protocol leaves an empty draft for the module.
        assertEquals("", wh.draftLoad(ADMIN, "STD_InventorizationByDIP").data);
    }

    @Test
    public void freeInventoryCountsANewBatchMadeFromTheBatchList() throws Exception {
        Activity detail = hip(login("admin", "admin"));
        click(detail, R.id.fab);
        Activity row = open(detail);
        scan(row, "SC3000000005");                                           // LEP-PU, in batches
        waitText(row, R.id.lblStoreCardCodeValue, "LEP-PU");
        scan(row, "SP2000000002");
        waitText(row, R.id.lblPositionFromValue, "A-01-02");
        Activity batches = batchList(row);
        // sendBatch returns the new batch form. Backing out of it to the list, and then out of the
        // list to the row, fills the row with the new batch.
        back(sendBatch(batches, "L2406"), batches);                          // the list takes the new batch
        back(batches, row);
        waitText(row, R.id.lblBatchValue, "L2406");
        count(row, detail, "15");
        save(detail, false);
        Warehouse wh = server.getWarehouse();
        // The batch is looked up by card and name so that its generated ID can address the stock.
        Models.StoreBatchInfoHeader batch = wh.findBatch("3000000005", "L2406");
        assertQty(15, wh.quantity(HL, "2000000002", "3000000005", batch.StoreBatch_ID));
        assertEquals("done", wh.findDocument("8600000011").State);
        assertEquals("", wh.draftLoad(ADMIN, "STD_InventorizationFree").data);
    }

    @Test
    public void halfCountedProtocolIsResumedBackReleasesItAndABatchNameIsNotUsedTwice() throws Exception {
        MainMenuActivity menu = login("admin", "admin");
        Activity queue = module(menu, R.string.action_inventorization_by_dip);
        Activity detail = pick(queue, 1, 2);                                 // DIP-2/2024 in Brno
        count(row(detail, "9788020000019"), detail, "14");
        // Counting one row already marks the document "picking" on the server before anything is
        // saved.
        assertEquals("picking", server.getWarehouse().findDocument("8600000002").State);
        close(detail);
        close(queue);

        Activity again = module(menu, R.string.action_inventorization_by_dip);
        // The module reopens the unfinished protocol directly from the draft instead of showing
        // the queue.
        Activity resumed = open(again);                                      // straight from the draft
        ListView rows = list(resumed);
        assertEquals(2, rows.getCount());
        assertQty(14, ((Models.DocDetailRow) rows.getItemAtPosition(0)).UnitQuantity);
        // Pressing back and confirming releases the protocol. The state and the draft are cleared,
        // and the stock stays at 15 because the count of 14 was never applied.
        resumed.onBackPressed();
        yes();
        waitFor(resumed::isFinishing);
        Warehouse wh = server.getWarehouse();
        assertEquals("", wh.findDocument("8600000002").State);
        assertEquals("", wh.draftLoad(ADMIN, "STD_InventorizationByDIP").data);
        assertQty(15, wh.quantity("1000000002", "2000000011", "3000000010", ""));

        Activity hip = hip(menu);
        click(hip, R.id.fab);
        Activity row = open(hip);
        scan(row, "SC3000000005");
        waitText(row, R.id.lblStoreCardCodeValue, "LEP-PU");
        scan(row, "SP2000000001");
        waitText(row, R.id.lblPositionFromValue, "A-01-01");
        // The new name "l2401" is refused as an existing batch of LEP-PU.
        sendBatch(batchList(row), "l2401");
        assertEquals("Šarže 'l2401' karty LEP-PU už existuje.", alert());
    }

    @Test
    public void aCountTheServerRefusesKeepsTheRowAndNewSerialNumbersAreSavedWithTheirIDs() throws Exception {
        MainMenuActivity menu = login("admin", "admin");
        Activity detail = pick(module(menu, R.string.action_inventorization_by_dip), 0, 3);
        count(row(detail, "SC3000000001"), detail, "480");
        // 3 rows are expected to survive the refused recount.
        recountRefused(detail, "STD_InventorizationByDIP", 3);
        close(detail);

        Activity hip = hip(menu);
        click(hip, R.id.fab);
        Activity row = open(hip);
        scan(row, "SC3000000003");                                           // VRT-18V, serial numbers
        waitText(row, R.id.lblStoreCardCodeValue, "VRT-18V");
        scan(row, "SP2000000001");
        waitText(row, R.id.lblPositionFromValue, "A-01-01");
        click(row, R.id.pnSerNums);
        Activity sernums = open(row);
        scan(sernums, "VRT-SN-0900");                                        // a new one
        click(sernums, R.id.btnOK);
        yes();                                                               // before the quantity is entered
        back(sernums, row);
        count(row, hip, "1");
        Warehouse wh = server.getWarehouse();
        // A new serial number is created as a batch of the card. The draft then refers to that
        // batch's ID as SerNum_ID.
        String id = wh.findBatch("3000000003", "VRT-SN-0900").StoreBatch_ID;
        assertTrue(wh.draftLoad(ADMIN, "STD_InventorizationFree").data.contains("\"SerNum_ID\":\"" + id + "\""));
        // One row here, the serial-numbered VRT-18V just counted.
        recountRefused(hip, "STD_InventorizationFree", 1);
    }

    // ---- helpers ----

    /** Opens the first row of the list, recounts it while its draft is gone and expects the refusal to keep the row. */
    private void recountRefused(Activity detail, String module, int rows) throws Exception {
        ListView list = list(detail);
        // The item view comes from the adapter, so the click reaches the list's listener as if a
        // row were tapped.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity row = open(detail);
        Warehouse wh = server.getWarehouse();
        // The draft's id is read before deleting it, because the expected alert names that id.
        int draft = wh.draftLoad(ADMIN, module).id;
        wh.draftDelete(draft);                                               // meanwhile removed on the server
        type(row, R.id.edQuantity, "1");
        click(row, R.id.btnOK);
        assertEquals("Rozpracovaný doklad " + draft + " nebyl nalezen.", alert());
        // Reads the detail's private header by reflection. Its row count must match the count
        // before the refused save.
        assertEquals(rows, ((Models.DocDetail) field(detail, "header")).rows.size());
    }

    /** Chooses a protocol; waits until its detail shows that many rows (-1: no wait). */
    private static Activity pick(Activity queue, int position, int rows) throws Exception {
        // Waits until the queue has loaded a row at the wanted position, so the click hits a real
        // item.
        waitFor(() -> list(queue).getCount() > position);
        ListView list = list(queue);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Activity detail = open(queue);
        // A negative row count skips the wait, for protocols whose size the caller checks another
        // way.
        if (rows >= 0)
            waitFor(() -> list(detail).getCount() == rows);
        return detail;
    }

    /** Opens the free inventory protocol HIP-1/2024 from the menu. */
    private static Activity hip(MainMenuActivity menu) throws Exception {
        Activity free = module(menu, R.string.action_inventorization_free);
        // Both free protocols must be loaded before the first one can be picked.
        waitFor(() -> list(free).getCount() == 2);
        Activity hip = pick(free, 0, -1);
        // The label confirms that the opened detail is HIP-1/2024 before rows are added.
        waitText(hip, R.id.lblDisplayName, "HIP-1/2024");
        return hip;
    }

    /** Scans a code in the protocol and opens the row screen it leads to. */
    private static Activity row(Activity detail, String code) throws Exception {
        scan(detail, code);
        return open(detail);
    }

    /** Enters the counted quantity, confirms the row and returns to the protocol. */
    private static void count(Activity row, Activity detail, String quantity) throws Exception {
        type(row, R.id.edQuantity, quantity);
        click(row, R.id.btnOK);
        back(row, detail);
    }

    /**
     * Saves the protocol. It answers the confirmation only when rows were left uncounted, then
     * waits until the detail closes.
     */
    private static void save(Activity detail, boolean notAllCounted) throws Exception {
        click(detail, R.id.btnSave);
        if (notAllCounted)
            yes();
        waitFor(detail::isFinishing);
    }

    /**
     * Opens the batch list from the row's batch panel and waits until it holds at least one batch.
     */
    private static Activity batchList(Activity row) throws Exception {
        click(row, R.id.pnBatch);
        Activity batches = open(row);
        waitFor(() -> list(batches).getCount() > 0);
        return batches;
    }

    /** Opens the new batch screen from the batch list and sends the name. */
    private static Activity sendBatch(Activity batches, String name) throws Exception {
        click(batches, R.id.fab);
        Activity form = open(batches);
        type(form, R.id.edStoreBatchName, name);
        click(form, R.id.btnSendStoreBatch);
        // The form is returned so that the caller can back out of it, or read an alert, after the
        // send.
        return form;
    }
}
