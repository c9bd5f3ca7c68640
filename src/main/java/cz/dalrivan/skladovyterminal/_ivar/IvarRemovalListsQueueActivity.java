/*
 * Lists queued removal-list documents and offers to open the first one right after the queue
 * loads. The base loads the list through getResponseCall and then calls afterLoadQueue. If any
 * document came back, the user is asked to take it: yes opens the detail screen for the first row,
 * no closes this screen. An empty queue shows an information alert instead.
 */
package cz.dalrivan.skladovyterminal._ivar;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.ArrayList;

import retrofit2.Call;

public class IvarRemovalListsQueueActivity extends BaseQueueActivity
{
	@Override protected Class<?> getDetailActivityType() { return(IvarRemovalListsQueueDocDetailActivity.class); }

	@Override protected Globals.DocumentType getDocumentType() { return Globals.DocumentType.dtRemovalList; }

	/**
	 * The dialog cannot be cancelled, so the user must either open a document or leave the screen.
	 * Only rows.get(0) is offered, however many documents were loaded.
	 */
	@Override
	protected void afterLoadQueue()
	{
		super.afterLoadQueue();
		if (rows != null && rows.size() > 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(R.mipmap.ic_launcher);
			builder.setTitle(R.string.title_alert_assign_document);
			builder.setMessage(R.string.message_alert_assign_document);
			builder.setCancelable(false);

			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					runDetailActivity(rows.get(0).ID, null);
				}
			});

			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					IvarRemovalListsQueueActivity.this.finish();
				}
			});

			builder.show();
		}
		else showAlert(getString(R.string.message_alert_no_docs_in_queue), getString(R.string.information), true, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The pnAll view is hidden on this screen.
		findViewById(R.id.pnAll).setVisibility(View.GONE);
	}

	@Override protected Call<ArrayList<Models.QueueDoc>> getResponseCall() { return(RESTConnection.getService().listIvarRemovalListsQueue()); }

	@Override protected String getMainMenuButtonText(Context context) { return(context.getString(R.string.action_ivar_removal_lists)); }

	@Override
	protected String getModuleID()
	{
		return Globals.MODULECODE_IVAR_RemovalLists;
	}
}
