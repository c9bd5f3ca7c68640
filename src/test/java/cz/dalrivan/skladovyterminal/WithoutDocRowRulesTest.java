/*
 * Exercises the checks on rows and headers of documents made on the terminal, one test per
 * document type: transfer, delivery, receipt, package shipping and whole-position transfer. Each
 * test opens the document through the WithoutDocTest helpers and feeds it scans, typed quantities
 * and list choices. It then expects a snackbar or an alert text and usually checks that the screen
 * is still open. One test changes stock in the stub Warehouse between confirming a row and saving,
 * to show that a refused save leaves documents, stock and draft unchanged.
 */
package cz.dalrivan.skladovyterminal;

import static cz.dalrivan.skladovyterminal.WithoutDocTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import cz.dalrivan.skladovyterminal.stubserver.Warehouse;

import java.math.BigDecimal;

import org.junit.Test;

/** The checks that the rows and headers of the documents made on the terminal rest on, and their errors. */
public class WithoutDocRowRulesTest extends ServerTestBase {

    @Test
    public void transferRowNeedsAnotherStoreSameStorePositionsAndAvailableStock() throws Exception {
        Activity detail = open(server.getWarehouse(), "Převod bez dokladu", "STD_TransferWithoutDoc");
        click(detail, R.id.fab);
        Activity row = next(detail);
        // the new row starts with the default store on both sides
        click(row, R.id.btnOK);
        // Same store on both sides is refused before any position or card is checked.
        assertSnack("Zdrojový a cílový sklad jsou stejné", row);

        // Scanning a store code sets the target store, so later target positions are checked
        // against BRNO.
        scan(row, "ST1000000002");
        waitText(row, R.id.lblStoreToValue, "BRNO");
        scan(row, "SP2000000001");
        waitText(row, R.id.lblPositionFromValue, "A-01-01");
        // a position of the source store cannot be the target in Brno
        scan(row, "SP2000000002");
        waitAlert("Pozice nepatří do zvoleného skladu");
        scan(row, "SP2000000011");
        waitText(row, R.id.lblPositionToValue, "B-01-01");
        scan(row, "NEZNAMY-KOD");
        waitAlert("Skladová karta 'NEZNAMY-KOD' nebyla nalezena.");
        // The unknown card code left the card empty, so OK still reports it missing.
        click(row, R.id.btnOK);
        assertSnack("Není zadána skladová karta", row);

        scan(row, "SC3000000001");
        waitText(row, R.id.lblStoreCardCodeValue, "SRB-M6");
        // Zero is refused by the row itself; 100000 passes that check but exceeds the stock, and
        // the row stays open.
        type(row, R.id.edQuantity, "0");
        click(row, R.id.btnOK);
        assertSnack("Množství musí být větší než nula", row);
        type(row, R.id.edQuantity, "100000");
        click(row, R.id.btnOK);
        waitAlert("Množství není k dispozici. K dispozici je");
        assertFalse(row.isFinishing());
    }

    @Test
    public void batchAndSerialNumbersAreRequiredOnRows() throws Exception {
        Warehouse wh = server.getWarehouse();
        Activity detail = open(wh, "Výdej bez dokladu", "STD_BillOfDeliveryWithoutDoc");
        click(detail, R.id.fab);
        Activity row = next(detail);
        scan(row, "SP2000000001");
        waitText(row, R.id.lblPositionFromValue, "A-01-01");
        // LEP-PU needs a batch, so OK is refused until one is chosen.
        scan(row, "8591234000215");
        waitText(row, R.id.lblStoreCardCodeValue, "LEP-PU");
        type(row, R.id.edQuantity, "1");
        click(row, R.id.btnOK);
        assertSnack("Není zadána šarže", row);
        // the batch list offers the card's batches on the row's position
        select(row, R.id.pnBatch, "L2401");
        waitText(row, R.id.lblBatchValue, "L2401");
        // a 2D code of another card with no batch in it leaves no batch of LEP-PU on the row
        scan(row, "SC_EAN:SRB-M6;B:;U:ks;Q:1");
        waitText(row, R.id.lblStoreCardCodeValue, "SRB-M6");
        assertEquals("", text(row, R.id.lblBatchValue));

        Activity receipt = open(wh, "Příjem bez dokladu", "STD_ReceiptCardWithoutDoc");
        click(receipt, R.id.fab);
        Activity receiptRow = next(receipt);
        // VRT-18V needs serial numbers; with quantity 2 and none entered, OK is refused.
        scan(receiptRow, "SC3000000003");
        waitText(receiptRow, R.id.lblStoreCardCodeValue, "VRT-18V");
        type(receiptRow, R.id.edQuantity, "2");
        click(receiptRow, R.id.btnOK);
        assertSnack("Nejsou zadána všechna sériová čísla", receiptRow);
    }

