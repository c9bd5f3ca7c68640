/*
 * Robolectric tests of single DOBR rules. Most tests build a pick list or input document in code
 * and save an empty draft for it on the stub. They pass one row to a row screen through
 * Globals.IntentParams, then assert on that same row object, which the screen has changed. The
 * shop-rule test skips screens and sets the Globals store IDs itself.
 */
package cz.dalrivan.skladovyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import cz.dalrivan.skladovyterminal._dobrovsky.DobrovskyCommon;
import cz.dalrivan.skladovyterminal._dobrovsky.DobrovskyDispatchPickupRowActivity;
import cz.dalrivan.skladovyterminal._dobrovsky.DobrovskyInputQueueDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.models.Models;

import java.math.BigDecimal;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * DobrovskyCommon's shop rule and the row rules of the DOBR screens: the dispatch row's checks and
 * the shop's split of a short pick, and the numbering of KARDEX recommendations on input rows.
 */
public class DobrovskyRulesTest extends ServerTestBase {

    @Test
    public void aShopIsAnyUserStoreOtherThanTheMainStore() {
        // The store IDs are static fields set directly, with no login. The third case shows that
        // an empty UserStore_ID also differs from MainStore_ID.
        Globals.MainStore_ID = "1000000001";
        Globals.UserStore_ID = "1000000001";
        assertFalse(DobrovskyCommon.isDobrovskyShop());
        Globals.UserStore_ID = "1000000002";
        assertTrue(DobrovskyCommon.isDobrovskyShop());
        Globals.UserStore_ID = "";                                         // no store of one's own counts as a shop too
        assertTrue(DobrovskyCommon.isDobrovskyShop());
    }

    @Test
    public void dispatchRowRefusesMoreThanRequestedAndUnscannedPicksButTakesAZeroPick() throws Exception {
        login("dobrhl", "dobrhl");
        Models.DocDetail header = pickList("DOBR_DispatchPickup", row("SRB-M6", 3));
        Models.DocDetailRow r = header.rows.get(0);
        // Only the source position is given. row() received no shop positions, so the row's OK
        // flags are still false and a non-zero pick needs its scans.
        r.StorePositionFrom_ID = "2000000001";
        r.StorePositionFromCode = "A-01-01";
        Activity screen = open(DobrovskyDispatchPickupRowActivity.class, r);
        // Three refusals leave the screen open: 4 is above the requested 3, 2 comes without scans,
        // and Back is not allowed. Only the zero pick finishes the row with RESULT_OK, Processed
        // set and quantity 0.
        type(screen, R.id.edQuantity, "4");
        click(screen, R.id.btnOK);
        assertSnack(screen.getString(R.string.error_quantity_greater_than_requested), screen);
        type(screen, R.id.edQuantity, "2");
        click(screen, R.id.btnOK);                                         // nothing scanned yet
        assertSnack(screen.getString(R.string.error_not_all_values_ok), screen);
        screen.onBackPressed();
        assertSnack(screen.getString(R.string.warning_back_not_allowed), screen);
        type(screen, R.id.edQuantity, "0");                                // nothing picked needs no scan
        click(screen, R.id.btnOK);
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(r.Processed);
        assertEquals(0, r.UnitQuantity.signum());
    }

    @Test
    public void shopShortPickPutsTheRestBeforeRowsAtLaterLocations() throws Exception {
        login("dobr", "dobr");
        // A needs 3 and has shop locations 10 and 30, B needs 1 at 20, and C needs 1 at 40.
        Models.DocDetail header = pickList("DOBR_DispatchPickupEshop", row("A", 3, 10, 30), row("B", 1, 20), row("C", 1, 40));
        Models.DocDetailRow a = header.rows.get(0);
        Activity screen = open(DobrovskyDispatchPickupRowActivity.class, a);
        type(screen, R.id.edQuantity, "1");
        click(screen, R.id.btnOK);
        DobrovskyTest.answer(DialogInterface.BUTTON_POSITIVE);             // continue with the rest later
        waitFor(screen::isFinishing);
        StringBuilder order = new StringBuilder();
        // Each row is written as code, quantity and a + when processed. A keeps the 1 picked and
        // is done. Its remaining 3 − 1 = 2 becomes a new unprocessed row, placed by its next
        // location, 30.
        for (Models.DocDetailRow x : header.rows)
            order.append(x.StoreCardCode).append(x.UnitQuantity.intValue()).append(x.Processed ? "+ " : " ");
        // the rest moves on to its second location (30): after B (20), before C (40)
        assertEquals("A1+ B1 A2 C1 ", order.toString());
        // The split row at index 2 points to A's second location, index 1, which is 30.
        assertEquals(1, header.rows.get(2).activeLocationIndex);
        // The split is saved at once into dobr's draft of the module (user 8000000002), with the
        // remaining 2 in its JSON.
        assertTrue(server.getWarehouse().draftLoad("8000000002", "DOBR_DispatchPickupEshop").data.contains("\"UnitQuantity\":2"));
    }

