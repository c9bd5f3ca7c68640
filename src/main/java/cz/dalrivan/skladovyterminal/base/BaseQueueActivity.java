/*
 * Shared queue list screen: onCreate wires the search box, swipe refresh and list, then asks the
 * server for a default search string for the document type and logged-in user. After that,
 * checkTemporaryStorage either reopens a document saved under the module code or loads the queue.
 * Search text changes are debounced by one second before reloading, and later resumes reload the
 * list. The detail screen receives the document ID as an Intent extra and the header plus module
 * code through Globals.IntentParams.
 */
package cz.dalrivan.skladovyterminal.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.ArrayList;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

public abstract class BaseQueueActivity extends BaseModuleActivity {
    /**
     * Last list received from the server; replaced on every successful load and null when the body
     * was empty.
     */
    protected ArrayList<Models.QueueDoc> rows;
    protected EditText edSearch;
    private AdapterQueue listViewAdapter;
    private SwipeRefreshLayout swipeLayout = null;
    /**
     * Stays true until the first queue load or the temporary-storage redirect, so onResume does
     * not start a load while the startup sequence from onCreate is still running.
     */
    private boolean freshlyCreated = true;

    /**
     * Created on the thread that builds the activity, so doSearch and loadQueue run on the UI
     * thread.
     */
    private Handler searchHandler = new Handler();
    private Runnable doSearch = new Runnable() {
        @Override
        public void run() {
            loadQueue();
        }
    };