    @Test
    public void headerNeedsRowsAndAKnownCode() throws Exception {
        Activity detail = open(server.getWarehouse(), "Výdej bez dokladu", "STD_BillOfDeliveryWithoutDoc");
        click(detail, R.id.btnSave);
        assertSnack("Doklad nemá žádné řádky", detail);
        // neither a firm nor a store card: the card look-up's answer is shown
        scan(detail, "XX-99");
        waitAlert("Skladová karta 'XX-99' nebyla nalezena.");
        assertFalse(detail.isFinishing());
    }

    @Test
    public void aSaveTheServerRefusesChangesNothingAndKeepsTheDraft() throws Exception {
        Warehouse wh = server.getWarehouse();
        Activity detail = open(wh, "Výdej bez dokladu", "STD_BillOfDeliveryWithoutDoc");
        click(detail, R.id.fab);
        Activity row = next(detail);
        scan(row, "SP2000000021");
        waitText(row, R.id.lblPositionFromValue, "C-01-01");
        scan(row, "SC3000000021");
        waitText(row, R.id.lblStoreCardCodeValue, "HMOZ-8");
        confirmRow(detail, row, "150");
        // meanwhile another terminal takes most of it away
        synchronized (wh) {
            wh.removeStock(HL, "2000000021", "3000000021", "", BigDecimal.valueOf(100));
        }
        // The count taken before saving lets the check below prove that no document was added.
        int documents = wh.documents.size();
        click(detail, R.id.btnSave);
        // 150 is requested but only 100 is left after the removal, so the server refuses the save.
        waitAlert("Nedostatek zásoby: HMOZ-8 na HL / C-01-01, k dispozici 100, požadováno 150.");
        assertFalse(detail.isFinishing());
        assertEquals(documents, wh.documents.size());
        assertSame(100, qty(wh, HL, "2000000021", "3000000021", ""));
        // The draft keeps its single row, so the document can be saved again later.
        assertEquals(1, draftRows(wh, "STD_BillOfDeliveryWithoutDoc"));
    }

    @Test
    public void packagesMustBeOpenAndOfThePickedProviderOnce() throws Exception {
        Activity detail = open(server.getWarehouse(), "Expedice balíků", "STD_PackageShipping");
        // A package scanned before a provider is chosen is refused.
        scan(detail, "40051234567");
        waitAlert("Není zadán dopravce");
        click(detail, R.id.btnSave);
        assertSnack("Doklad nemá žádné řádky", detail);

        select(detail, R.id.pnPostProvider, "PPL");
        waitText(detail, R.id.lblPostProviderValue, "PPL CZ s.r.o.");
        // A closed package, another provider's package and an unknown number each give their own
        // alert.
        scan(detail, "40051234569");
        waitAlert("Balík už je uzavřen");
        scan(detail, "DR0012345678CZ");
        waitAlert("Balík patří jinému dopravci");
        scan(detail, "40059999999");
        waitAlert("Balík s podacím číslem '40059999999' nebyl nalezen.");
        // scanned twice before the first answer is back, it is still listed once
        EditText field = (EditText) detail.findViewById(R.id.edBarcode);
        // setText followed by IME_ACTION_DONE submits the same number twice without waiting, as
        // two quick scans would.
        for (int i = 0; i < 2; i++) {
            field.setText("40051234567");
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        waitAlert("Balík už je v seznamu");
        waitFor(() -> listCount(detail) == 1);
        scan(detail, "40051234567");
        waitAlert("Balík už je v seznamu");
        // the provider is fixed once the list has packages
        click(detail, R.id.pnPostProvider);
        assertSnack("Dopravce nelze změnit, seznam už obsahuje balíky", detail);
        // The refused provider change leaves the single package in the list.
        assertEquals(1, listCount(detail));
    }

    @Test
    public void wholePositionNeedsAnAllowedSourceAndATargetInTheStore() throws Exception {
        Activity detail = open(server.getWarehouse(), "Přesun celé pozice", "STD_TransferWholePositionContents");
        // Plain position text without the SP prefix is not recognized as any code.
        scan(detail, "A-01-01");
        assertSnack("Čárový kód nebyl rozpoznán", detail);
        // a position the server does not allow: its message, and the source is cleared
        scan(detail, "SP2000000022");
        waitAlert("Na pozici C-01-02 probíhá inventura, celý její obsah nelze přesunout.");
        assertEquals("", text(detail, R.id.lblStorePositionFromValue));
        // an empty position has nothing to move
        scan(detail, "SP2000000023");
        waitAlert("Pozice C-02-01 je prázdná, není co přesouvat.");

        scan(detail, "SP2000000021");
        // A valid source fills the list with its contents, two rows here, but Save still needs a
        // target.
        waitFor(() -> listCount(detail) == 2);
        click(detail, R.id.btnSave);
        assertSnack("Není zadána cílová pozice", detail);
        // another store from its list clears the positions; a position must be in it
        select(detail, R.id.pnStore, "BRNO");
        waitText(detail, R.id.lblStoreValue, "BRNO");
        assertEquals("", text(detail, R.id.lblStorePositionFromValue));
        scan(detail, "SP2000000021");
        waitAlert("Pozice nepatří do zvoleného skladu");
        assertFalse(detail.isFinishing());
    }
}
