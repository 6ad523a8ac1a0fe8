/*
 * Password-entry dialog with masked text input and OK and Cancel buttons. OK passes the entered
 * text to the CheckPwdListener and then dismisses; Cancel only dismisses.
 */
package com.quatezo.wmfp.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quatezo.wmfp.portal.R;

public class DialogPwd extends Dialog {

    Context context;
    Button btnOk;
    Button btnCancel;
    EditText etPwd;
    private CheckPwdListener checkPwdListener = null;

    public DialogPwd(Context context, CheckPwdListener checkPwdListener) {
        super(context, R.style.StyleDialogAlert);
        this.context = context;
        this.checkPwdListener = checkPwdListener;
    }

    /**
     * Without a listener, OK just dismisses and the entered text is discarded.
     */
    public DialogPwd(Context context) {
        super(context, R.style.StyleDialogAlert);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pwd);
        etPwd = (EditText) findViewById(R.id.passwordInputView1);
        // The class and variation flags are combined so the field accepts text but masks it.
        etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        btnOk = (Button) findViewById(R.id.btn_pwd_ok);
        btnCancel = (Button) findViewById(R.id.btn_pwd_cancel);
        // Click handlers can only be attached here, once setContentView has created the buttons.
        addListener();
    }

    private void addListener() {
        btnOk.setOnClickListener(btnClickListener);
        btnCancel.setOnClickListener(btnClickListener);
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_pwd_cancel:
                    DialogPwd.this.dismiss();
                    break;
                case R.id.btn_pwd_ok:
                    if (null != checkPwdListener) {
                        // The listener is called before dismiss, with surrounding whitespace
                        // trimmed, so " abc " is checked as "abc".
                        checkPwdListener.OnCheck(etPwd.getText().toString().trim());
                    }
                    DialogPwd.this.dismiss();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * No-op base; override OnCheck to validate the entered password.
     */
    public static class CheckPwdListener {
        public void OnCheck(String pwdStr) {

        }
    }

}
