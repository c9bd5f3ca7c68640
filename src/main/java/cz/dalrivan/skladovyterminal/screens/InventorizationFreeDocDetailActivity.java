/*
 * Shows the header of one free inventorization document and opens its rows in
 * InventorizationFreeDocRowActivity. The base class supplies the header object and calls these
 * hooks. onCreate looks up the header views only after super.onCreate and then fills them through
 * updateVisuals. Starting and stopping picking go to the REST service: start sends only the
 * document ID and gets a DocDetail back, while stop sends the whole header and gets a plain
 * response.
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

public class InventorizationFreeDocDetailActivity extends BaseQueueDocDetailActivity {
    TextView lblDisplayName;
    TextView lblDescriptionValue;
    TextView lblStore;
    View pnDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        pnDescription = findViewById(R.id.pnDescription);
        lblDescriptionValue = (TextView)findViewById(R.id.lblDescriptionValue);
        lblDisplayName = (TextView)findViewById(R.id.lblDisplayName);
        lblStore = (TextView)findViewById(R.id.lblStore);
        // Runs after the view lookups above; updateVisuals skips any label that is still null, so
        // a call made before these assignments sets nothing for it.
        updateVisuals();
    }

    @Override
    protected String getModuleID(){
        return Globals.MODULECODE_STD_InventorizationFree;
    }

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtInventorizationFree;
    }

    @Override
    protected Class<?> getRowActivityType(){
        return InventorizationFreeDocRowActivity.class;
    }

    @Override
    protected boolean getCanAddItems(){
        return true;
    }

    @Override
    protected int getHeaderAreaLayoutId(){
        return R.layout.standard_header_inventorization_doc_detail;
    }

    @Override
    protected void updateVisuals(){
        // The field is read once into a local, so the null check and every read below use the same
        // header object.
        Models.DocDetail header = this.header;
        if(header==null){return;}
        if(lblDisplayName!=null){
            lblDisplayName.setText(header.DisplayName);}
        if(lblDescriptionValue!=null){
            lblDescriptionValue.setText(header.Description);}
        if(lblStore!=null){
            lblStore.setText(header.StoreCode);}
        // The panel is hidden for a header without a description and shown again for one with it.
        if(pnDescription!=null){
            String desc = header.Description;
            if(desc==null || desc.isEmpty()){
                pnDescription.setVisibility(View.GONE);}
            else{
                pnDescription.setVisibility(View.VISIBLE);}
        }
    }

    @Override
    protected Call<Models.PlainResponse> getQueueDocDetailStopPickingCall(String docID, Models.DocDetail header) {
        // docID is not sent here; the header object passed in identifies the document.
        return RESTConnection.getService().putMainInvProtocolDocDetailStopPicking(header);
    }

    @Override
    protected Call<Models.DocDetail> getQueueDocDetailStartPickingCall(String docID) {
        // Only the document ID goes out for start, unlike stop, which sends the full header.
        return RESTConnection.getService().putMainInvProtocolDocDetailStartPicking(docID);
    }

}
