/*
 * Receipt-card queue row screen whose only change is that addSplittedRowAtTheEnd returns false.
 */
package cz.dalrivan.skladovyterminal._ivar;

import cz.dalrivan.skladovyterminal.screens.ReceiptCardsQueueDocRowActivity;

public class IvarReceiptCardsQueueDocRowActivity extends ReceiptCardsQueueDocRowActivity
{
    @Override
    protected boolean addSplittedRowAtTheEnd()
    {
        return false;
    }
}
