/*
 * Drives each IVAR warehouse module end to end under Robolectric against the stub server, then
 * checks what the stub Warehouse stored. A test logs in as ivar through module(), moves between
 * screens with open() and back(), and feeds barcodes with scan(). open() builds each started
 * activity from the intent its parent fired and keeps its controller in controllers. back() needs
 * that controller to deliver the child's result and to pause and resume the parent, so every
 * parent passed to back() must itself come from open(). Screens answer asynchronously, so every
 * step waits on a condition (waitFor, waitText, settle) instead of assuming order. Dialogs are
 * answered through the latest ShadowDialog, and context menus are driven through a proxy menu in
 * deleteRow.
 */
package cz.dalrivan.skladovyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.base.MainMenuActivity;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.stubserver.Warehouse;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The seven IVAR modules, each from its main-menu button as user ivar. The screen is tall enough
 * for every row: a document list scrolls smoothly to its first unprocessed row, and to a row off
 * the screen that scroll never ends under Robolectric.
 */
@Config(qualifiers = "h2000dp")
public class IvarTest extends ServerTestBase {
    /**
     * IDs reused across the stock checks: HL is always the first argument of Warehouse.quantity,
     * and POLICE and BOK fill its third argument; POLICE is also the store card that findCard
     * returns in the product test.
     */
    private static final String HL = "1000000001", POLICE = "3000000101", BOK = "3000000102";

    @Test
    public void removalListPacksGoodsIntoACartonOnAPalletAndMovesARowToAnotherPosition() throws Exception {
        Activity queue = module(R.string.action_ivar_removal_lists);
        answer(DialogInterface.BUTTON_POSITIVE);                 // take the first document
        Activity detail = open(queue);
        // Waits for the detail's two rows to load, so the EAN scans below have rows to match.
        waitFor(() -> count(detail, R.id.listView) == 2);
        // Scanning a row's EAN on the detail opens that row's screen, and row() returns it.
        Activity moved = row(detail, "8594000101017");
        // Asks for another source position; after the confirmation, the requested-position label
        // must change to A-01-02.
        click(moved, R.id.btnAnotherPosition);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitText(moved, R.id.lblPositionFromRequestedValue, "A-01-02");
        // The row is then cancelled and the cancel confirmed, so it stays unprocessed. The final
        // StorePositionFrom_ID assertion still expects the moved position on the server.
        click(moved, R.id.btnCancel);
        answer(DialogInterface.BUTTON_POSITIVE);
        back(moved, detail);

        Activity row = row(detail, "8594000102014");              // EAN confirms the row's card
        // Position, carton and pallet are scanned in this order, and each scan is waited for on
        // its label before the next one.
        scan(row, "SP2000000003");
        waitText(row, R.id.lblPositionFromValue, "A-02-01");
        scan(row, "KR0000000001");
        waitText(row, R.id.lblCartonsValue, "KR0000000001");
        scan(row, "PL0000000002");
        waitText(row, R.id.lblPalletValue, "PL0000000002");
        // OK closes the row screen, and back() then hands the row's result to the detail.
        click(row, R.id.btnOK);
        back(row, detail);

        scan(detail, "PL0000000002");                            // the pallet's weight
        // Scanning the pallet code on the detail opens a screen where the pallet's weight is
        // typed.
        Activity pallet = open(detail);
        type(pallet, R.id.edQuantity, "25");
        click(pallet, R.id.btnOK);
        back(pallet, detail);
        // Saving asks twice: first to confirm closing with the cancelled row unprocessed, then for
        // a text that the document stores as AuxText2.
        click(detail, R.id.btnSave);
        answer(DialogInterface.BUTTON_POSITIVE);                 // not all rows processed
        dialogEdit().setText("Křehké");
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(detail::isFinishing);

        // Server-side checks: BOK's stock, the carton's pallet, firm and item quantity, the
        // pallet's weight, the document's state and text, the moved row's source position, and the
        // removal list's emptied draft.
        Warehouse wh = server.getWarehouse();
        assertQty(16, wh.quantity(HL, "2000000003", BOK, ""));
        Models.IvarCartonPalletInfo carton = carton("KR0000000001");
        assertEquals("8960000002", carton.Pallet_ID);
        assertEquals("5000000001", carton.Firm_ID);
        assertQty(4, carton.items.get(0).UnitQuantity);
        assertQty(25, carton("PL0000000002").Weight);
        assertEquals("done", wh.findDocument("8900000001").State);
        assertEquals("Křehké", wh.findDocument("8900000001").doc.AuxText2);
        assertEquals("2000000002", wh.findDocRow("8910000011").StorePositionFrom_ID);
        assertEquals("", wh.draftLoad("8000000003", "IVAR_RemovalLists").data);
    }

