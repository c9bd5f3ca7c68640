/*
 * Read-only card view for one document row. It takes the row from Globals.IntentParams under the
 * key "row", shows its StoreCardName and uses AuxText2 as the product type. The row's image is
 * loaded asynchronously, and the close button finishes the screen.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseScreenActivity;
import cz.dalrivan.skladovyterminal.base.DownloadImageTask;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.models.Models;

public class DobrovskyStoreCardDetail extends BaseScreenActivity {
    private Models.DocDetailRow row;

    private TextView lblStoreCardNameValue;
    private TextView lblStoreCardProductTypeValue;
    private ImageView imgStoreCard;

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.dobrovsky_content_storecard_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The row is handed over through the shared IntentParams map, not through the intent
        // extras.
        row = (Models.DocDetailRow) Globals.IntentParams.get("row");
        // Without a row there is nothing to show, so the screen closes and returns before any view
        // is looked up.
        if(row==null) {
            finish();
            return;
        }

        lblStoreCardNameValue = (TextView) findViewById(R.id.lblStoreCardNameValue);
        lblStoreCardProductTypeValue = (TextView) findViewById(R.id.lblStoreCardProductTypeValue);
        imgStoreCard = (ImageView) findViewById(R.id.imgStoreCard);

        lblStoreCardNameValue.setText(row.StoreCardName);
        lblStoreCardProductTypeValue.setText(row.AuxText2);

        // The image is loaded in the background into imgStoreCard from StoreCardImageURL, with
        // true as the task's third argument, so the text is visible before it arrives.
        new DownloadImageTask(imgStoreCard, this, true).execute(row.StoreCardImageURL);

        Button btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
