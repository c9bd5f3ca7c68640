/*
 * Row screen of incoming transfers: it inherits all of ReceiptCardsQueueDocRowActivity's behaviour
 * and changes only the reported document type, to dtTransferIn.
 */
package cz.dalrivan.skladovyterminal.screens;

import cz.dalrivan.skladovyterminal.base.Globals;

/**
 * Incoming transfer rows put the goods on one store and position, as receipt rows do.
 */
public class TransfersInQueueDocRowActivity extends ReceiptCardsQueueDocRowActivity {
    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtTransferIn;
    }
}