    @Test
    public void removalListPassesAOneCharacterCodeOnFromTheDocumentAndItsRow() throws Exception {
        Activity queue = module(R.string.action_ivar_removal_lists);
        answer(DialogInterface.BUTTON_POSITIVE);
        Activity detail = open(queue);
        waitFor(() -> count(detail, R.id.listView) == 2);
        // A one-character code is looked up as given. On the detail it matches no item and a
        // snackbar says so; on the row screen it reaches the store-card look-up, whose alert
        // quotes it.
        scan(detail, "5");
        assertSnack(detail.getString(R.string.error_barcode_item_not_found), detail);
        Activity row = row(detail, "8594000102014");
        scan(row, "5");
        assertTrue(alert().contains("Skladová karta '5'"));
    }

    /**
     * Pairs of carton code and the weight typed for it; the same number is later expected as that
     * carton's Weight.
     */
    private static final String[][] CARTONS = {{"KR0000000012", "7"}, {"KR0000000013", "5"}};

    /** Opens the packing document and puts both its cartons, weighed, on pallet PL0000000002. */
    private Activity packCartons() throws Exception {
        // Unlike the removal list, the packing queue asks nothing: the test waits for its single
        // document and clicks it.
        Activity queue = module(R.string.action_ivar_packing);
        waitFor(() -> count(queue, R.id.listView) == 1);
        ListView docs = (ListView) queue.findViewById(R.id.listView);
        docs.performItemClick(docs.getAdapter().getView(0, null, docs), 0, 0);
        Activity detail = open(queue);
        waitFor(() -> count(detail, R.id.listView) == 2);
        // Each carton row gets its weight and then the pallet scan, and is confirmed before the
        // next carton is scanned on the detail.
        for (String[] c : CARTONS) {
            Activity row = row(detail, c[0]);
            type(row, R.id.edQuantity, c[1]);
            scan(row, "PL0000000002");
            waitText(row, R.id.lblPalletValue, "PL0000000002");
            click(row, R.id.btnOK);
            back(row, detail);
        }
        return detail;
    }

    @Test
    public void packingWeighsTheCartonsAndPutsThemOnAPallet() throws Exception {
        Activity detail = packCartons();
        scan(detail, "PL0000000002");
        Activity pallet = open(detail);
        type(pallet, R.id.edQuantity, "30");
        click(pallet, R.id.btnOK);
        back(pallet, detail);
        // Lets the detail's pending request end before saving.
        settle(detail);
        click(detail, R.id.btnSave);
        waitFor(detail::isFinishing);

        // Both cartons must now point at the same pallet and carry the weights typed in
        // packCartons.
        for (String[] c : CARTONS) {
            assertEquals("8960000002", carton(c[0]).Pallet_ID);
            assertQty(Integer.parseInt(c[1]), carton(c[0]).Weight);
        }
        assertQty(30, carton("PL0000000002").Weight);
        assertEquals("5000000001", carton("PL0000000002").Firm_ID);
        assertEquals("done", server.getWarehouse().findDocument("8900000002").State);
    }

