/*
 * End-to-end tests of the DOBR modules against the stub server. Each test logs in as dobr or
 * dobrhl, opens a module from the main menu and follows it to its save. Every screen is opened
 * through open(), which turns the last started intent into a live activity and keeps its
 * ActivityController in controllers, so that later steps can resume, close or recreate it. A
 * child's result reaches its parent only through result(). The checks read the stub's warehouse:
 * stock, document states, drafts per user and module, KA calls and card locations. The static
 * helpers also serve DobrovskyRulesTest.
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
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.MainMenuActivity;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.stubserver.DobrovskyRoutes;
import cz.dalrivan.skladovyterminal.stubserver.StubServer;
import cz.dalrivan.skladovyterminal.stubserver.Warehouse;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The twelve DOBR modules from the main menu, as the shop user dobr (store BRNO) or the main-store
 * user dobrhl (store HL), each to its save, checked on the stub's state.
 */
public class DobrovskyTest extends ServerTestBase {
    /**
     * MAIN is the HL store of dobrhl, SHOP is dobr's BRNO store and COMMISSION is the store that
     * refunds come from. BOOK and BOOK2 are two book cards.
     */
    static final String MAIN = "1000000001", SHOP = "1000000002", COMMISSION = "1000000008";
    static final String BOOK = "3000000801", BOOK2 = "3000000802";

    @Test
    public void transferBetweenPositionsCallsTheEmptiestKardexAndMovesTheBooks() throws Exception {
        Activity act = module("dobrhl", R.string.action_transfer_between_positions);
        // 8000000008 is the user ID under which all of dobrhl's drafts are kept.
        waitFor(() -> wh().draftLoad("8000000008", "DOBR_TransferBetweenPositions").id != 0);
        click(act, R.id.btnCallKARDEX);
        AlertDialog kardex = dialog();
        // Choosing item 0 makes the stub record one call whose Position_ID, 2000000802, is KA1-01,
        // the position with fewer books.
        kardex.getListView().performItemClick(null, 0, 0);                 // KARDEX 1: KA0-01 holds 30, KA1-01 20
        waitFor(() -> wh().dobrovsky.kardexCalls.size() == 1);
        assertEquals("2000000802", wh().dobrovsky.kardexCalls.get(0).Position_ID);
        click(act, R.id.fab);
        Activity row = open(act);
        scan(row, "SC" + BOOK);
        // Scanning the card lists where it lies. Scanning KA1-01 as the source then proposes all
        // 20 books there, which is lowered to 5 below.
        waitText(row, R.id.lblPositionsValue, "KA1-01, HS-01");
        scan(row, "SP2000000802");                                         // the source: its 20 books are proposed
        waitText(row, R.id.edQuantity, "20");
        scan(row, "SP2000000804");                                         // KA4-01 starts with the recommended KA
        waitText(row, R.id.lblPositionToValue, "KA4-01");
        type(row, R.id.edQuantity, "5");
        click(row, R.id.btnOK);
        result(row, act);
        // After a confirmed row, the screen opens another row by itself. It is closed without a
        // result, so only one row is saved.
        close(open(act));                                                  // the next row opens by itself
        click(act, R.id.btnSave);
        waitFor(act::isFinishing);
        // The source keeps 20 − 5 = 15 and KA4-01 gets 5. After the save, the recorded call lists
        // KA1-01 as released.
        qty(15, MAIN, "2000000802", BOOK);
        qty(5, MAIN, "2000000804", BOOK);
        assertEquals("[2000000802]", wh().dobrovsky.kardexCalls.get(0).Released.toString());
        assertEquals("", wh().draftLoad("8000000008", "DOBR_TransferBetweenPositions").data);
    }

