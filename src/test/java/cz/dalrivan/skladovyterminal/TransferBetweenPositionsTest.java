/*
 * Runs the position-to-position transfer module and its two aux variants end to end. Each test
 * opens the module and waits for its draft. It then adds a row by scanning source position, store
 * card and target position, confirms it and saves. Finally it checks stock in the stub Warehouse,
 * whose ids the constants hold and which the scan codes carry after their SP or SC prefix. Further
 * tests cover a draft that survives the screen being destroyed, and the refused scans, quantities
 * and saves.
 */
package cz.dalrivan.skladovyterminal;

import static cz.dalrivan.skladovyterminal.StockInfoTest.ADMIN;
import static cz.dalrivan.skladovyterminal.StockInfoTest.HL;
import static cz.dalrivan.skladovyterminal.StockInfoTest.assertQty;
import static cz.dalrivan.skladovyterminal.StockInfoTest.back;
import static cz.dalrivan.skladovyterminal.StockInfoTest.close;
import static cz.dalrivan.skladovyterminal.StockInfoTest.field;
import static cz.dalrivan.skladovyterminal.StockInfoTest.list;
import static cz.dalrivan.skladovyterminal.StockInfoTest.module;
import static cz.dalrivan.skladovyterminal.StockInfoTest.open;
import static cz.dalrivan.skladovyterminal.StockInfoTest.text;
import static cz.dalrivan.skladovyterminal.StockInfoTest.waitText;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import cz.dalrivan.skladovyterminal.base.MainMenuActivity;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.stubserver.Warehouse;

import java.math.BigDecimal;

import org.junit.Test;

/** STD_TransferBetweenPositions, its ToAux and FromAux variants from the main menu. */
public class TransferBetweenPositionsTest extends ServerTestBase {
    private static final String A0101 = "2000000001", A0102 = "2000000002", A0201 = "2000000003", AUX = "2000000005", SRB = "3000000001";

    @Test
    public void transferMovesTheStockBetweenTheScannedPositions() throws Exception {
        Activity transfer = transfer(login("admin", "admin"), R.string.action_transfer_between_positions);
        Activity row = row(transfer);
        fill(row, "SP2000000001", "SC3000000001", "SP2000000002", "30");
        ok(row, transfer);
        save(transfer);
        Warehouse wh = server.getWarehouse();
        // 30 moved from A-01-01 to A-01-02: 500 becomes 470 and 200 becomes 230, the same seed
        // amounts the last test shows.
        assertQty(470, wh.quantity(HL, A0101, SRB, ""));
        assertQty(230, wh.quantity(HL, A0102, SRB, ""));
        // After a successful save the draft's stored data is empty.
        assertEquals("", wh.draftLoad(ADMIN, "STD_TransferBetweenPositions").data);
    }

    @Test
    public void transferToAuxTakesTheAuxPositionAsTarget() throws Exception {
        Activity transfer = transfer(login("admin", "admin"), R.string.action_transfer_between_positions_to_aux);
        Activity row = row(transfer);
        // In this variant the target is prefilled with POMOCNA, so only the source and the card
        // are scanned.
        waitText(row, R.id.lblPositionToValue, "POMOCNA");
        scan(row, "SP2000000002");
        waitText(row, R.id.lblPositionFromValue, "A-01-02");
        scan(row, "8591234000017");                                          // EAN of SRB-M6
        waitText(row, R.id.lblStoreCardCodeValue, "SRB-M6");
        type(row, R.id.edQuantity, "20");
        ok(row, transfer);
        save(transfer);
        // 20 moved: A-01-02 goes from 200 to 180 and the aux position from 50 to 70.
        assertQty(180, server.getWarehouse().quantity(HL, A0102, SRB, ""));
        assertQty(70, server.getWarehouse().quantity(HL, AUX, SRB, ""));
    }

    @Test
    public void transferFromAuxTakesTheAuxPositionAsSource() throws Exception {
        Activity transfer = transfer(login("admin", "admin"), R.string.action_transfer_between_positions_from_aux);
        Activity row = row(transfer);
        // Here the source is prefilled with POMOCNA, so the card is scanned first and then the
        // target.
        waitText(row, R.id.lblPositionFromValue, "POMOCNA");
        scan(row, "SC3000000001");
        waitText(row, R.id.lblStoreCardCodeValue, "SRB-M6");
        scan(row, "SP2000000003");
        waitText(row, R.id.lblPositionToValue, "A-02-01");
        type(row, R.id.edQuantity, "10");
        ok(row, transfer);
        save(transfer);
        // 10 moved: the aux position goes from 50 to 40 and A-02-01 from 0 to 10.
        assertQty(40, server.getWarehouse().quantity(HL, AUX, SRB, ""));
        assertQty(10, server.getWarehouse().quantity(HL, A0201, SRB, ""));
    }