    @Test
    public void packingKeepsACartonUnprocessedWhenThePalletCannotBeStored() throws Exception {
        Activity detail = packCartons();
        // deleteRow asserts that the screen builds a two-entry context menu for the row, then
        // picks its first entry.
        ListView rows = (ListView) detail.findViewById(R.id.listView);
        deleteRow(detail, rows, 0, 2);                            // the first carton is to be done again
        scan(detail, "PL0000000002");
        Activity pallet = open(detail);
        server.stop();                                           // the connection drops
        // Confirming the pallet weight while the server is stopped ends in an alert that names
        // ConnectException.
        click(pallet, R.id.btnOK);
        back(pallet, detail);
        assertTrue(alert().contains("ConnectException"));
        // Save is refused with the hard not-all-processed alert, because the reset carton was
        // never processed again.
        click(detail, R.id.btnSave);
        assertEquals(detail.getString(R.string.message_alert_close_not_all_processed_hard), alert());
    }

    @Test
    public void macrocardProductionTakesTheComponentsAndStoresTheSets() throws Exception {
        // Like the removal list, the macrocard queue opens its document only after a positive
        // answer.
        Activity queue = module(R.string.action_ivar_macrocard_production);
        answer(DialogInterface.BUTTON_POSITIVE);
        Activity detail = open(queue);
        waitFor(() -> count(detail, R.id.listView) == 2);
        // Each component row holds its EAN, the position scanned for it, and the label that
        // position must show.
        String[][] rows = {{"8594000101017", "SP2000000002", "A-01-02"}, {"8594000102014", "SP2000000003", "A-02-01"}};
        for (String[] r : rows) {
            Activity row = row(detail, r[0]);
            scan(row, r[1]);
            waitText(row, R.id.lblPositionFromValue, r[2]);
            click(row, R.id.btnOK);
            back(row, detail);
        }
        click(detail, R.id.btnSave);                              // no target position yet
        assertSnack(detail.getString(R.string.error_position_to_not_entered), detail);
        // The target position is picked on a list screen that this panel opens.
        click(detail, R.id.pnStorePositionTo);
        Activity positions = open(detail);
        waitFor(() -> count(positions, R.id.listView) > 0);
        ListView list = (ListView) positions.findViewById(R.id.listView);
        // Clicks every entry whose Code is EXP-01, passing its index as both position and id.
        for (int i = 0; i < list.getCount(); i++)
            if (((Models.RollSelectionListViewRow) list.getItemAtPosition(i)).Code.equals("EXP-01"))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        back(positions, detail);
        // The chosen position shows on the detail only after back() has delivered the list
        // screen's result.
        waitText(detail, R.id.lblStorePositionToValue, "EXP-01");
        click(detail, R.id.btnSave);
        waitFor(detail::isFinishing);

        // Stock after production: both component cards at the positions scanned for them, plus
        // card 3000000103.
        Warehouse wh = server.getWarehouse();
        assertQty(22, wh.quantity(HL, "2000000002", POLICE, ""));
        assertQty(16, wh.quantity(HL, "2000000003", BOK, ""));
        assertQty(2, wh.quantity(HL, "2000000004", "3000000103", ""));
        assertEquals("done", wh.findDocument("8900000003").State);
    }