    @Test
    public void inputQueueReceivesOnTheRecommendedShopPosition() throws Exception {
        Activity queue = module("dobr", R.string.action_inputqueue);
        type(queue, R.id.edSearch, "821");
        // Advances the main-looper clock by 1.1 s so that any delayed work the search field posted
        // has run and the list narrows to document 821.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> ((ListView) queue.findViewById(R.id.listView)).getCount() == 1);
        ListView list = (ListView) queue.findViewById(R.id.listView);
        // The item's view is built from the adapter and passed in, so a click listener that reads
        // the view gets a real one.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity detail = open(queue);
        Activity row = open(detail);                                       // a new row opens by itself
        scan(row, "9788020000804");
        waitText(row, R.id.lblStoreCardNameValue, "Válka s mloky");
        enter(row, R.id.edQuantity, "6");
        waitText(row, R.id.lblRecommendedPositionValue, "KN");
        click(row, R.id.btnOK);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The alert formats both quantities as doubles, 5.0 ordered and 6.0 entered, and Yes
        // accepts the higher one.
        assertEquals(row.getString(R.string.message_alert_add_row_greater_quantity, 5.0, 6.0), message());  // 5 ordered
        answer(DialogInterface.BUTTON_POSITIVE);
        result(row, detail);
        // The empty row that the detail opens after the result is left through Cancel and Yes.
        cancel(open(detail));
        click(detail, R.id.btnSave);
        waitFor(detail::isFinishing);
        qty(16, SHOP, "2000000811", BOOK);                                 // KN-01 had 10
        // The queue document is done, and dobr's draft of the module (user 8000000002) is cleared.
        assertEquals("done", wh().findDocument("8800000821").State);
        assertEquals("", wh().draftLoad("8000000002", "DOBR_InputQueue").data);
    }

    @Test
    public void dispatchPickupOfTwoDocumentsStartsAtTheChosenSectionCallsKardexAndMovesEachToItsPickup() throws Exception {
        Activity act = module("dobrhl", R.string.action_dobr_dispatchpickup);
        assertEquals(View.VISIBLE, act.findViewById(R.id.rbTransfers).getVisibility());
        check(act, R.id.rbQuarter);                                        // no documents in that ration
        click(act, R.id.btnStart);
        // The no-documents alert is matched only by its opening words.
        assertTrue(alert().startsWith("Pro zvolenou dávku nejsou"));
        check(act, R.id.rbFull);
        // The starting section is picked by the radio button's exact visible text, found at any
        // depth inside rgBeginningOfPath.
        radio(act.findViewById(R.id.rgBeginningOfPath), "Úsek 8").performClick();
        click(act, R.id.btnStart);
        Activity row = open(act);                                          // section 8 first: the pallet
        assertEquals("HS-01", text(row, R.id.lblPositionFromValue));
        scan(row, "SC" + BOOK);
        scan(row, "SP2000000807");
        // A position of the wrong type is refused with a snackbar and the row stays open; EXP-01
        // is then accepted as the target.
        scan(row, "SP2000000002");                                         // A-01-02 is not a pickup position
        assertSnack(row.getString(R.string.error_wrong_position_type), row);
        scan(row, "SP2000000004");
        waitText(row, R.id.lblPositionToValue, "EXP-01");
        click(row, R.id.btnOK);
        result(row, act);
        Activity other = open(act);                                        // the second document's pallet row
        scan(other, "SC" + BOOK);
        scan(other, "SP2000000807");
        scan(other, "SP2000000004");                                       // the first document's pickup position
        // Each document has its own pickup position. EXP-01 already belongs to the first document,
        // so this row refuses it and takes EXP-02.
        assertSnack(other.getString(R.string.error_scan_empty_position), other);
        scan(other, "SP2000000006");
        waitText(other, R.id.lblPositionToValue, "EXP-02");
        click(other, R.id.btnOK);
        result(other, act);
        Activity row2 = open(act);                                         // then KARDEX 1, called for its rows
        assertEquals("KA1-01", text(row2, R.id.lblPositionFromValue));
        DobrovskyRoutes.KardexCall call = wh().dobrovsky.kardexCalls.get(0);
        // The recorded call reads kind, group and positions: a batch call for group 1 over KA1-01.
        assertEquals("batch 1 [KA1-01]", call.Kind + " " + call.Group + " " + call.Positions);
        scan(row2, "SC" + BOOK);
        scan(row2, "SP2000000802");
        scan(row2, "SP2000000004");                                        // the target of the document's first row
        // The row screen changes the same object that sits in Globals.IntentParams, so its flag
        // shows that EXP-01 was accepted as this row's target.
        assertTrue(((Models.DocDetailRow) Globals.IntentParams.get("row")).StorePositionToOK);
        click(row2, R.id.btnOK);
        result(row2, act);
        // No further row opens: after the last result the module finishes by itself.
        waitFor(act::isFinishing);
        qty(192, MAIN, "2000000807", BOOK);
        qty(18, MAIN, "2000000802", BOOK);
        qty(7, MAIN, "2000000004", BOOK);
        qty(3, MAIN, "2000000006", BOOK);
        assertEquals("done", wh().findDocument("8800000801").State);
        assertEquals("done", wh().findDocument("8800000806").State);
        // The KA call is closed once picking ends, alongside the two done documents and the
        // cleared draft.
        assertTrue(!call.isOpen());
        assertEquals("", wh().draftLoad("8000000008", "DOBR_DispatchPickup").data);
    }

