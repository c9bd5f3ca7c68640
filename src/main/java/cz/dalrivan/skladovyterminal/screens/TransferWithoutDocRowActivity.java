/*
 * Row screen for a transfer without a document; the base row activity does the work, and this
 * class only selects the transfer document type.
 */
package cz.dalrivan.skladovyterminal.screens;

import cz.dalrivan.skladovyterminal.base.BaseWithoutDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;

public class TransferWithoutDocRowActivity extends BaseWithoutDocRowActivity {

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtTransfer;
    }

}