    @Test
    public void cartonPalletInfoShowsTheCartonItsGoodsAndItsPallet() throws Exception {
        // An unknown carton gives an alert quoting its code; a known one fills in the code, item
        // count, firm and delivery address.
        Activity info = module(R.string.action_ivar_cartonpallet_info);
        scan(info, "KR0000009999");
        assertTrue(alert().contains("KR0000009999"));
        scan(info, "KR0000000011");
        waitText(info, R.id.lblCartonPalletCodeValue, "KR0000000011");
        assertEquals("2", text(info, R.id.lblItemCountValue));
        assertEquals("Stavebniny Novák s.r.o.", text(info, R.id.lblFirmValue));
        assertEquals("Stavebniny Novák s.r.o., Hlavní 12, 140 00 Praha 4", text(info, R.id.lblDeliveryAddressValue));
        // The item-count and pallet panels each open a further screen; the pallet screen shows the
        // same info layout for the pallet.
        click(info, R.id.pnItemCount);
        Activity items = open(info);
        assertEquals(2, count(items, R.id.lvItems));
        click(info, R.id.pnPallet);
        Activity pallet = open(info);
        waitText(pallet, R.id.lblCartonPalletCodeValue, "PL0000000001");
        assertEquals("1", text(pallet, R.id.lblItemCountValue));  // one carton on it
    }

    @Test
    public void productIdentificationSavesTheUnitsSizeAndEans() throws Exception {
        Activity product = module(R.string.action_ivar_product_identification);
        // Scanning an EAN loads the product's units, two for this card.
        scan(product, "8594000101017");
        waitFor(() -> count(product, R.id.listView) == 2);        // ks and bal
        ListView units = (ListView) product.findViewById(R.id.listView);
        units.performItemClick(units.getAdapter().getView(0, null, units), 0, 0);
        Activity unit = open(product);
        // Width is typed on the first unit before its EAN list is opened.
        type(unit, R.id.edWidth, "85");
        click(unit, R.id.pnEans);
        Activity eans = open(unit);
        scan(eans, "8594000101018");                             // wrong check digit
        assertTrue(alert().contains("Neplatný EAN"));
        scan(eans, "8594000101024");                             // the package's EAN
        assertTrue(alert().contains("jednotka bal"));
        // A new EAN joins the unit's list; the old one, at index 1, is then removed through a
        // one-entry context menu.
        scan(eans, "8594000109990");
        waitFor(() -> count(eans, R.id.lvEans) == 2);
        deleteRow(eans, (ListView) eans.findViewById(R.id.lvEans), 1, 1);   // the old EAN
        assertEquals(1, count(eans, R.id.lvEans));
        click(eans, R.id.btnOK);
        back(eans, unit);
        click(unit, R.id.btnOK);
        back(unit, product);

        // On the server, the new EAN finds the card, the removed one finds nothing, and the card
        // keeps two EANs because the package unit's EAN stays.
        Warehouse.Card card = server.getWarehouse().findCard(POLICE);
        assertEquals(POLICE, server.getWarehouse().findCard("8594000109990").StoreCard_ID);
        assertNull(server.getWarehouse().findCard("8594000101017"));
        assertEquals(2, card.EANs.size());                        // bal keeps its EAN
        scan(product, "8594000109990");                          // a later look-up
        // The product screen reloads into the same ListView, so the wait polls its first unit
        // until the new EAN appears.
        waitFor(() -> ((Models.IvarProductInformationUnit) units.getItemAtPosition(0)).eans.get(0).ID.equals("8594000109990"));
        assertQty(85, ((Models.IvarProductInformationUnit) units.getItemAtPosition(0)).Width);
        assertEquals(1, ((Models.IvarProductInformationUnit) units.getItemAtPosition(0)).eans.size());
    }

