/*
 * A list row that keeps its own checked flag and shows it by swapping the image of its checkbox
 * child; as a Checkable row it lets a multi-choice ListView drive the flag through setChecked.
 */
package com.youdao.mail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ContactsSelectorItem extends RelativeLayout implements Checkable {

    private boolean selected;
    private ImageView selector;

    public ContactsSelectorItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return selected;
    }

    @Override
    public void setChecked(boolean checked) {
        selected = checked;
        updateCheckedState();
    }

    @Override
    public void toggle() {
        selected = !selected;
        updateCheckedState();
    }

    private void updateCheckedState() {
        // Looked up lazily because inflated children are added after the constructor runs.
        if (selector == null) {
            selector = (ImageView)findViewById(R.id.contacts_selector_checkbox);
        }
        if (selected) {
            selector.setImageResource(R.drawable.btn_check_on);
        } else {
            selector.setImageResource(R.drawable.btn_check_off);
        }
    }

}
