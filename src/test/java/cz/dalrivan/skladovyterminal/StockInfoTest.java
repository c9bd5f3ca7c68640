/*
 * Drives the stock-information module against the stub server. A scanned EAN shows a store card's
 * stock per store, a tap on a store opens its positions, a scanned position code lists the cards
 * on it, and unknown codes surface the server's message in an alert. The static helpers below are
 * reused by the other module tests. module and open start screens and remember each
 * ActivityController in a shared map, so close and back can later drive those screens' lifecycles.
 * choose, list, text, find and field read or operate the views.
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
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.base.MainMenuActivity;
import cz.dalrivan.skladovyterminal.models.Models;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** STD_InfoFromStores (AvailableInStockActivity) from the main menu. */
public class StockInfoTest extends ServerTestBase {

    @Test
    public void storeCardShowsItsStockPerStoreAndPositionItsPictureAndAPositionOfAnyStoreItsCards() throws Exception {
        Activity info = module(login("admin", "admin"), R.string.action_available_in_stock);
        scan(info, "8591234000420");                                 // EAN of KLADIVO-500
        // The list fills asynchronously, so the test waits for both per-store rows before reading
        // them.
        waitFor(() -> list(info).getCount() == 2);
        assertEquals("KLADIVO-500", text(info, R.id.lblStoreCardCode));
        Models.StoreCardInfoRow hl = (Models.StoreCardInfoRow) list(info).getItemAtPosition(0);
        assertEquals("HL", hl.StoreCode);
        // assertQty compares by value, so 42 matches whatever scale the server's decimal has.
        assertQty(42, hl.Available);
        assertQty(6, ((Models.StoreCardInfoRow) list(info).getItemAtPosition(1)).Available);

        ListView stores = list(info);
        // performItemClick needs a row view, so one is built from the adapter for position 0 (the
        // HL row); the click starts the positions screen, which open picks up.
        stores.performItemClick(stores.getAdapter().getView(0, null, stores), 0, 0);
        Activity detail = open(info);
        waitFor(() -> list(detail).getCount() == 2);
        Models.StoreCardInfoPositionsRow first = (Models.StoreCardInfoPositionsRow) list(detail).getItemAtPosition(0);
        assertEquals("A-01-01", first.StorePositionCode);
        assertQty(12, first.Available);

        assertPicture(info);

        // Scanning a position code switches the same screen to position mode, so the list items
        // become StorePositionInfoRow and are searched for the card instead of being read by
        // index.
        scan(info, "SP2000000003");                                  // A-02-01
        waitFor(() -> text(info, R.id.lblPositionCode).equals("A-02-01"));
        boolean found = false;
        for (int i = 0; i < list(info).getCount(); i++) {
            Models.StorePositionInfoRow card = (Models.StorePositionInfoRow) list(info).getItemAtPosition(i);
            if (card.StoreCardCode.equals("KLADIVO-500")) {
                assertQty(30, card.Available);
                found = true;
            }
        }
        assertTrue(found);

        click(info, R.id.pnStorePositionSelect);                     // every store's positions
        // choose opens the position selection list, picks B-01-02 and returns the result to the
        // screen, which then loads that position's cards.
        choose(info, "B-01-02");
        waitText(info, R.id.lblPositionCode, "B-01-02");
        assertEquals(2, list(info).getCount());
        assertEquals("MAT-M6", ((Models.StorePositionInfoRow) list(info).getItemAtPosition(0)).StoreCardCode);

        scan(info, "8591234000437");                                 // HMOZ-10's own EAN
        waitText(info, R.id.lblStoreCardCode, "HMOZ-10");
        scan(info, "9788020000804");                                 // KNIHA-801: no picture in the seed
        waitText(info, R.id.lblStoreCardCode, "KNIHA-801");
        // Even for a card without a picture, assertPicture expects the popup's ImageView to hold a
        // drawable.
        assertPicture(info);
    }

