/*
 * Modal alert dialog with two modes chosen by constructor. One is a titled two-button confirm that
 * reports OK or Cancel to a BtnClickListener; the other is a single-button notice that calls a
 * SingleBtnClickListener. Views are bound only in onCreate, so the button text and focus helpers
 * do nothing before the dialog is first created. The message and alpha, by contrast, are kept in
 * fields and applied at creation. Every OK or Cancel press calls the matching listener, if any,
 * and then dismisses the dialog.
 */
package com.quatezo.wmfp.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.quatezo.wmfp.portal.R;

public class DialogAlert extends Dialog {

    /**
     * Set to 0 by the two-button constructor and 1 by the single-button one; decides which
     * listener the OK button calls.
     */
    private final int type;
    private Context context = null;
    private TextView tvTitle = null;
    private TextView tvMsg = null;
    private Button btnOk = null;
    private Button btnCancel = null;
    private String title = null;
    private String msg = null;
    private BtnClickListener ls = null;
    private SingleBtnClickListener sls = null;
    private float       alpha = 1.0f;

    public final View.OnClickListener btnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // OK reports true to the two-button listener or calls the single-button one, then
                // dismisses in either mode.
                case R.id.btn_dialog_alert_ok:
                    if (type == 0) {
                        if (null != ls) {
                            ls.OnClick(true);
                        }

                    } else if (type == 1) {
                        if (null != sls) {
                            sls.OnClick();
                        }

                    }
                    DialogAlert.this.dismiss();
                    break;
                // Only the two-button listener receives a cancel result; in single-button mode the
                // cancel button is hidden.
                case R.id.btn_dialog_alert_cancel:
                    if (null != ls) {
                        ls.OnClick(false);
                    }
                    DialogAlert.this.dismiss();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * No-op base; override OnClick to react to the single OK button.
     */
    public static class SingleBtnClickListener {
        public void OnClick() {

        }
    }

    /**
     * No-op base; OnClick receives true for OK and false for Cancel.
     */
    public static class BtnClickListener {
        public void OnClick(boolean isOk) {

        }
    }

    public DialogAlert(Context context, String title, String msg, BtnClickListener btnLs) {
        super(context, R.style.StyleDialogAlert);
        if (null == context) {
            throw new IllegalArgumentException();
        }
        type = 0;
        this.context = context;
        this.title = title;
        this.msg = msg;
        this.ls = btnLs;
    }

    public DialogAlert(Context context, String msg, SingleBtnClickListener btnLs) {
        super(context, R.style.StyleDialogAlert);
        if (null == context) {
            throw new IllegalArgumentException();
        }
        type = 1;
        this.context = context;

        this.msg = msg;
        this.sls = btnLs;
    }

    /**
     * A null or empty message throws IllegalArgumentException. The text is stored so that onCreate
     * shows it if the dialog has not been created yet.
     */
    public void updateMsg(String msg) {
        if (null == msg || msg.isEmpty()) {
            throw new IllegalArgumentException();
        }
        this.msg = msg;
        if (null != tvMsg) {
            tvMsg.setText(msg);
        }
    }

    public Button getBtnOk() {
        return this.btnOk;
    }

    /**
     * Ignored before onCreate, since btnOk is still null then.
     */
    public void setBtnOkText(String okText) {
        if (null != btnOk) {
            btnOk.setText(okText);
        }
    }

    /**
     * Returns null before the dialog is created.
     */
    public String getBtnOkText() {
        CharSequence szCS = null;
        if (null != btnOk) {
            szCS = btnOk.getText();
        }
        return (null != szCS) ? szCS.toString() : null;
    }

    public void setOkBtnFocus() {
        if (null != btnOk) {
            btnOk.setSelected(true);
            btnOk.requestFocus();
        }
    }

    public Button getBtnCancel() {
        return this.btnCancel;
    }

    public void setBtnCancelText(String cancelText) {
        if (null != btnCancel) {
            btnCancel.setText(cancelText);
        }
    }

    public String getBtnCancelText() {
        CharSequence szCS = null;
        if (null != btnCancel) {
            szCS = btnCancel.getText();
        }
        return (null != szCS) ? szCS.toString() : null;
    }

    public void setCancelBtnFocus() {
        if (null != btnCancel) {
            // Focus moves only when the cancel button is shown, so a hidden cancel button is never
            // given focus here.
            if (btnCancel.isShown()) {
                btnCancel.setSelected(true);
                btnCancel.requestFocus();
            }
        }
    }

    /**
     * Stores the alpha so onCreate can reapply it, and also makes the window wrap its content.
     */
    public void setAlpha(float alpha){
        this.alpha = alpha;
        Window w = getWindow();
        WindowManager.LayoutParams Params = w.getAttributes();
        Params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        Params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        Params.alpha = this.alpha; //透明度
        w.setAttributes(Params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alert);

        tvTitle = (TextView) findViewById(R.id.tv_dlg_alert_title);
        if (null != title && !title.isEmpty()) {
            tvTitle.setText(title);
        }
        tvMsg = (TextView) findViewById(R.id.tv_dlg_alert_msg);
        if (null != msg && !msg.isEmpty()) {
            tvMsg.setText(msg);
        }

        btnOk = (Button) findViewById(R.id.btn_dialog_alert_ok);
        btnOk.setOnClickListener(btnClickListener);
        btnCancel = (Button) findViewById(R.id.btn_dialog_alert_cancel);
        btnCancel.setOnClickListener(btnClickListener);
        btnCancel.setSelected(true);
        btnCancel.requestFocus();

        // The cancel button is hidden whenever no two-button listener is set. That covers every
        // single-button dialog and also a two-button one built with a null listener.
        btnCancel.setVisibility(null == ls ? View.GONE : View.VISIBLE);

        // Applies an alpha set through setAlpha before the dialog was created, or the default 1.0.
        setAlpha(alpha);
    }

}
