/*
 * Lets the user view and change one pallet's weight. The pallet object is read from
 * Globals.IntentParams, and the screen closes at once if it is missing. The screen shows the
 * pallet code, item count and weight, and each edit of the weight field is parsed straight into
 * pallet.Weight. OK returns RESULT_OK, which makes the packing detail screen save. Cancel finishes
 * without setting a result.
 */
package cz.dalrivan.skladovyterminal._ivar;

import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseScreenActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.models.Models;

import java.text.ParseException;
import java.util.Locale;

/**
 * Aktivita pro zobrazení obsahu nadřazeného obalu
 */
public class IvarPackingQueueDocPalletActivity extends BaseScreenActivity {

    protected EditText edBarcode;
    protected EditText edQuantity;

    protected TextView lblCarton;  // zobrazuje nadřazený kartón nebo paletu
    protected TextView lblQuantity;  // zobrazuje hmotnost palety

    protected TextView lblCartonValue;
    protected TextView lblPalletValue;
    protected TextView lblRowsValue;

    protected Button btnOK;
    protected Button btnCancel;

    protected LinearLayout pnRows;
    protected LinearLayout pnPallet;
    protected LinearLayout pnSuperiorCarton;

    private Models.IvarCartonPalletInfo pallet;

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.ivar_content_packing_doc_row;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        edBarcode = (EditText) findViewById(R.id.edBarcode);
        edQuantity = (EditText) findViewById(R.id.edQuantity);

        lblCarton = (TextView) findViewById(R.id.lblCarton);
        lblCartonValue = (TextView) findViewById(R.id.lblCartonValue);

        lblPalletValue = (TextView) findViewById(R.id.lblPalletValue);

        lblRowsValue = (TextView) findViewById(R.id.lblRowsValue);
        lblQuantity = (TextView) findViewById(R.id.lblQuantity);

        pnRows = (LinearLayout) findViewById(R.id.pnRows);
        pnPallet = (LinearLayout) findViewById(R.id.pnPallet);
        pnSuperiorCarton = (LinearLayout) findViewById(R.id.pnSuperiorCarton);

        btnOK = (Button) findViewById(R.id.btnOK);
        btnCancel = (Button) findViewById(R.id.btnCancel);

        // The shared row layout is relabelled for a pallet, and its barcode field, pallet panel
        // and superior-carton panel are hidden.
        lblCarton.setText(R.string.pallet_colon);
        lblQuantity.setText(R.string.weight_colon);

        edBarcode.setVisibility(View.GONE);
        pnPallet.setVisibility(View.GONE);
        pnSuperiorCarton.setVisibility(View.GONE);

        //----------------------------------------------------------------------------
        // načíst data
        //----------------------------------------------------------------------------
        pallet = (Models.IvarCartonPalletInfo) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_PALLET);
        // bez palety není co zobrazit, obrazovka se hned zavře
        if (pallet == null) {
            finish();
            return;
        }

        // prázdná obsluha kliknutí na panel řádků
        if (pnRows != null) {
            pnRows.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller saves to temporary storage only when it receives this result.
                setResult(RESULT_OK);
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set, so the caller sees Android's default cancelled result and
                // skips the save.
                finish();
            }
        });

        // změna editačního pole
        edQuantity.addTextChangedListener(new Globals.MyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // An empty field leaves Weight unchanged. A parse error shows a toast and also
                    // keeps the previous Weight.
                    if (s != null && !s.toString().isEmpty()) {
                        pallet.Weight = Globals.getBigDecimalFromString(s.toString());
                    }
                } catch (ParseException e) {
                    toast(R.string.error_wrong_number_format);
                    e.printStackTrace();
                }
            }
        });


        edQuantity.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                super.onEditorAction(v, actionId, event);
                // isEnter and text are filled by the superclass call above. Enter on a non-empty
                // value moves focus to OK and hides the keyboard. The action is always reported as
                // handled.
                if (isEnter) {
                    if (!text.isEmpty()) {
                        btnOK.requestFocus();
                        hideKeyboard();
                    }
                }
                return true;
            }
        });

        // The watcher is already attached, so filling edQuantity here parses the formatted weight
        // back into pallet.Weight.
        updateVisuals();

        // kurzor editačního pole změny hmotnosti
        edQuantity.requestFocus();
        // The whole value is selected, so the first keystroke replaces the old weight.
        edQuantity.selectAll();
    }

    /**
     * Expects pallet to be non-null; onCreate calls this only after the null check.
     */
    protected void updateVisuals() {
        if (lblCartonValue != null) {
            lblCartonValue.setText(pallet.CartonPalletCode);
        }
        if (lblRowsValue != null) {
            lblRowsValue.setText(String.valueOf(pallet.ItemCount));
        }
        if (edQuantity != null) {
            edQuantity.setText(String.format(Locale.getDefault(), getString(R.string.quantity_format), pallet.Weight));
        }
    }
}