    @Test
    public void completationPutsTheCartonsOfOneCustomerOnAPalletAlsoFromItsSavedDraft() throws Exception {
        Activity doc = module(R.string.action_ivar_completation);
        // Lets the screen's first request finish before anything is scanned.
        settle(doc);
        String[][] cartons = {{"KR0000000021", "4"}, {"KR0000000022", "3"}};
        // Each carton is scanned, its weight is typed on the row screen, and the row is confirmed.
        for (String[] c : cartons) {
            scan(doc, c[0]);
            Activity row = open(doc);
            type(row, R.id.edQuantity, c[1]);
            click(row, R.id.btnOK);
            back(row, doc);
            // Once the first carton is taken, KR0000000011 must be rejected with an alert that it
            // belongs to another customer.
            if (c[0].endsWith("21")) {
                scan(doc, "KR0000000011");                        // another customer's carton
                assertTrue(alert().contains("patří jinému odběrateli"));
            }
        }
        Activity restored = module(R.string.action_ivar_completation);  // reopened on its saved draft
        settle(restored);
        // The draft must have restored both cartons, because the save below puts both on this
        // pallet.
        scan(restored, "PL0000000003");
        settle(restored);
        click(restored, R.id.btnSave);
        dialogEdit().setText("20");                               // the pallet's weight
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(restored::isFinishing);

        for (String[] c : cartons) {
            assertEquals("8960000003", carton(c[0]).Pallet_ID);
            assertQty(Integer.parseInt(c[1]), carton(c[0]).Weight);
        }
        assertQty(20, carton("PL0000000003").Weight);
        assertEquals("5000000002", carton("PL0000000003").Firm_ID);
        // The completation draft is emptied after saving.
        assertEquals("", server.getWarehouse().draftLoad("8000000003", "IVAR_Completation").data);
    }

    @Test
    public void completationPassesAOneCharacterCodeOn() throws Exception {
        // Here too, the one-character code goes on to the store-card look-up.
        Activity doc = module(R.string.action_ivar_completation);
        settle(doc);
        scan(doc, "5");
        assertTrue(alert().contains("Skladová karta '5'"));
    }

    @Test
    public void ivarReceiptCardPutsTheReceivedShelvesOnStock() throws Exception {
        // The receipt-card queue lists documents of every kind; typing IVAR in the search narrows
        // it to one.
        Activity queue = module(R.string.action_receiptcards);
        waitFor(() -> count(queue, R.id.listView) > 0);
        type(queue, R.id.edSearch, "IVAR");
        // Moves the main looper's clock ahead 1.1 s, so work posted with a delay by the search
        // gets run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> count(queue, R.id.listView) == 1);
        ListView docs = (ListView) queue.findViewById(R.id.listView);
        docs.performItemClick(docs.getAdapter().getView(0, null, docs), 0, 0);
        Activity detail = open(queue);
        waitFor(() -> count(detail, R.id.listView) == 1);
        Activity row = row(detail, "8594000101017");
        click(row, R.id.btnOK);
        back(row, detail);
        // Saving the single confirmed row must raise POLICE's quantity to 42 and mark the document
        // done.
        click(detail, R.id.btnSave);
        waitFor(detail::isFinishing);
        assertQty(42, server.getWarehouse().quantity(HL, "2000000002", POLICE, ""));
        assertEquals("done", server.getWarehouse().findDocument("8900000004").State);
    }

    // ---- helpers ----

    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /** Logs in as ivar and clicks the module's main-menu button. */
    private Activity module(int buttonText) throws Exception {
        // Logs in afresh on every call, so a second call, as in the completation test, starts from
        // a new main menu.
        MainMenuActivity menu = login("ivar", "ivar");
        TableLayout table = (TableLayout) menu.findViewById(R.id.tableForButtons);
        // Menu buttons carry a number, a dot and a space before the module name, so the match is
        // on that suffix. Every matching button is clicked, and the click must reach a listener.
        for (int i = 0; i < table.getChildCount(); i++)
            for (int j = 0; table.getChildAt(i) instanceof TableRow && j < ((TableRow) table.getChildAt(i)).getChildCount(); j++) {
                View v = ((TableRow) table.getChildAt(i)).getChildAt(j);
                if (v instanceof Button && ((Button) v).getText().toString().endsWith(". " + menu.getString(buttonText)))
                    assertTrue(v.performClick());
            }
        return open(menu);
    }

    /** Opens the activity the given one started (waiting for it), keeping its controller. */
    private Activity open(Activity from) throws Exception {
        // peek waits without consuming; getNextStartedActivity then removes the intent, so each
        // later open() sees the next activity started.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Builds the started class with that same intent and runs setup(), which takes it through
        // create, start and resume until it is visible.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        controllers.put(c.get(), c);
        return c.get();
    }

