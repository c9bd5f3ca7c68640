/*
 * Detail screen of a partial inventory protocol. Picking starts and stops through the
 * partial-protocol endpoints. The header's store decides whether items can be added: only a
 * logistic store allows it and shows the add button. onCreate looks up the extra header labels
 * after the base has set the layout, then calls updateVisuals, which writes the header into them.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import retrofit2.Call;

public class InventorizationByDIPDocDetailActivity extends BaseQueueDocDetailActivity {
    /**
     * These views stay null until onCreate assigns them, which is why updateVisuals checks each
     * one.
     */
    TextView lblDisplayName;
    TextView lblDescriptionValue;
    TextView lblStore;
    View pnDescription;
    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtInventorizationByDIP;
    }

    /**
     * Both picking calls use the service built without a timeout argument.
     */
    @Override
    protected Call<Models.DocDetail> getQueueDocDetailStartPickingCall(String docID) {
        return RESTConnection.getService().putPartialInvProtocolDocDetailStartPicking(docID);
    }

    @Override
    protected Call<Models.PlainResponse> getQueueDocDetailStopPickingCall(String docID, Models.DocDetail docDetail) {
        return RESTConnection.getService().putPartialInvProtocolDocDetailStopPicking(docID, docDetail);
    }

    @Override
    protected Class<?> getRowActivityType() {
        return InventorizationByDIPDocRowActivity.class;
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_STD_InventorizationByDIP;
    }

    @Override
    protected boolean getCanAddItems() {
        // Until a header is loaded, no items can be added; after that, the store's logistic flag
        // decides.
        if(header!=null){
            return header.StoreIsLogistic;
        }
        else{
            return false;
        }
    }

    @Override
    protected int getHeaderAreaLayoutId() {
        return R.layout.standard_header_inventorization_doc_detail;
    }

    @Override
    protected void updateVisuals(){
        if(header!=null) {
            if(lblDisplayName != null) {
                lblDisplayName.setText(this.header.DisplayName);
            }
            if(lblDescriptionValue != null) {
                lblDescriptionValue.setText(this.header.Description);
            }
            if(lblStore != null) {
                lblStore.setText(this.header.StoreCode);
            }
            if(pnDescription != null){
                // The description panel is hidden for a header without a description and shown
                // again for one with it.
                if(header.Description == null || header.Description.isEmpty()) {
                    pnDescription.setVisibility(View.GONE);
                }
                else {
                    pnDescription.setVisibility(View.VISIBLE);
                }
            }
            // The add button follows the same rule as getCanAddItems.
            if(this.header.StoreIsLogistic) {
                fab.setVisibility(View.VISIBLE);
            }
            else{
                fab.setVisibility(View.GONE);
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lblDescriptionValue = (TextView) findViewById(R.id.lblDescriptionValue);
        lblDisplayName= (TextView) findViewById(R.id.lblDisplayName);
        lblStore = (TextView) findViewById(R.id.lblStore);
        pnDescription = findViewById(R.id.pnDescription);
        updateVisuals();
    }

}
