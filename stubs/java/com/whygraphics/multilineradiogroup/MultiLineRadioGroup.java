// Stand-in for the MultiLineRadioGroup library's view (not served by any registry): a vertical
// LinearLayout usable from an XML layout whose RadioButton children may sit directly in it or
// nested in rows. Only one of them is checked at a time, and getCheckedRadioButtonIndex gives the
// checked one's index in layout order (-1 if none).
package com.whygraphics.multilineradiogroup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

public class MultiLineRadioGroup extends LinearLayout {

    private final List<RadioButton> buttons = new ArrayList<>();
    private RadioButton checkedButton;

    private final CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (isChecked) {
                setChecked((RadioButton) button);
            } else if (button == checkedButton) {
                checkedButton = null;
            }
        }
    };

    public MultiLineRadioGroup(Context context) {
        this(context, null);
    }

    public MultiLineRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "orientation") == null) {
            setOrientation(VERTICAL);
        }
    }

    // Every addView overload ends here; a row inflated from XML already holds its buttons.
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        collectButtons();
    }

    public int getCheckedRadioButtonIndex() {
        return checkedButton == null ? -1 : buttons.indexOf(checkedButton);
    }

    private void collectButtons() {
        buttons.clear();
        collectButtons(this);
        for (RadioButton button : buttons) {
            button.setOnCheckedChangeListener(childListener);
            if (button.isChecked() && checkedButton == null) {
                checkedButton = button;
            }
        }
        if (checkedButton != null) {
            setChecked(checkedButton);
        }
    }

    private void collectButtons(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                buttons.add((RadioButton) child);
            } else if (child instanceof ViewGroup) {
                collectButtons((ViewGroup) child);
            }
        }
    }

    private void setChecked(RadioButton button) {
        checkedButton = button;
        for (RadioButton other : buttons) {
            if (other != button && other.isChecked()) {
                other.setChecked(false);
            }
        }
    }
}
