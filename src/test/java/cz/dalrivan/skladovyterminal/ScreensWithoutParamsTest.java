/*
 * Starts each listed row, item or list screen with an empty Intent and an emptied
 * Globals.IntentParams, and expects it to be finishing right after setup.
 */
package cz.dalrivan.skladovyterminal;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import cz.dalrivan.skladovyterminal.base.Globals;

import org.junit.Test;

/**
 * A screen that takes its row, items or list from Globals.IntentParams closes at once when they
 * hold none, as after the app's process was restored, instead of crashing.
 */
public class ScreensWithoutParamsTest extends ServerTestBase {

    @Test
    public void screensOpenedWithoutTheirParamsClose() throws Exception {
        for (String name : new String[]{
                "screens.BillsOfDeliveryQueueDocRowActivity", "screens.TransfersQueueDocRowActivity",
                "screens.TransfersInQueueDocRowActivity", "screens.ReceiptCardsQueueDocRowActivity",
                "screens.InventorizationByDIPDocRowActivity", "screens.InventorizationFreeDocRowActivity",
                "screens.TransferBetweenPositionsRowActivity", "screens.TransferBetweenPositionsToAuxRowActivity",
                "screens.TransferBetweenPositionsFromAuxRowActivity", "screens.BillOfDeliveryWithoutDocRowActivity",
                "screens.ReceiptCardsWithoutDocRowActivity", "rollselections.StoreBatchInvSelectionActivity",
                "_swissdent.MaterialDistributionQueueDocRowActivity", "_swissdent.ProductReceptionQueueDocRowActivity",
                "_abra.RefMaterialDistributionQueueDocRowActivity", "_abra.OrdersRequestsWithoutDocRowActivity",
                "_abra.ReceivedOrdersWithoutDocRowActivity", "_rokaKominy.RokaKominyBillOfDeliveryWithoutDocRowActivity",
                "_dobrovsky.DobrovskyPackingShopRowActivity", "_dobrovsky.DobrovskyPositionInventoryRowActivity",
                "_dobrovsky.DobrovskyRefundFromStoreRowActivity", "_dobrovsky.DobrovskyTransferBetweenLocationsRowActivity",
                "_dobrovsky.DobrovskyTransferBetweenPositionsRowActivity", "_ivar.IvarReceiptCardsQueueDocRowActivity",
                "_ivar.IvarMacroProdQueueDocRowActivity", "_ivar.IvarPackingQueueDocRowActivity",
                "_ivar.IvarPackingQueueDocPalletActivity", "_ivar.IvarRemovalListsQueueDocRowActivity",
                "_ivar.IvarRemovalListsCartonInfoActivity", "_ivar.IvarCartonPickActivity",
                "_ivar.IvarCartonPalletInfoItemsActivity"}) {
            // Cleared before every screen, so one screen's leftover params cannot feed the next.
            Globals.IntentParams.clear();
            // Names are relative to the app's package; asSubclass throws if a class is not an
            // Activity.
            Class<? extends Activity> type = Class.forName("cz.dalrivan.skladovyterminal." + name).asSubclass(Activity.class);
            // The name serves as the assertion message, so a failure says which screen stayed
            // open.
            assertTrue(name, start(type, new Intent()).isFinishing());
        }
    }
}