    /**
     * Opens the popup through pnPicture and checks that it is a plain dialog carrying an image. It
     * is dismissed at the end so that a later call's wait does not pass at once on this stale
     * dialog.
     */
    private static void assertPicture(Activity info) throws Exception {
        assertEquals(View.VISIBLE, info.findViewById(R.id.pnPicture).getVisibility());
        click(info, R.id.pnPicture);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);  // the picture popup, not an error
        ImageView picture = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageView.class);
        assertNotNull(picture.getDrawable());
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void unknownCodesShowTheServersMessage() throws Exception {
        Activity info = module(login("admin", "admin"), R.string.action_available_in_stock);
        scan(info, "NEZNAMY-KOD");
        assertEquals("Skladová karta 'NEZNAMY-KOD' nebyla nalezena.", alert());
        // The expected message quotes the scanned code without its SP prefix.
        scan(info, "SP9999999999");
        assertEquals("Pozice '9999999999' nebyla nalezena.", alert());
    }

    // ---- helpers, shared with InventoryTest and TransferBetweenPositionsTest ----

    static final String ADMIN = "8000000001", HL = "1000000001";
    /**
     * Controllers of screens started through open, keyed by the activity. close and back look
     * their screen up here, so passing an activity not opened by open gives a
     * NullPointerException. The map is static, so its entries persist from one test to the next.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /** Clicks the module's main-menu button (the first with that text: STD before DOBR) and opens the module. */
    static Activity module(MainMenuActivity menu, int buttonText) throws Exception {
        TableLayout table = (TableLayout) menu.findViewById(R.id.tableForButtons);
        Button button = null;
        for (int i = 0; i < table.getChildCount(); i++)
            if (table.getChildAt(i) instanceof TableRow)
                for (int j = 0; j < ((TableRow) table.getChildAt(i)).getChildCount(); j++) {
                    View v = ((TableRow) table.getChildAt(i)).getChildAt(j);
                    // The regex drops a leading menu number such as "3. " before comparing with
                    // the resource string. The null check keeps the first matching button, so a
                    // later button with the same text is ignored.
                    if (button == null && v instanceof Button && ((Button) v).getText().toString().replaceFirst("^\\d+\\. ", "").equals(menu.getString(buttonText)))
                        button = (Button) v;
                }
        assertNotNull(button);
        // performClick returns true only when a click listener was called.
        assertTrue(button.performClick());
        return open(menu);
    }

    /** Opens the activity that the given one started last, keeping its controller. */
    static Activity open(Activity from) throws Exception {
        // peekNextStartedActivity waits without consuming; getNextStartedActivity then removes the
        // intent, so the next open sees only later starts.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The started class is built with the caller's own intent, so its extras reach the new
        // screen, and setup runs create, start and resume.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        controllers.put(c.get(), c);
        return c.get();
    }

    /** The screen goes away without its own Back handling (the terminal was switched off). */
    static void close(Activity activity) {
        // Drives pause, stop and destroy directly, so the screen neither calls finish nor sets a
        // result.
        controllers.get(activity).pause().stop().destroy();
    }

    /** Waits until the child finishes; its result reaches the parent, which resumes. */
    static void back(Activity child, Activity parent) throws Exception {
        waitFor(child::isFinishing);
        // Robolectric does not hand results back by itself; receiveResult passes the child's
        // result code and intent to the parent, then pause and resume mirror the return and idling
        // runs what that posts.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        controllers.get(parent).pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the row with that code in the selection list the screen opened; returns the list's size. */
    static int choose(Activity screen, String code) throws Exception {
        Activity selection = open(screen);
        ListView list = list(selection);
        waitFor(() -> list.getCount() > 0);
        // Every row whose Code matches is clicked, and the items must be RollSelectionListViewRow.
        // The returned count is read after back, from the selection screen's list.
        for (int i = 0; i < list.getCount(); i++)
            if (((Models.RollSelectionListViewRow) list.getItemAtPosition(i)).Code.equals(code))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        back(selection, screen);
        return list.getCount();
    }

    static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void waitText(Activity activity, int id, String expected) throws Exception {
        waitFor(() -> text(activity, id).equals(expected));
    }

    /** Answers Yes to the question on the screen. */
    static void yes() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog && d.isShowing());
        assertTrue(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertQty(double expected, BigDecimal actual) {
        // compareTo ignores scale, so 30 equals 30.000 where BigDecimal.equals would not;
        // BigDecimal.valueOf turns 42 into 42.0 first.
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(actual));
    }

    /** A field of the screen, private ones too. */
    static Object field(Object object, String name) throws Exception {
        // Searches from the runtime class up through its superclasses, so a subclass field hides a
        // same-named one higher up; NoSuchFieldException is thrown if no class declares the name.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f.get(object);
                }
        throw new NoSuchFieldException(name);
    }

    /**
     * Pre-order depth-first search: returns the view itself if it matches, else the first match
     * among its children in order, and null if there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
