/*
 * Builds the main menu as a two-column grid of buttons, one per module whose ID appears in the
 * semicolon-separated Globals.VisibleModules string received at login. registerModules walks that
 * string in order and offers each ID to tryRegisterModule for every known module activity class;
 * each class is instantiated with newInstance only to read its module ID, and a match calls
 * registerModule, which creates and styles the button. Button order therefore follows the order of
 * IDs in VisibleModules, and the first ten buttons are numbered 0 to 9 so digit keys can press
 * them. Tapping a button stores the module code in Globals and starts that activity; the logout
 * button and Back both call the server's logout and then close the menu.
 */
package cz.dalrivan.skladovyterminal.base;

import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal._abra.OrdersRequestsWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal._abra.ReceiptCardsQueueEANActivity;
import cz.dalrivan.skladovyterminal._abra.ReceivedOrdersWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal._abra.RefMaterialDistributionQueueActivity;
import cz.dalrivan.skladovyterminal._aspera.AsperaBillOfDeliveryWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal._dobrovsky.DobrovskyDispatchPickupActivity;
import cz.dalrivan.skladovyterminal._dobrovsky.DobrovskyDispatchPickupEshopActivity;
import cz.dalrivan.skladovyterminal._dobrovsky.DobrovskyDispatchPickupHS8Activity;
import cz.dalrivan.skladovyterminal._dobrovsky.DobrovskyDispatchPickupIPActivity;
import cz.dalrivan.skladovyterminal._dobrovsky.DobrovskyInputQueueActivity;
import cz.dalrivan.skladovyterminal._dobrovsky.DobrovskyInputWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal._dobrovsky.DobrovskyPackingShopStartActivity;
import cz.dalrivan.skladovyterminal._dobrovsky.DobrovskyPositionInventoryDetailActivity;
import cz.dalrivan.skladovyterminal._dobrovsky.DobrovskyRefundFromStoreDetailActivity;
import cz.dalrivan.skladovyterminal._dobrovsky.DobrovskyStoreCardInfoActivity;
import cz.dalrivan.skladovyterminal._dobrovsky.DobrovskyTransferBetweenLocationsDetailActivity;
import cz.dalrivan.skladovyterminal._dobrovsky.DobrovskyTransferBetweenPositionsActivity;
import cz.dalrivan.skladovyterminal._ivar.IvarCartonPalletInfoActivity;
import cz.dalrivan.skladovyterminal._ivar.IvarCompletationDocDetailActivity;
import cz.dalrivan.skladovyterminal._ivar.IvarMacroProdQueueActivity;
import cz.dalrivan.skladovyterminal._ivar.IvarPackingQueueActivity;
import cz.dalrivan.skladovyterminal._ivar.IvarProdIdentificationActivity;
import cz.dalrivan.skladovyterminal._ivar.IvarReceiptCardsQueueActivity;
import cz.dalrivan.skladovyterminal._ivar.IvarRemovalListsQueueActivity;
import cz.dalrivan.skladovyterminal._rokaKominy.RokaKominyBillOfDeliveryWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal._swissdent.MaterialDistributionQueueActivity;
import cz.dalrivan.skladovyterminal._swissdent.ProductReceptionQueueActivity;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.screens.AvailableInStockActivity;
import cz.dalrivan.skladovyterminal.screens.BillOfDeliveryWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal.screens.BillsOfDeliveryQueueActivity;
import cz.dalrivan.skladovyterminal.screens.InventorizationByDIPActivity;
import cz.dalrivan.skladovyterminal.screens.InventorizationFreeActivity;
import cz.dalrivan.skladovyterminal.screens.PackageShippingDetailActivity;
import cz.dalrivan.skladovyterminal.screens.ReceiptCardsQueueActivity;
import cz.dalrivan.skladovyterminal.screens.ReceiptCardsWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal.screens.TransferBetweenPositionsActivity;
import cz.dalrivan.skladovyterminal.screens.TransferBetweenPositionsFromAuxActivity;
import cz.dalrivan.skladovyterminal.screens.TransferBetweenPositionsToAuxActivity;
import cz.dalrivan.skladovyterminal.screens.TransferWholePositionContentsDetailActivity;
import cz.dalrivan.skladovyterminal.screens.TransferWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal.screens.TransfersInQueueActivity;
import cz.dalrivan.skladovyterminal.screens.TransfersQueueActivity;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainMenuActivity extends BaseScreenActivity {
    private TableLayout table;
    /**
     * The row currently receiving buttons; a new row replaces it before every second button.
     */
    private TableRow tableRow;
    /**
     * Number of buttons added so far; it is the index of the next button in buttons, its displayed
     * number, and decides when a new row starts.
     */
    private int buttonCount;
    /**
     * Buttons in display order, so index n is the button labelled n and pressed by digit key n.
     */
    private ArrayList<Button> buttons = new ArrayList<>();


    private void registerModules() {
        // Counting restarts at zero; onCreate calls this once, before any button exists.
        buttonCount = 0;
        table = (TableLayout) findViewById(R.id.tableForButtons);

        String moduleIDs = Globals.VisibleModules;
        String moduleID;
        int pos;

        // Takes one ID per pass: for "A;B" the first pass takes "A" and leaves "B", the second
        // finds no semicolon, takes "B" and leaves "", which ends the loop. A trailing semicolon
        // also leaves an empty string and ends it, and an empty VisibleModules creates no buttons.
        while (!moduleIDs.isEmpty()) {
            pos = moduleIDs.indexOf(";");
            if (pos == -1) {
                moduleID = moduleIDs;
                moduleIDs = "";
            }
            else {
                moduleID = moduleIDs.substring(0, pos);
                // pos is an index inside the string, so pos + 1 is at most its length and
                // substring returns the rest, possibly empty.
                if (moduleIDs.length() >= pos + 1) {
                    moduleIDs = moduleIDs.substring(pos + 1);
                }
                else {
                    moduleIDs = "";
                }
            }

            // Each ID is compared with every class listed here; an ID that appears twice in
            // VisibleModules gets two buttons, and an empty segment between two semicolons is
            // compared as well.
            tryRegisterModule(moduleID, BillsOfDeliveryQueueActivity.class);
            tryRegisterModule(moduleID, TransfersQueueActivity.class);
            tryRegisterModule(moduleID, ReceiptCardsQueueActivity.class);
            tryRegisterModule(moduleID, TransferWithoutDocDetailActivity.class);
            tryRegisterModule(moduleID, AvailableInStockActivity.class);
            tryRegisterModule(moduleID, TransferBetweenPositionsActivity.class);
            tryRegisterModule(moduleID, TransferBetweenPositionsToAuxActivity.class);
            tryRegisterModule(moduleID, TransferBetweenPositionsFromAuxActivity.class);
            tryRegisterModule(moduleID, InventorizationByDIPActivity.class);
            tryRegisterModule(moduleID, InventorizationFreeActivity.class);
            tryRegisterModule(moduleID, PackageShippingDetailActivity.class);
            tryRegisterModule(moduleID, TransferWholePositionContentsDetailActivity.class);
            tryRegisterModule(moduleID, ReceiptCardsWithoutDocDetailActivity.class);
            tryRegisterModule(moduleID, BillOfDeliveryWithoutDocDetailActivity.class);
            tryRegisterModule(moduleID, TransfersInQueueActivity.class);

            // The order of these calls does not change button order, since each call only matches
            // the one ID of the current pass.
            tryRegisterModule(moduleID, DobrovskyTransferBetweenPositionsActivity.class);
            tryRegisterModule(moduleID, DobrovskyInputQueueActivity.class);
            tryRegisterModule(moduleID, DobrovskyDispatchPickupActivity.class);
            tryRegisterModule(moduleID, DobrovskyDispatchPickupHS8Activity.class);
            tryRegisterModule(moduleID, DobrovskyDispatchPickupIPActivity.class);
            tryRegisterModule(moduleID, DobrovskyDispatchPickupEshopActivity.class);
            tryRegisterModule(moduleID, DobrovskyInputWithoutDocDetailActivity.class);
            tryRegisterModule(moduleID, DobrovskyRefundFromStoreDetailActivity.class);
            tryRegisterModule(moduleID, DobrovskyPositionInventoryDetailActivity.class);
            tryRegisterModule(moduleID, DobrovskyTransferBetweenLocationsDetailActivity.class);
            tryRegisterModule(moduleID, DobrovskyStoreCardInfoActivity.class);
            tryRegisterModule(moduleID, DobrovskyPackingShopStartActivity.class);

            tryRegisterModule(moduleID, AsperaBillOfDeliveryWithoutDocDetailActivity.class);
            tryRegisterModule(moduleID, RokaKominyBillOfDeliveryWithoutDocDetailActivity.class);
            tryRegisterModule(moduleID, IvarReceiptCardsQueueActivity.class);
            tryRegisterModule(moduleID, IvarMacroProdQueueActivity.class);
            tryRegisterModule(moduleID, IvarCartonPalletInfoActivity.class);
            tryRegisterModule(moduleID, IvarPackingQueueActivity.class);
            tryRegisterModule(moduleID, IvarRemovalListsQueueActivity.class);
            tryRegisterModule(moduleID, IvarProdIdentificationActivity.class);
            tryRegisterModule(moduleID, IvarCompletationDocDetailActivity.class);
            tryRegisterModule(moduleID, MaterialDistributionQueueActivity.class);
            tryRegisterModule(moduleID, ProductReceptionQueueActivity.class);

            tryRegisterModule(moduleID, ReceiptCardsQueueEANActivity.class);
            tryRegisterModule(moduleID, RefMaterialDistributionQueueActivity.class);
            tryRegisterModule(moduleID, ReceivedOrdersWithoutDocDetailActivity.class);
            tryRegisterModule(moduleID, OrdersRequestsWithoutDocDetailActivity.class);
        }
    }

    /**
     * Creates a throwaway instance only to call getModuleID; it is never started or shown.
     * Instantiation errors are reported in an alert.
     */
    private void tryRegisterModule(String moduleID, Class newActivity) {
        BaseModuleActivity activity = null;
        try {
            activity = (BaseModuleActivity) newActivity.newInstance();
        } catch (InstantiationException e) {
            showAlert(e.toString(), getString(R.string.error), true);
        } catch (IllegalAccessException e) {
            showAlert(e.toString(), getString(R.string.error), true);
        }

        // The whole segment must equal the module ID exactly.
        if (activity.getModuleID().equals(moduleID)) {
            registerModule(newActivity);
        }
    }

    /**
     * showLogin decides whether the login screen is started before this activity finishes: the
     * logout button passes true, while Back passes false so the menu closes without reopening
     * login.
     */
    protected void logout(final boolean showLogin) {
        // The progress indicator shown here is hidden in onResponse; the failure path is left to
        // onRESTFailure.
        showProgress(true);

        RESTConnection.getService(RESTConnection.TimeoutLength.tlShort).logout().enqueue(new Callback<Models.PlainResponse>() {
            @Override
            public void onResponse(Call<Models.PlainResponse> call, Response<Models.PlainResponse> response) {
                showProgress(false);
                try {
                    // A non-success HTTP status leaves the user logged in and shows the server's
                    // error body; reading that body can throw, which falls through to the catch
                    // below.
                    if (!response.isSuccessful()) {
                        showAlert(response.errorBody().string(), getString(R.string.error), false);
                    }
                    else {
                        // The logged-in identity is cleared only after the server confirms the
                        // logout.
                        Globals.LoggedUser_ID = "";
                        Globals.LoggedUserName = "";

                        if (showLogin) {
                            Intent intent = new Intent(MainMenuActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }

                        finish();
                    }
                }
                catch(Throwable t) {
                    // Any error while handling the response goes to the same handler as a
                    // transport failure.
                    onRESTFailure(call, t, false);
                }
            }

            @Override
            public void onFailure(Call<Models.PlainResponse> call, Throwable t) {
                onRESTFailure(call, t, false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of closing at once; the dialog cannot be dismissed,
        // and No only closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainMenuActivity.this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.title_alert_exit);
        builder.setMessage(R.string.message_alert_exit);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                logout(false);
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Buttons are built once here from the VisibleModules value set at login; they are not
        // rebuilt on resume.
        registerModules();

        Button btnLogout = (Button) findViewById(R.id.button_logout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out also asks for confirmation, and only Yes calls the server.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainMenuActivity.this);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.title_alert_logout);
                builder.setMessage(R.string.message_alert_logout);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        logout(true);
                    }
                });
                builder.setNegativeButton(R.string.no, null);
                builder.show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Digit keys 0-9 trigger the button with the same number.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // KEYCODE_0 to KEYCODE_9 are consecutive, so pos is the digit: key 3 gives pos 3 and
            // presses buttons[3] only when at least four buttons exist. The event is still passed
            // to the superclass afterwards.
            int pos = keyCode - KeyEvent.KEYCODE_0;
            if (pos + 1 <= buttons.size()) {
                buttons.get(pos).callOnClick();
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back on the menu, no module is active; tapping a button sets the code again.
        Globals.CurrentModuleCode = "";
    }

    Button registerModule(final Class newActivity) {
        BaseModuleActivity activity = null;
        try {
            // As in tryRegisterModule, the instance exists only to supply the module ID and the
            // button text.
            activity = (BaseModuleActivity) newActivity.newInstance();
        } catch (InstantiationException e) {
            showAlert(e.toString(), getString(R.string.error), true);
        } catch (IllegalAccessException e) {
            showAlert(e.toString(), getString(R.string.error), true);
        }

        final String moduleCode = activity.getModuleID();

        // Returns null without adding a button when the code is non-empty and does not occur
        // anywhere in VisibleModules; an empty code always passes.
        if (!Globals.VisibleModules.contains(moduleCode) && !moduleCode.isEmpty()) {
            return null;
        }

        // Even counts start a new row: buttons 0 and 1 share the first row, 2 and 3 the second, so
        // the grid has two columns and an odd last button sits alone.
        if (buttonCount % 2 == 0) {
            tableRow = new TableRow(this);

            TableLayout.LayoutParams tableRowParams =
                    new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            tableRow.setLayoutParams(tableRowParams);
            table.addView(tableRow);
        }

        Button button = new Button(this);
        // Width 0 with weight 1 makes the buttons in a row share its width equally.
        TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        button.setLayoutParams(params);
        TextViewCompat.setTextAppearance(button, android.R.style.TextAppearance_Small);
        String moduleName = activity.getMainMenuButtonText(this);
        // Only buttons 0 to 9 get a number prefix, matching the digit keys handled in onKeyDown;
        // the fourth button reads "3. " followed by its name, while the eleventh shows just the
        // name.
        button.setText(buttonCount < 10 ? Integer.toString(buttonCount) + ". " + moduleName : moduleName);
        button.setPadding(
                getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_medium_small),
                getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_medium),
                getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_medium_small),
                getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_medium)
        );
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        button.setTextColor(Color.WHITE);
        ViewCompat.setBackgroundTintList(button, ContextCompat.getColorStateList(this, R.color.colorPrimary));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainMenuActivity.this, newActivity);

                // IntentParams is shared static state; it is cleared so values from the previously
                // opened module do not reach the new one, and then given this button's module
                // code.
                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_MODULE_CODE, moduleCode);
                Globals.CurrentModuleCode = moduleCode;

                // The connection is reset before every module launch, after CurrentModuleCode has
                // been set.
                RESTConnection.resetConnection();

                startActivity(intent);
            }
        });

        // Inserted at index buttonCount, which equals the list size, so it appends and keeps each
        // index equal to the displayed number.
        buttons.add(buttonCount, button);
        tableRow.addView(button);

        buttonCount++;

        return button;
    }

    @Override
    protected int getContentAreaLayoutId() { return R.layout.standard_content_main_menu; }


}