    @Test
    public void halfMadeTransferIsKeptAsADraftAndResumed() throws Exception {
        MainMenuActivity menu = login("admin", "admin");
        Activity transfer = transfer(menu, R.string.action_transfer_between_positions);
        Activity row = row(transfer);
        fill(row, "SP2000000001", "SC3000000001", "SP2000000003", "5");
        ok(row, transfer);
        // Destroyed without Back, so only the draft held by the server keeps the confirmed row.
        close(transfer);

        // Reopening from the same menu loads that draft with its one row to A-02-01; saving it
        // moves 5, taking A-01-01 from 500 to 495.
        Activity again = module(menu, R.string.action_transfer_between_positions);
        waitFor(() -> list(again).getCount() == 1);
        assertEquals("A-02-01", ((Models.DocDetailRow) list(again).getItemAtPosition(0)).StorePositionToCode);
        save(again);
        assertQty(495, server.getWarehouse().quantity(HL, A0101, SRB, ""));
        assertQty(5, server.getWarehouse().quantity(HL, A0201, SRB, ""));
    }

    @Test
    public void unknownCodesForeignPositionsAndMissingStockShowTheirMessages() throws Exception {
        Activity transfer = transfer(login("admin", "admin"), R.string.action_transfer_between_positions);
        Activity row = row(transfer);
        scan(row, "XYZ-NEZNAMA");
        assertEquals("Skladová karta 'XYZ-NEZNAMA' nebyla nalezena.", alert());
        scan(row, "SP2000000011");                                           // B-01-01 lies in Brno
        assertEquals(row.getString(R.string.error_position_store_mismatch), alert());
        fill(row, "SP2000000001", "SC3000000001", "SP2000000002", "600");
        // 600 exceeds the 500 on A-01-01, so the row stays open with an alert that formats 500.0
        // into the resource string; 30 is accepted next.
        click(row, R.id.btnOK);
        assertEquals(row.getString(R.string.error_quantity_not_available, 500.0), alert());
        type(row, R.id.edQuantity, "30");
        ok(row, transfer);

        // Stock on A-01-01 drops to 10 after the row was accepted, so the server refuses 30 on
        // save and both positions stay as they were, at 10 and 200.
        server.getWarehouse().removeStock(HL, A0101, SRB, "", new BigDecimal(490));   // taken meanwhile
        click(transfer, R.id.btnSave);
        assertEquals("Nedostatek zásoby: SRB-M6 na HL / A-01-01, k dispozici 10, požadováno 30.", alert());
        assertQty(10, server.getWarehouse().quantity(HL, A0101, SRB, ""));
        assertQty(200, server.getWarehouse().quantity(HL, A0102, SRB, ""));
    }

    // ---- helpers ----

    /** Opens the module and waits until its draft is stored. */
    private static Activity transfer(MainMenuActivity menu, int buttonText) throws Exception {
        Activity transfer = module(menu, buttonText);
        // A non-zero tempID on the private header field marks the draft as stored. Reflection's
        // checked exceptions are rethrown as AssertionError, so a missing field fails the test.
        waitFor(() -> {
            try {
                Models.DocDetail header = (Models.DocDetail) field(transfer, "header");
                return header != null && header.tempID != 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return transfer;
    }

    private static Activity row(Activity transfer) throws Exception {
        // The fab starts the row editor, which open takes over and registers for later calls to
        // back.
        click(transfer, R.id.fab);
        return open(transfer);
    }

    /** Scans source, card and target (waiting for each to show) and types the quantity. */
    private static void fill(Activity row, String source, String card, String target, String quantity) throws Exception {
        scan(row, source);
        // Scan answers arrive asynchronously, so each label must fill before the next code is
        // scanned.
        waitFor(() -> !text(row, R.id.lblPositionFromValue).isEmpty());
        scan(row, card);
        waitFor(() -> !text(row, R.id.lblStoreCardCodeValue).isEmpty());
        scan(row, target);
        waitFor(() -> !text(row, R.id.lblPositionToValue).isEmpty());
        type(row, R.id.edQuantity, quantity);
    }

    private static void ok(Activity row, Activity transfer) throws Exception {
        // back hands the row editor's result to the transfer screen, which must have been opened
        // through module so its controller is registered.
        click(row, R.id.btnOK);
        back(row, transfer);
    }

    private static void save(Activity transfer) throws Exception {
        click(transfer, R.id.btnSave);
        // Waiting for the screen to finish; the refused-save test instead reads the alert after
        // clicking Save.
        waitFor(transfer::isFinishing);
    }
}
