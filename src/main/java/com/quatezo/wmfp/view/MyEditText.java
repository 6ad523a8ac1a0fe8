/*
 * Declares an EditText that implements View.OnKeyListener with an onKey that leaves every key
 * event unconsumed; the constructors only pass through to EditText's.
 */
package com.quatezo.wmfp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * An EditText that is its own key listener. It consumes no key, so navigation and clicks reach
 * the field and the page ("." for the MENU key is typed by the page).
 */
public class MyEditText extends EditText implements View.OnKeyListener {

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // false means not handled, so each key goes on to the next handler.
        return false;
    }
}