    private class SearchClearOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clearing the text fires the watcher, so an empty search reloads after the debounce
            // delay.
            edSearch.setText("");
        }
    }
    private class SearchTextChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Each change cancels the pending search and reposts it: typing "a" then "b" within a
            // second leaves one load, run 1000 ms after "b".
            searchHandler.removeCallbacks(doSearch);
            searchHandler.postDelayed(doSearch, 1000);
        }
    }

    /**
     * A non-empty saved payload is turned back into a DocDetail and opened directly in the detail
     * screen; an empty successful response falls back to loading the queue, and an error body is
     * shown as an alert.
     */
    private void checkTemporaryStorage() {
        TemporaryStorage.Load(getModuleID(), new Callback<TemporaryStorage>() {
            @Override
            public void onResponse(@NonNull Call<TemporaryStorage> call, @NonNull Response<TemporaryStorage> response) {
                try {
                    TemporaryStorage responseData = response.body();
                    if(response.isSuccessful() && (responseData != null) && (responseData.data != null) && !responseData.data.isEmpty()) {
                        Models.DocDetail doc = TemporaryStorage.Deserialize(responseData, Models.DocDetail.class);
                        // tempID ties the document to its storage entry, and connectRows is called
                        // before the detail screen receives it.
                        doc.tempID = responseData.id;
                        doc.connectRows();
                        showProgress(false);
                        // Marks startup as done so that coming back from the detail screen reloads
                        // the queue in onResume.
                        freshlyCreated = false;
                        runDetailActivity(doc.ID, doc);
                    } else if (response.isSuccessful()) {
                        loadQueue();
                    } else {
                        showAlert(response.errorBody().string(), getString(R.string.error), true);
                    }
                } catch (Throwable t) {
                    onRESTFailure(call, t, true);
                }
            }
            @Override
            public void onFailure(@NonNull Call<TemporaryStorage> call, @NonNull Throwable t) {
                onRESTFailure(call, t, true);
            }
        });
    }

    private void focusSearch() {
        edSearch.requestFocus();
        hideKeyboard();
    }

    private void loadQueue() {
        showProgress(true);
        Call<ArrayList<Models.QueueDoc>> responseCall = getResponseCall();
        responseCall.enqueue(new Callback<ArrayList<Models.QueueDoc>>() {
            @Override
            public void onResponse(@NonNull Call<ArrayList<Models.QueueDoc>> call, @NonNull Response<ArrayList<Models.QueueDoc>> response) {
                showProgress(false);
                try {
                    if(response.isSuccessful()) {
                        // The adapter is emptied before the body is checked, so a null body leaves
                        // an empty list.
                        listViewAdapter.clear();
                        rows = response.body();
                        if(rows != null)
                            listViewAdapter.addAll(rows);
                        listViewAdapter.notifyDataSetChanged();
                        // Focus goes back to the search box with the soft keyboard hidden.
                        focusSearch();
                        freshlyCreated = false;
                        // The hook runs only after a successful response, never on an error or
                        // failure.
                        afterLoadQueue();
                    } else {
                        showAlert(response.errorBody().string(), getString(R.string.error), false);
                    }
                } catch (Exception e) {
                    onRESTFailure(call, e, false);
                }
            }
            @Override
            public void onFailure(@NonNull Call<ArrayList<Models.QueueDoc>> call, @NonNull Throwable err) {
                onRESTFailure(call, err, false);
            }
        });
    }

    /**
     * Called once in onCreate; subclasses may return an AdapterQueue subclass that overrides its
     * row-layout hooks.
     */
    protected AdapterQueue getListViewAdapter() {
        return new AdapterQueue(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View btn = findViewById(R.id.btnSearchClear);
        btn.setOnClickListener(new SearchClearOnClickListener());

        edSearch = (EditText) findViewById(R.id.edSearch);
        edSearch.addTextChangedListener(new SearchTextChangedListener());

        swipeLayout  = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once because loadQueue shows its own progress
                // indicator.
                swipeLayout.setRefreshing(false);
                loadQueue();
            }
        });

        ListView listView = findViewById(R.id.listView);
        ViewCompat.setNestedScrollingEnabled(listView, true);
        listViewAdapter = getListViewAdapter();
        listView.setAdapter(listViewAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Models.QueueDoc doc = (Models.QueueDoc) parent.getItemAtPosition(position);
                // Opening from the list passes no preloaded header, so the detail screen receives
                // null under the header key and only the ID.
                runDetailActivity(doc.ID, null);
            }
        });

        // Startup chain: default search string, then temporary storage check, then queue load or
        // direct detail screen.
        showProgress(true);
        Call<Models.PlainResponse> responseCall = RESTConnection.getService().defaultSearchString(getDocumentType().getValue(), Globals.LoggedUser_ID);
        responseCall.enqueue(new Callback<Models.PlainResponse>() {
            @Override
            public void onResponse(@NonNull Call<Models.PlainResponse> call, @NonNull Response<Models.PlainResponse> response) {
                try {
                    if(response.isSuccessful()) {
                        // Only a non-empty message replaces the search text; setting it also fires
                        // the watcher, which schedules a debounced load.
                        if ((response.body() != null) && !response.body().message.isEmpty())
                            edSearch.setText(response.body().message);
                    } else {
                        showAlert(response.errorBody().string(), getString(R.string.error), false);
                    }
                    // Reached after both successful and unsuccessful responses; only a thrown
                    // exception or a network failure skips the storage check.
                    checkTemporaryStorage();
                } catch (Exception e) {
                    onRESTFailure(call, e, false);
                }
            }
            @Override
            public void onFailure(@NonNull Call<Models.PlainResponse> call, @NonNull Throwable err) {
                onRESTFailure(call, err, false);
            }
        });
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Drops a pending debounced search so it cannot run while the screen is paused.
        searchHandler.removeCallbacks(doSearch);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Skipped on the first resume after onCreate, where the startup chain loads the list
        // instead.
        if(!freshlyCreated)
            loadQueue();
    }

    /**
     * IntentParams is cleared before the header and module code are put in, so the detail screen
     * sees only these two entries; tempDocDetail is null unless a saved document is being
     * reopened.
     */
    protected void runDetailActivity(final String docID, final Models.DocDetail tempDocDetail) {
        Intent intent = new Intent(this, getDetailActivityType());
        intent.putExtra(Globals.INTENT_PARAM_DOC_ID, docID);
        Globals.IntentParams.clear();
        Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_HEADER, tempDocDetail);
        Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_MODULE_CODE, getModuleID());
        startActivity(intent);
    }

    protected abstract Globals.DocumentType getDocumentType();
    protected abstract Call<ArrayList<Models.QueueDoc>> getResponseCall();
    protected abstract Class<?> getDetailActivityType();

    @Override
    protected boolean hasToolbarScrolling() { return true; }
    @Override
    protected int getContentAreaLayoutId() { return R.layout.standard_content_base_queue; }

    public class AdapterQueue extends ArrayAdapter<Models.QueueDoc> {
        protected AdapterQueue(Context context) {
            // Resource id 0 is unused because getView inflates its own row layout.
            super(context, 0);
        }
        public class ViewHolder {
            public TextView lblDisplayName;
            public TextView lblDocDate;
            public TextView lblItemCount;
            public TextView lblFirm;
            public TextView lblDescription;

            protected ViewHolder() {}
        }
        /**
         * Runs only when a row view is first inflated, with the item at that position at that
         * moment.
         */
        protected void adjustRowItemLayout(View rowView, Models.QueueDoc item) { }
        /**
         * Runs on every bind, after the standard fields are filled, so per-item changes belong
         * here.
         */
        protected void adjustRowItemLayoutData(View rowView, ViewHolder viewHolder, Models.QueueDoc item) { }
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Models.QueueDoc item = getItem(position);
            View rowView = convertView;
            ViewHolder viewHolder;
            if(rowView == null) {
                viewHolder = new ViewHolder();
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.standard_listview_row_queue, parent, false);
                viewHolder.lblDisplayName = rowView.findViewById(R.id.lblDisplayName);
                viewHolder.lblDocDate = rowView.findViewById(R.id.lblDocDate);
                viewHolder.lblItemCount = rowView.findViewById(R.id.lblItemCount);
                viewHolder.lblFirm = rowView.findViewById(R.id.lblFirm);
                viewHolder.lblDescription = rowView.findViewById(R.id.lblDescription);
                rowView.setTag(viewHolder);
                // Recycled views skip this call and keep the layout adjusted for the item they
                // were first inflated for.
                adjustRowItemLayout(rowView, item);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }
            viewHolder.lblDisplayName.setText(item.DisplayName);
            viewHolder.lblDocDate.setText(Globals.DateUtils.formatShortDate(item.DocDate));
            viewHolder.lblItemCount.setText(String.valueOf(item.ItemCount));
            viewHolder.lblFirm.setText(item.FirmName);
            viewHolder.lblDescription.setText(item.Description);
            // Description must be non-null here; visibility is set in both branches because
            // recycled rows may carry the other state.
            if(item.Description.isEmpty())
                viewHolder.lblDescription.setVisibility(View.GONE);
            else
                viewHolder.lblDescription.setVisibility(View.VISIBLE);
            adjustRowItemLayoutData(rowView, viewHolder, item);
            return rowView;
        }
    }

    /**
     * Empty hook called after each successful queue load and refresh.
     */
    protected void afterLoadQueue() {

    }
}