    @Test
    public void dispatchVariantsStartWithTheirOwnOptionsAndKeepTheirOwnDrafts() throws Exception {
        Activity hs8 = module("dobrhl", R.string.action_dobr_dispatchpickup_hs8);
        // The HS8 variant hides both choices, because its start always uses fixed options.
        assertEquals(View.GONE, hs8.findViewById(R.id.rgRation).getVisibility());
        assertEquals(View.GONE, hs8.findViewById(R.id.rgBeginningOfPath).getVisibility());
        click(hs8, R.id.btnStart);                                         // ration 3, path 8: the pallet transfer
        // Its first row shows pnFirm, and the draft kept under DOBR_DispatchPickupHS8 holds
        // document 8800000802.
        assertEquals(View.VISIBLE, open(hs8).findViewById(R.id.pnFirm).getVisibility());
        Models.DocDetail hs8Draft = draft("8000000008", "DOBR_DispatchPickupHS8");
        assertEquals("8800000802", hs8Draft.rows.get(0).StoreDocument_ID);

        Activity ip = module("dobrhl", R.string.action_dobr_dispatchpickup_ip);
        check(ip, R.id.rbHalf);
        click(ip, R.id.btnStart);
        // Opening the IP row is enough for its own draft to hold document 8800000803, while the
        // HS8 draft stays as it was.
        open(ip);
        assertEquals("8800000803", draft("8000000008", "DOBR_DispatchPickupIP").rows.get(0).StoreDocument_ID);
        Activity hs8Again = module("dobrhl", R.string.action_dobr_dispatchpickup_hs8);   // resumes its own draft
        // Reopening HS8 resumes its draft instead of starting over, so the row shows the same
        // removal-list name.
        assertEquals(hs8Draft.DisplayName, text(open(hs8Again), R.id.lblRemovalListValue));

        Activity eshop = module("dobr", R.string.action_dobr_dispatchpickup_eshop);   // the shop: no path, no transfers
        assertEquals(View.GONE, eshop.findViewById(R.id.rgBeginningOfPath).getVisibility());
        assertEquals(View.GONE, eshop.findViewById(R.id.rbTransfers).getVisibility());
        click(eshop, R.id.btnStart);
        Activity row = open(eshop);
        // The row is read back from Globals.IntentParams so that its StoreCardOK can be polled
        // after the EAN scan.
        Models.DocDetailRow picked = (Models.DocDetailRow) Globals.IntentParams.get("row");
        assertEquals(View.GONE, row.findViewById(R.id.pnPositionFrom).getVisibility());
        // A shop row has no source-position panel; it names the active location L-A01 instead.
        assertEquals("L-A01", text(row, R.id.lblActiveLocationValue));
        scan(row, "9788020000804");
        waitFor(() -> picked.StoreCardOK);
        click(row, R.id.btnOK);
        result(row, eshop);
        waitFor(eshop::isFinishing);
        // Confirming the card alone picks the book, and KN-01 goes from 10 to 9. The HS8 draft
        // outlives the eshop save, because drafts are kept per module.
        qty(9, SHOP, "2000000811", BOOK);
        qty(1, SHOP, "2000000814", BOOK);
        assertEquals("done", wh().findDocument("8800000804").State);
        assertEquals("", wh().draftLoad("8000000002", "DOBR_DispatchPickupEshop").data);
        assertEquals(hs8Draft.DisplayName, draft("8000000008", "DOBR_DispatchPickupHS8").DisplayName);
    }

