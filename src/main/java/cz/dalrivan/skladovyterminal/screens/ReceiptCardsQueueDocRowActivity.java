/*
 * Adapts the shared queue-row screen to receipt cards: no store batch is required, and only one
 * store and position pair is shown, labelled as the destination.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;

public class ReceiptCardsQueueDocRowActivity extends BaseQueueDocRowActivity {
    @Override
    protected Globals.DocumentType getDocumentType() { return Globals.DocumentType.dtReceiptCard; }

    @Override
    protected boolean requireStoreBatchEntering() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no row there is nothing to relabel, so setup stops here.
        if (row == null) return;

        // The "from" fields are reused for the destination, and the separate "to" panels are
        // hidden, so only one store and one position are entered.
        TextView lblStoreFrom = (TextView) findViewById(R.id.lblStoreFrom);
        lblStoreFrom.setText(R.string.store_to_colon);

        TextView lblPositionFrom = (TextView) findViewById(R.id.lblPositionFrom);
        lblPositionFrom.setText(R.string.position_to_colon);

        pnStoreTo.setVisibility(View.GONE);
        pnPositionTo.setVisibility(View.GONE);
    }

    @Override
    protected void validateWhenOKClicked() {
        super.validateWhenOKClicked();
    }
}