    /** The finished child's result reaches the parent, which resumes. */
    private void back(Activity child, Activity parent) throws Exception {
        // Waits for the child to finish, then gives the parent the child's result code and data as
        // the reply to the child's intent.
        waitFor(child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Pausing and resuming the parent runs its onPause and onResume code. The parent must come
        // from open(), otherwise the controller look-up yields null.
        controllers.get(parent).pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen's request has been answered. */
    private static void settle(Activity activity) throws Exception {
        // Requires a view with id progress on the screen; the wait ends once that view is gone or
        // invisible.
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
    }

    /**
     * Hides the static ServerTestBase.scan, so every scan made in this class first waits for the
     * screen's pending request.
     */
    protected static void scan(Activity activity, String code) throws Exception {
        settle(activity);
        ServerTestBase.scan(activity, code);
    }

    private Activity row(Activity detail, String code) throws Exception {
        scan(detail, code);
        return open(detail);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitText(Activity activity, int id, String expected) throws Exception {
        waitFor(() -> text(activity, id).equals(expected));
    }

    private static int count(Activity activity, int id) {
        return ((ListView) activity.findViewById(id)).getCount();
    }

    private static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is an AlertDialog that is still showing.
        assertTrue(d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    private static void answer(int which) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Presses the given button, then drains the main looper so the button's handler and
        // whatever it posts finish.
        assertTrue(dialog().getButton(which).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text field that a dialog asks with. */
    private static EditText dialogEdit() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Searches the dialog's view tree breadth first. The list grows while it is read, so the
        // index loop also reaches children added along the way, and the first EditText found is
        // returned.
        List<View> views = new ArrayList<>();
        views.add(dialog().getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof EditText)
                return (EditText) views.get(i);
            if (views.get(i) instanceof ViewGroup)
                for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++)
                    views.add(((ViewGroup) views.get(i)).getChildAt(j));
        }
        throw new AssertionError("no text field in the dialog");
    }

    /** Long-press menu of a list row: the screen builds it (of the given size), then its first item (delete) is chosen. */
    private static void deleteRow(Activity activity, ListView list, int position, int size) {
        // The menu info carries the row's view and uses the position as the row id too.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(position, null, list), position, position);
        List<RoboMenuItem> items = new ArrayList<>();
        // The proxy menu records only the four-argument add calls (group, item id, order, title)
        // as RoboMenuItems with that item id; every other call returns null.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[]{ContextMenu.class}, (proxy, method, args) -> {
            if (!method.getName().equals("add") || args.length != 4)
                return null;
            // Each item reports the row's menu info, which onContextItemSelected reads to find the
            // row.
            RoboMenuItem item = new RoboMenuItem((Integer) args[1]) {
                @Override
                public ContextMenu.ContextMenuInfo getMenuInfo() {
                    return info;
                }
            };
            items.add(item);
            return item;
        });
        // The screen fills the menu for the list, the entry count must equal size, and the first
        // entry is then selected.
        activity.onCreateContextMenu(menu, list, info);
        assertEquals(size, items.size());
        activity.onContextItemSelected(items.get(0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertQty(int expected, BigDecimal actual) {
        assertNotNull(actual);
        // compareTo ignores scale, so 25 matches a stored 25.00, which BigDecimal.equals would
        // reject; a null quantity fails first.
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(actual));
    }

    private Models.IvarCartonPalletInfo carton(String code) {
        // Searches the stub warehouse's cartons and pallets by code in order; an unknown code
        // fails with that code as the message.
        for (Models.IvarCartonPalletInfo c : server.getWarehouse().ivarCartons)
            if (c.CartonPalletCode.equals(code))
                return c;
        throw new AssertionError(code);
    }
}
