/*
 * Base for list screens where the user picks one row from server data. onCreate takes a
 * RollSelectionInfo and store, card, position and batch IDs from Globals.IntentParams, then loads
 * rows through the subclass's getResponseCall. Each edit of the search box schedules a reload one
 * second later, so a fast run of keystrokes causes one request. Tapping a row writes its ID into
 * the shared info object and finishes with RESULT_OK.
 */
package cz.dalrivan.skladovyterminal.base;

import android.support.v4.view.ViewCompat;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseSelectionActivity extends BaseScreenActivity {
    protected String docId;
    protected EditText edSearch;
    protected Models.RollSelectionInfo info;
    protected String mStoreBatch_ID;
    protected String mStoreCard_ID;
    protected String mStorePosition_ID;
    protected String mStore_ID;
    /**
     * True by default. When it is false at the time onCreate checks it, the search panel is hidden
     * and edits never schedule a reload.
     */
    protected boolean useSearch;

    private AdapterRows listViewAdapter;

    private Handler searchHandler;

    /**
     * Single Runnable instance, so removeCallbacks can cancel the pending search before a new one
     * is posted.
     */
    private Runnable doSearch;

    public BaseSelectionActivity() {
        useSearch = true;
        searchHandler = new Handler();
        doSearch = new Runnable() {
            public void run() {
                loadRows();
            }
        };
    }

    /**
     * Each call replaces the whole list. A null body leaves the list empty, and any failure shows
     * an alert without closing the screen. No call (a required ID missing) asks for nothing.
     */
    private void loadRows() {
        showProgress(true);

        Call<ArrayList<Models.RollSelectionListViewRow>> responseCall = getResponseCall();
        if (responseCall == null) return;

        responseCall.enqueue(new Callback<ArrayList<Models.RollSelectionListViewRow>>() {
            @Override
            public void onResponse(Call<ArrayList<Models.RollSelectionListViewRow>> call, Response<ArrayList<Models.RollSelectionListViewRow>> response) {
                showProgress(false);

                // Any exception here goes to onRESTFailure without closing the screen, including
                // one thrown while reading the error body.
                try {
                    if (response.isSuccessful()) {
                        listViewAdapter.clear();
                        ArrayList<Models.RollSelectionListViewRow> rows = response.body();
                        if (rows != null) {
                            listViewAdapter.addAll(rows);
                        }
                        listViewAdapter.notifyDataSetChanged();
                    } else {
                        showAlert(response.errorBody().string(), getString(R.string.error), false);
                    }
                } catch (Exception e) {
                    onRESTFailure(call, e, false);
                }

                edSearch.requestFocus();
            }

            @Override
            public void onFailure(Call<ArrayList<Models.RollSelectionListViewRow>> call, Throwable t) {
                onRESTFailure(call, t, false);

                edSearch.requestFocus();
            }
        });
    }

    protected boolean getCanAddItems() {
        return false;
    }

    protected int getContentAreaLayoutId() {
        return R.layout.standard_content_base_selection;
    }

    /**
     * Builds the request from the current fields, such as the IDs and edSearch. It is called again
     * on every reload, so it should return a new Call each time.
     */
    protected abstract Call<ArrayList<Models.RollSelectionListViewRow>> getResponseCall();

    protected boolean hasToolbarScrolling() {
        return true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.btnSearchClear).setOnClickListener(new SearchClearOnClickListener());

        edSearch = (EditText) findViewById(R.id.edSearch);

        edSearch.addTextChangedListener(new SearchTextChangedListener());

        // Hides only the panel. edSearch still exists, so later requestFocus calls are harmless.
        if (!useSearch) {
            findViewById(R.id.pnSearch).setVisibility(View.GONE);
        }

        // Without a RollSelectionInfo there is nothing to select into, so the screen closes before
        // any view is wired to data.
        Object params = Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE);
        if (params == null) {
            finish();
            return;
        }

        info = (Models.RollSelectionInfo) params;

        mStore_ID = (String) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_STORE_ID);
        mStoreCard_ID = (String) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_STORECARD_ID);
        mStorePosition_ID = (String) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_STOREPOSITION_ID);
        mStoreBatch_ID = (String) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_STOREBATCH_ID);

        String sSearchText = (String) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_SEARCHTEXT);

        // info.Title must be non-null here. An empty title keeps the title set by the base class.
        if (!info.Title.isEmpty())
            setTitle(info.Title);

        final ListView listView = (ListView) findViewById(R.id.listView);
        ViewCompat.setNestedScrollingEnabled(listView, true);

        listViewAdapter = new AdapterRows(this);
        listView.setAdapter(listViewAdapter);
        // The chosen ID travels back through the info object held in Globals.IntentParams, not
        // through a result Intent, so the caller must read info.ID after RESULT_OK.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Models.RollSelectionListViewRow rowData = (Models.RollSelectionListViewRow) adapterView.getItemAtPosition(position);
                info.ID = rowData.ID;
                setResult(RESULT_OK);
                finish();
            }
        });

        if (useSearch) {
            edSearch.requestFocus();

            // setText fires afterTextChanged, which posts a delayed search. Removing it right away
            // leaves the direct loadRows below as the only request.
            if (sSearchText != null) {
                edSearch.setText(sSearchText);
                searchHandler.removeCallbacks(doSearch);
            }
        }

        loadRows();
    }

    /**
     * Drops a pending search so no request starts while the screen is not in the foreground.
     */
    protected void onPause() {
        super.onPause();

        searchHandler.removeCallbacks(doSearch);
    }

    private class AdapterRows extends ArrayAdapter<Models.RollSelectionListViewRow> {
        AdapterRows(Context context) {
            // Resource 0 is never used, because getView inflates the row layout itself.
            super(context, 0);
        }

        /**
         * Reuses convertView and keeps its label references in a ViewHolder tag, so scrolling does
         * not repeat the findViewById calls.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Models.RollSelectionListViewRow row = getItem(position);
            ViewHolder mHolder;
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.standard_listview_row_rollselection, parent, false);
                mHolder.lblCode = (TextView) convertView.findViewById(R.id.lblCode);
                mHolder.lblName = (TextView) convertView.findViewById(R.id.lblName);
                mHolder.lblAvailable = (TextView) convertView.findViewById(R.id.lblAvailable);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            mHolder.lblCode.setText(row.Code);
            mHolder.lblName.setText(row.Name);

            mHolder.lblAvailable.setText(String.format(Locale.getDefault(), getString(R.string.quantity_format_nodecimals), row.Available));
            // compareTo ignores scale, so both 0 and 0.00 hide the quantity, while equals would
            // treat 0.00 as different from ZERO.
            mHolder.lblAvailable.setVisibility(row.Available.compareTo(BigDecimal.ZERO) == 0 ? View.GONE : View.VISIBLE);

            return convertView;
        }

        private class ViewHolder {
            TextView lblAvailable;
            TextView lblCode;
            TextView lblName;

            private ViewHolder() {
            }
        }

    }

    private class SearchTextChangedListener extends Globals.MyTextWatcher {
        private SearchTextChangedListener() {

        }

        /**
         * Debounce: each edit cancels the pending run and posts a new one. Typing "abc" quickly
         * loads rows once, one second after the "c".
         */
        public void afterTextChanged(Editable s) {
            searchHandler.removeCallbacks(doSearch);

            if (useSearch) {
                searchHandler.postDelayed(doSearch, 1000);
            }
        }
    }

    private class SearchClearOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Clearing the text counts as an edit, so it also schedules a reload with the empty
            // search.
            edSearch.setText("");
            edSearch.requestFocus();
        }
    }

}
