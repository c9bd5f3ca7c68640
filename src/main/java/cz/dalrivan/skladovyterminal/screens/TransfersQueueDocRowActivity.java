/*
 * Row screen of outgoing transfers: a plain BaseQueueDocRowActivity whose only change is to report
 * the dtTransfer document type.
 */
package cz.dalrivan.skladovyterminal.screens;

import cz.dalrivan.skladovyterminal.base.BaseQueueDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;

/**
 * Transfer rows keep both the source and the target store and position.
 */
public class TransfersQueueDocRowActivity extends BaseQueueDocRowActivity {
    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtTransfer;
    }
}