    @Test
    public void dispatchPickupRecreatedWhileItsRowIsOpenGoesOnFromItsDraft() throws Exception {
        Activity eshop = module("dobr", R.string.action_dobr_dispatchpickup_eshop);
        click(eshop, R.id.btnStart);
        Activity row = open(eshop);
        Models.DocDetailRow picked = (Models.DocDetailRow) Globals.IntentParams.get("row");
        scan(row, "9788020000804");
        waitFor(() -> picked.StoreCardOK);
        click(row, R.id.btnOK);
        waitFor(row::isFinishing);
        // The parent is torn down with its state saved, then rebuilt from the same intent and
        // state, but only as far as postCreate.
        Bundle state = new Bundle();                                       // turned while the row was open
        controllers.get(eshop).pause().stop().saveInstanceState(state).destroy();
        ActivityController<? extends Activity> again = Robolectric.buildActivity(eshop.getClass(), eshop.getIntent()).create(state).start().postCreate(state);
        // The rebuilt screen must still pick up its draft after this early result, resume and
        // finish with the document done.
        shadowOf(again.get()).receiveResult(row.getIntent(), shadowOf(row).getResultCode(), null);   // its draft not read yet
        again.resume().visible();
        waitFor(again.get()::isFinishing);                                 // the reloaded draft has no row left
        assertEquals("done", wh().findDocument("8800000804").State);
    }

