/*
 * Receipt-cards queue screen that sets IvarReceiptCardsQueueDocDetailActivity as its detail screen
 * and returns MODULECODE_IVAR_ReceiptCardQueue as its module code.
 */
package cz.dalrivan.skladovyterminal._ivar;

import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.screens.ReceiptCardsQueueActivity;

public class IvarReceiptCardsQueueActivity extends ReceiptCardsQueueActivity
{
	@Override protected Class<?> getDetailActivityType() { return(IvarReceiptCardsQueueDocDetailActivity.class); }

	@Override
	protected String getModuleID()
	{
		return Globals.MODULECODE_IVAR_ReceiptCardQueue;
	}

}