    @Test
    public void inputRowsNumberTheirKardexAndKeepACardsOwn() throws Exception {
        login("dobrhl", "dobrhl");
        Models.DocDetail header = pickList("DOBR_InputWithoutDoc", row("KNIHA-801", 2));
        header.ID = "0000000000";
        header.rows.get(0).StoreCard_ID = "3000000801";
        header.rows.get(0).AuxText = "KA3";
        header.LastUsedKardexNumber = 5;                                  // all five used: numbering starts again
        assertEquals("KA3", recommend(header, "SC3000000801", "2"));       // the card's KARDEX so far
        // After the wrap, new cards take numbers in turn, KA1 and then KA2. The card already in
        // the document keeps KA3 and uses no number.
        assertEquals("KA1", recommend(header, "SC3000000802", "2"));
        assertEquals("KA2", recommend(header, "SC3000000010", "2"));
        // 60 pieces get HS instead of a number, so LastUsedKardexNumber stays at 2 after the two
        // numbered rows.
        assertEquals("HS", recommend(header, "SC3000000010", "60"));       // a pallet
        assertEquals(2, header.LastUsedKardexNumber);
    }

    @Test
    public void anInputRowKeepingItsCardGetsANumberedKardexToo() throws Exception {
        login("dobrhl", "dobrhl");
        Models.DocDetail header = pickList("DOBR_InputWithoutDoc", row("KNIHA-801", 2));
        header.ID = "0000000000";
        // A saved row whose card is already known, reopened for a new quantity, is numbered like a
        // new row. Here the header's LastUsedKardexNumber is not set, and the row gets KA1.
        Models.DocDetailRow r = header.rows.get(0);                        // a saved row, opened again
        r.StoreCard_ID = "3000000801";
        r.initHelpFields();
        Activity screen = open(DobrovskyInputQueueDocRowActivity.class, r);
        // The marker is set after the screen opens, so the wait below sees when the quantity's
        // recommendation overwrites it.
        r.AuxText = "?";
        DobrovskyTest.enter(screen, R.id.edQuantity, "4");
        waitFor(() -> !r.AuxText.equals("?"));
        assertEquals("KA1", DobrovskyTest.text(screen, R.id.lblRecommendedPositionValue));
    }

    // ---- helpers ----

    /** A new input row of the header: scans the card, enters the quantity, returns the recommendation. */
    private static String recommend(Models.DocDetail header, String card, String quantity) throws Exception {
        Models.DocDetailRow r = new Models.DocDetailRow(header);
        r.IsNew = true;
        Activity screen = open(DobrovskyInputQueueDocRowActivity.class, r);
        DobrovskyTest.scan(screen, card);
        // Waits until the card lookup fills new_StoreCard_ID before the quantity is entered, so
        // the recommendation is made for the scanned card.
        waitFor(() -> !r.new_StoreCard_ID.isEmpty());
        r.AuxText = "?";
        DobrovskyTest.enter(screen, R.id.edQuantity, quantity);
        waitFor(() -> !r.AuxText.equals("?"));
        assertEquals(r.AuxText, DobrovskyTest.text(screen, R.id.lblRecommendedPositionValue));
        return r.AuxText;
    }

    /** A pick list kept as the user's draft of the module, as the dispatch start leaves it. */
    private Models.DocDetail pickList(String module, Models.DocDetailRow... rows) {
        Models.DocDetail header = new Models.DocDetail();
        header.ID = "8800009999";
        header.DisplayName = "VP-TEST";
        for (Models.DocDetailRow r : rows) {
            r.StoreDocument_ID = "8800009999";
            header.rows.add(r);
        }
        // An empty JSON draft is saved for the logged-in user and module, and its ID becomes
        // tempID. connectRows runs only after all rows have been added.
        header.tempID = server.getWarehouse().draftSave(Globals.LoggedUser_ID, module, "{}").id;
        header.connectRows();
        return header;
    }

    /** A shop row (positions confirmed by the server) at the given shop locations. */
    private static Models.DocDetailRow row(String code, int quantity, int... shopPositions) {
        Models.DocDetailRow r = new Models.DocDetailRow();
        r.StoreCardCode = code;
        r.StoreDocumentType = "21";
        r.UnitQuantity = BigDecimal.valueOf(quantity);
        r.UnitCode = "ks";
        r.UnitRate = BigDecimal.ONE;
        r.StoreCardBarcode = "8590000000000";
        // Without shop positions, the card and position flags stay false and the row still needs
        // its scans. With them, all three flags are true, as if the server had confirmed them.
        r.StoreCardOK = shopPositions.length > 0;
        r.StorePositionFromOK = r.StorePositionToOK = shopPositions.length > 0;
        for (int p : shopPositions) {
            Models.DocDetailRowLocation l = new Models.DocDetailRowLocation();
            l.LocationCode = "L" + p;
            l.LocationPositionInShop = p;
            r.locations.add(l);
        }
        return r;
    }

    private static Activity open(Class<? extends Activity> type, Models.DocDetailRow r) {
        // The row travels in the static Globals.IntentParams map, not in the empty Intent.
        // Clearing the map first drops any row left by an earlier screen.
        Globals.IntentParams.clear();
        Globals.IntentParams.put("row", r);
        // setup() takes the activity through its start-up to visible, and the looper is idled so
        // that work posted during start-up has finished.
        Activity a = Robolectric.buildActivity(type, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }
}