    @Test
    public void inputWithoutDocPutsACommissionPurchaseOnTheNumberedKardex() throws Exception {
        // The saved draft starts with LastUsedKardexNumber at 2, so the next number this document
        // gives is 3.
        wh().draftSave("8000000008", "DOBR_InputWithoutDoc", "{\"LastUsedKardexNumber\": 2}");   // KARDEX 1 and 2 used
        Activity act = module("dobrhl", R.string.action_input_without_doc);
        // Scanning waits until the progress indicator is gone.
        waitFor(() -> act.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        scan(act, "F003");                                                 // the supplier
        waitText(act, R.id.lblFirmValue, "Knihy Praha s.r.o.");
        check(act, R.id.rbPurchaseTypeCommission);
        click(act, R.id.fab);
        Activity row = open(act);
        scan(row, "SC" + BOOK2);
        waitText(row, R.id.lblStoreCardNameValue, "Bílá nemoc");
        enter(row, R.id.edQuantity, "4");
        waitText(row, R.id.lblRecommendedPositionValue, "KA3");            // the document's next KARDEX
        click(row, R.id.btnOK);
        result(row, act);
        cancel(open(act));
        click(act, R.id.btnSave);
        waitFor(act::isFinishing);
        // The KA3 recommendation sends BOOK2 to 2000000804, KA4-01. The receipt is a type-20
        // document for firm 5000000003 with AuxInt 1, compared as one string.
        qty(4, MAIN, "2000000804", BOOK2);                                 // KA4-01, KARDEX 3
        Warehouse.Document receipt = last("20");
        assertEquals("1 5000000003", receipt.AuxInt + " " + receipt.doc.Firm_ID);
    }

    @Test
    public void refundFromStoreReturnsCommissionBooksToTheShop() throws Exception {
        Activity act = module("dobr", R.string.action_dobr_refund_from_store);
        waitFor(() -> wh().draftLoad("8000000002", "DOBR_RefundFromStore").id != 0);
        click(act, R.id.fab);
        // Adding a row is refused until a source store has been chosen.
        assertSnack(act.getString(R.string.message_alert_store_not_entered), act);
        click(act, R.id.pnStoreFrom);
        Activity stores = open(act);                                       // preset search "komisni sklad"
        ListView list = (ListView) stores.findViewById(R.id.listView);
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The chosen store reaches the detail through result(), and its code KOM fills the label.
        result(stores, act);
        waitText(act, R.id.lblStoreFromValue, "KOM");
        type(act, R.id.lblBillOfDeliveryValue, "DL-77");
        click(act, R.id.fab);
        Activity row = open(act);
        scan(row, "9788020000804");
        waitText(row, R.id.lblStoreCardNameValue, "Válka s mloky");
        type(row, R.id.edQuantity, "3");
        click(row, R.id.btnOK);
        result(row, act);
        cancel(open(act));
        click(act, R.id.btnSave);
        waitFor(act::isFinishing);
        // The commission store is checked with an empty position, and the three books end up on
        // the shop's aux position. The bill-of-delivery number typed earlier is saved as the
        // document's Description.
        qty(9, COMMISSION, "", BOOK);
        qty(3, SHOP, "2000000013", BOOK);                                  // the shop's aux position
        assertEquals("DL-77", last("DOBR_Refund").doc.Description);
    }

    @Test
    public void positionInventoryWarnsOfAShortfallAndSetsTheCountedStock() throws Exception {
        Activity act = module("dobr", R.string.action_dobr_position_inventory);
        waitFor(() -> wh().draftLoad("8000000002", "DOBR_PositionInventory").id != 0);
        scan(act, "SP2000000811");
        waitText(act, R.id.lblPositionFromValue, "KN-01");
        click(act, R.id.fab);
        Activity row = open(act);
        scan(row, "9788020000804");
        waitText(row, R.id.lblStoreCardNameValue, "Válka s mloky");
        type(row, R.id.edQuantity, "8");
        click(row, R.id.btnOK);                                            // 10 on the position: count again
        // The first 8 brings a warning that names the 10 held on the position; entering 8 again is
        // accepted.
        assertTrue(alert().contains("10"));
        type(row, R.id.edQuantity, "8");
        click(row, R.id.btnOK);
        result(row, act);
        cancel(open(act));
        scan(act, "SP2000000814");                                         // PK-01: the row is counted on KN-01
        // Once a row has been counted, changing the position is refused and the header keeps
        // KN-01.
        assertSnack(act.getString(R.string.message_alert_cannot_change_store), act);
        assertEquals("KN-01", text(act, R.id.lblPositionFromValue));
        click(act, R.id.btnSave);
        waitFor(act::isFinishing);
        qty(8, SHOP, "2000000811", BOOK);
        // The newest DOBR_Inventory record must carry the same code as its DocType.
        assertEquals("DOBR_Inventory", last("DOBR_Inventory").DocType);
    }

    @Test
    public void transferBetweenLocationsAddsALocationOnce() throws Exception {
        Activity act = module("dobr", R.string.action_dobr_transfer_between_locations);
        waitFor(() -> wh().draftLoad("8000000002", "DOBR_TransferBetweenLocations").id != 0);
        scan(act, "9788020000804");
        // Scanning the book lists its two existing locations in the detail.
        waitFor(() -> ((ListView) act.findViewById(R.id.listView)).getCount() == 2);   // L-A01, L-B01
        click(act, R.id.fab);
        Activity row = open(act);
        scan(row, "L-A02");
        waitText(row, R.id.lblLocationValue, "L-A02");
        click(row, R.id.btnOK);
        result(row, act);
        click(act, R.id.fab);
        Activity again = open(act);
        scan(again, "L-A01");
        waitText(again, R.id.lblLocationValue, "L-A01");
        click(again, R.id.btnOK);
        // A row for a location that the card already has is refused on confirm, so only L-A02 is
        // added.
        assertSnack(again.getString(R.string.error_multiple_rows_with_same_location), again);
        cancel(again);
        type(act, R.id.lblDescriptionValue, "Přeskládáno");
        click(act, R.id.btnSave);
        waitFor(act::isFinishing);
        List<String> ids = new ArrayList<>();
        for (DobrovskyRoutes.CardLocation l : wh().dobrovsky.cardLocations)
            if (l.Store_ID.equals(SHOP) && l.StoreCard_ID.equals(BOOK))
                ids.add(l.Location_ID);
        // After the save, the stub holds three location records for BOOK in the shop, in this
        // order. The typed description is kept as the note under SHOP/BOOK.
        assertEquals("[7000000001, 7000000003, 7000000002]", ids.toString());
        assertEquals("Přeskládáno", wh().dobrovsky.locationNotes.get(SHOP + "/" + BOOK));
    }

    @Test
    public void storeCardInfoShowsTheShopStockLocationsAndPicture() throws Exception {
        Activity act = module("dobr", R.string.action_dobr_storecard_info);
        scan(act, "NEEXISTUJE");
        assertEquals("Skladová karta 'NEEXISTUJE' nebyla nalezena.", alert());
        scan(act, "9788020000804");
        waitText(act, R.id.lblStoreCardNameValue, "Válka s mloky");
        assertEquals("50", text(act, R.id.lblInStockValue));               // KN-01 10 + PK-01 40
        assertEquals("L-A01, L-B01", text(act, R.id.lblLocationsValue));
        assertEquals("Karel Čapek", text(act, R.id.lblAuthorValue));
        // The picture is fetched by the private AsyncTask in downloadImageTask, read by
        // reflection, so the test waits for FINISHED before opening the popup.
        Field task = act.getClass().getDeclaredField("downloadImageTask");
        task.setAccessible(true);
        waitFor(() -> {
            try {
                return ((AsyncTask<?, ?, ?>) task.get(act)).getStatus() == AsyncTask.Status.FINISHED;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        click(act, R.id.pnCover);                                          // the picture opens in the popup
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        BitmapDrawable picture = null;
        // Searches the popup's whole window for an ImageView that holds a bitmap; if none does,
        // picture stays null and the next line fails.
        for (ImageView v : all((ViewGroup) popup.getWindow().getDecorView(), ImageView.class))
            if (v.getDrawable() instanceof BitmapDrawable)
                picture = (BitmapDrawable) v.getDrawable();
        assertTrue(picture.getBitmap().getWidth() > 0);
    }

    @Test
    public void packingShopPacksTheEshopOrderOnce() throws Exception {
        Activity act = module("dobr", R.string.action_dobr_packingshop);
        scan(act, "E-1002");
        // An order that was already packed only brings an alert; E-1001 then opens its detail.
        assertEquals("Objednávka E-1002 již byla zabalena.", alert());
        scan(act, "E-1001");
        Activity detail = open(act);
        waitFor(() -> ((ListView) detail.findViewById(R.id.listView)).getCount() == 1);
        scan(detail, "9788020000811");
        Activity row = open(detail);
        assertEquals("9788020000811", text(row, R.id.lblStoreCardCodeValue));
        click(row, R.id.btnOK);
        waitFor(row::isFinishing);
        // No result is passed here: the detail is only paused and resumed before saving.
        resume(detail);
        click(detail, R.id.btnSave);
        waitFor(detail::isFinishing);
        qty(1, SHOP, "2000000814", BOOK2);
        assertEquals("done", wh().findDocument("8800000811").State);
        // Packing leaves one BOOK2 on 2000000814 and marks order document 8800000811 done.
        assertEquals("", wh().draftLoad("8000000002", "DOBR_PackingShop").data);
    }

    // ---- helpers ----

    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    Warehouse wh() {
        return server.getWarehouse();
    }

    void qty(int expected, String store, String position, String card) {
        BigDecimal q = wh().quantity(store, position, card, "");
        // compareTo ignores scale; on failure the message shows the store, the position and the
        // actual quantity. The batch is always empty here.
        assertEquals(store + "/" + position + ": " + q, 0, BigDecimal.valueOf(expected).compareTo(q));
    }

    Warehouse.Document last(String docType) {
        // When no document of the type exists, get(-1) throws IndexOutOfBoundsException rather
        // than giving an assertion message.
        List<Warehouse.Document> docs = wh().documentsOf(docType);
        return docs.get(docs.size() - 1);
    }

    /** The user's draft of the module, as the app saved it. */
    Models.DocDetail draft(String userId, String module) {
        String data = wh().draftLoad(userId, module).data;
        // Empty data fails the test before parsing; otherwise the JSON is read with the stub's own
        // Gson instance.
        assertTrue("no draft of " + module, !data.isEmpty());
        return StubServer.GSON.fromJson(data, Models.DocDetail.class);
    }

    /** Logs in and opens the module through its main-menu button. */
    Activity module(String user, int buttonText) throws Exception {
        MainMenuActivity menu = login(user, user);
        TableLayout table = (TableLayout) menu.findViewById(R.id.tableForButtons);
        Button button = null;
        // Every cell of tableForButtons is cast to Button. Labels are compared after one leading
        // numbering prefix of a single digit is removed, so "3. X" matches X. If several buttons
        // match, the last one wins.
        for (int i = 0; i < table.getChildCount(); i++)
            for (int j = 0; j < ((TableRow) table.getChildAt(i)).getChildCount(); j++) {
                Button b = (Button) ((TableRow) table.getChildAt(i)).getChildAt(j);
                if (b.getText().toString().replaceFirst("^\\d\\. ", "").equals(menu.getString(buttonText)))
                    button = b;
            }
        assertNotNull(button);
        assertTrue(button.performClick());
        return open(menu);
    }

    /** Opens the activity that the given one started last, keeping its controller. */
    Activity open(Activity from) throws Exception {
        // Polls with peek so the intent stays queued, then consumes it. The class named in the
        // intent is loaded, and setup() brings it through start-up.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        controllers.put(c.get(), c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    void close(Activity activity) {
        // The controller must come from open(); no finishing is checked before the destroy.
        controllers.get(activity).pause().stop().destroy();
    }

    void resume(Activity activity) {
        // Pausing and then resuming makes the screen run its onResume logic again, as when it
        // comes back to the front.
        controllers.get(activity).pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The finished child's result reaches the parent, which resumes. */
    void result(Activity child, Activity parent) throws Exception {
        waitFor(child::isFinishing);
        // The child's own intent is passed as the request. The result code and data reach the
        // parent's onActivityResult before it resumes, the order Android uses.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        resume(parent);
    }

    /** Leaves a row screen through Cancel and Yes. */
    void cancel(Activity row) {
        click(row, R.id.btnCancel);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Yes finishes the row at once, with no waiting, and close() then destroys it.
        assertTrue(row.isFinishing());
        close(row);
    }

    /** Types the text and presses Enter in the field. */
    static void enter(Activity activity, int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        field.setText(text);
        // onEditorAction with IME_ACTION_DONE runs the field's editor-action listener, the same
        // path that pressing Enter takes.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * performClick on a RadioButton checks it and fires its listeners.
     */
    static void check(Activity activity, int id) {
        ((RadioButton) activity.findViewById(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void waitText(Activity activity, int id, String text) throws InterruptedException {
        waitFor(() -> text(activity, id).equals(text));
    }

    static RadioButton radio(View group, String text) {
        // Matches the exact visible text at any depth in the group; if nothing matches, the test
        // fails.
        for (RadioButton b : all((ViewGroup) group, RadioButton.class))
            if (b.getText().toString().equals(text))
                return b;
        throw new AssertionError("no radio button " + text);
    }

    /**
     * Lists the group's descendants of the given type in pre-order, each child before its own
     * children, without the group itself.
     */
    static <T extends View> List<T> all(ViewGroup group, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (type.isInstance(v))
                list.add(type.cast(v));
            if (v instanceof ViewGroup)
                list.addAll(all((ViewGroup) v, type));
        }
        return list;
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is a support AlertDialog that is still showing.
        assertTrue(d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void answer(int which) {
        // The chosen button must have a listener, or performClick returns false and the test
        // fails. The idle lets the answer's effects run.
        assertTrue(dialog().getButton(which).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

}
