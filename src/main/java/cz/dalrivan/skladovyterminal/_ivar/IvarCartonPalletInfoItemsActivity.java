/*
 * Lists the items of a carton or pallet. onCreate takes the list that IvarCartonPalletInfoActivity
 * put into Globals.IntentParams under the items key and gives it to an ArrayAdapter whose getView
 * builds each row. Rows are recycled through a ViewHolder kept in the view tag, so the label
 * lookups run once per inflated row rather than on every bind.
 */
package cz.dalrivan.skladovyterminal._ivar;

import android.support.v4.view.ViewCompat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseScreenActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.ArrayList;
import java.util.Locale;

public class IvarCartonPalletInfoItemsActivity extends BaseScreenActivity {
    protected class AdapterIvarCartonPalletInfoItems extends ArrayAdapter<Models.IvarCartonPalletInfoItem> {
        AdapterIvarCartonPalletInfoItems(Context context) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // the adapter's default one.
            super(context, 0);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final Models.IvarCartonPalletInfoItem item = getItem(position);
            ViewHolder viewHolder;

            // View lookup cache stored in tag
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.ivar_listview_row_cartonpallet_info_items, parent, false);

                // Lookup view for data population
                viewHolder.lblStoreCardCode = (TextView) convertView.findViewById(R.id.lblLine11);
                viewHolder.lblStoreCardName = (TextView) convertView.findViewById(R.id.lblLine21);
                viewHolder.lblUnitQuantity = (TextView) convertView.findViewById(R.id.lblQuantity);
                viewHolder.lblUnit = (TextView) convertView.findViewById(R.id.lblUnit);

                // Cache the viewHolder object inside the fresh view
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // When getItem yields null, the row is returned with whatever text the recycled view
            // last showed.
            if (item != null) {
                setTextToLabel(viewHolder.lblStoreCardCode, item.StoreCardCode);
                setTextToLabel(viewHolder.lblStoreCardName, item.StoreCardName);
                // getString here is the enclosing activity's. The quantity is formatted with a
                // resource pattern and the device locale.
                setTextToLabel(viewHolder.lblUnitQuantity, String.format(Locale.getDefault(), getString(R.string.quantity_format), item.UnitQuantity));
                setTextToLabel(viewHolder.lblUnit, item.QUnit);
            }

            return convertView;
        }

        protected void setTextToLabel(TextView textView, String text) {
            // findViewById returns null when the row layout lacks that id, so a missing label is
            // skipped instead of throwing.
            if (textView != null)
                textView.setText(text);
        }


        protected class ViewHolder {
            TextView lblStoreCardCode, lblStoreCardName, lblUnitQuantity, lblUnit;
        }
    }

    @Override
    protected boolean hasToolbarScrolling() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast is unchecked: a list with another element type stored under this key would fail
        // only when its elements are used.
        @SuppressWarnings("unchecked")
        ArrayList<Models.IvarCartonPalletInfoItem> items =  (ArrayList<Models.IvarCartonPalletInfoItem>) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_ITEMS);
        // Without the items (the shared map is empty after the process was recreated) there is
        // nothing to show, so the screen closes at once.
        if (items == null) {
            finish();
            return;
        }

        ListView lvItems = (ListView) findViewById(R.id.lvItems);
        // Lets the list take part in nested scrolling, matching hasToolbarScrolling returning
        // true.
        ViewCompat.setNestedScrollingEnabled(lvItems, true);

        // Create the adapter to convert the array to views
        AdapterIvarCartonPalletInfoItems adapter = new AdapterIvarCartonPalletInfoItems(this);
        // Attach the adapter to a ListView
        lvItems.setAdapter(adapter);

        // Clearing first ensures the adapter holds exactly the passed list and nothing else.
        adapter.clear();
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.ivar_content_cartonpallet_info_items;
    }
}
