/*
 * Document detail screen for the receipt-cards queue that supplies its own row screen and list
 * adapter. The adapter turns the store column off and the store card code on. getRowActivityType
 * returns IvarReceiptCardsQueueDocRowActivity.
 */
package cz.dalrivan.skladovyterminal._ivar;

import android.content.Context;
import android.support.annotation.NonNull;

import cz.dalrivan.skladovyterminal.base.BaseQueueDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.screens.ReceiptCardsQueueDocDetailActivity;

public class IvarReceiptCardsQueueDocDetailActivity extends ReceiptCardsQueueDocDetailActivity
{
    @SuppressWarnings("WeakerAccess")
    protected class IvarReceiptCardsAdapterDocDetailRow extends BaseQueueDocDetailActivity.AdapterDocDetailRow
    {
        protected IvarReceiptCardsAdapterDocDetailRow(@NonNull Context context)
        {
            super(context);
            // The flags are set after super(context), so they override whatever the base
            // constructor assigned.
            super.mShowStore = false;
            super.mShowStoreCardCode = true;
        }
    }

    @Override
    protected Class<?> getRowActivityType()
    {
        return IvarReceiptCardsQueueDocRowActivity.class;
    }

    @Override
    protected BaseQueueDocDetailActivity.AdapterDocDetailRow getListViewAdapter()
    {
        return new IvarReceiptCardsAdapterDocDetailRow(this);
    }

	@Override
	protected String getModuleID()
	{
		return Globals.MODULECODE_IVAR_ReceiptCardQueue;
	}

}
