/*
 * Receipt cards queue whose documents open in the EAN-aware detail screen, reported under its own
 * module code.
 */
package cz.dalrivan.skladovyterminal._abra;

import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.screens.ReceiptCardsQueueActivity;

public class ReceiptCardsQueueEANActivity extends ReceiptCardsQueueActivity {

    /**
     * Method get document detail activity type
     */
    @Override
    protected Class<?> getDetailActivityType() {
        // Documents picked from this queue open the EAN variant of the detail screen.
        return ReceiptCardsQueueEANDocDetailActivity.class;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_ABRA_ReceiptCardEANQueue;
    }

}
