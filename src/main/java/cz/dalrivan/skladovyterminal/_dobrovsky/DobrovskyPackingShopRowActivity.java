package cz.dalrivan.skladovyterminal._dobrovsky;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;

public class DobrovskyPackingShopRowActivity extends BaseQueueDocRowActivity {

    @Override protected Globals.DocumentType getDocumentType() { return Globals.DocumentType.dtBillOfDelivery; }
    @Override protected boolean requireStoreCardConfirmation() { return true; }
    @Override protected boolean isZeroQuantityAllowed() { return true; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a row there is nothing to set up; the screen finishes.
        if (row == null)
            return;

        // For this row type the source store and position panels are hidden.
        findViewById(R.id.pnStoreFrom).setVisibility(View.GONE);
        findViewById(R.id.pnPositionFrom).setVisibility(View.GONE);

        LinearLayout pnStoreCardCode = (LinearLayout)findViewById(R.id.pnStoreCardCode);
        // The chevron marks the store card panel as tappable, because tapping it opens the card
        // detail.
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_chevron_right_grey_24dp);
        pnStoreCardCode.addView(icon);

        pnStoreCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DobrovskyPackingShopRowActivity.this, DobrovskyStoreCardDetail.class);
                // IntentParams is shared across screens. It is cleared first so that entries left
                // by earlier screens do not reach the detail screen, which gets only "row".
                Globals.IntentParams.clear();
                Globals.IntentParams.put("row", row);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void updateVisuals() {
        super.updateVisuals();

        // This runs after super so the barcode replaces the value the base class put in this
        // label.
        lblStoreCardCodeValue.setText(row.StoreCardBarcode);
    }
}
