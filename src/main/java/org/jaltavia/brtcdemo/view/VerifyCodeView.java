/*
 * Inflates the captcha layout into itself and watches the code field, telling an optional listener
 * after every edit whether the text is exactly CODE_LENGTH characters long. Clicks on the back and
 * picture images are left to the owner, who reaches those views through the getters.
 */
package org.jaltavia.brtcdemo.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.jaltavia.brtcdemo.R;

/**
 * The graphic-captcha panel of the login screen: a back button, the captcha picture (tap for a new
 * one) and the code input, which reports when CODE_LENGTH characters are typed.
 */
public class VerifyCodeView extends LinearLayout {
    /**
     * Completion is by exact length: 4 characters calls inputComplete, while 3 or 5 call
     * invalidContent.
     */
    public static final int CODE_LENGTH = 4;

    private final ImageView ivBack;
    private final ImageView ivPic;
    private final EditText editText;
    /**
     * May stay null, in which case edits report nothing.
     */
    private InputCompleteListener inputCompleteListener;

    public interface InputCompleteListener {
        void inputComplete();

        void invalidContent();
    }

    public VerifyCodeView(Context context) {
        super(context);
        // attachToRoot true places the layout's views inside this LinearLayout, which is why the
        // findViewById calls below search this view.
        LayoutInflater.from(context).inflate(R.layout.view_verify_code, this, true);
        setOrientation(VERTICAL);
        ivBack = findViewById(R.id.iv_captcha_back);
        ivPic = findViewById(R.id.iv_captcha);
        editText = findViewById(R.id.et_captcha);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (inputCompleteListener == null) {
                    return;
                }
                // Runs after every change, so deleting one character from a complete code reports
                // invalidContent at once.
                if (s.length() == CODE_LENGTH) {
                    inputCompleteListener.inputComplete();
                } else {
                    inputCompleteListener.invalidContent();
                }
            }
        });
    }

    public ImageView getIv_back() {
        return ivBack;
    }

    public ImageView getIv_pic() {
        return ivPic;
    }

    public EditText getEditText() {
        return editText;
    }

    public String getEditContent() {
        return editText.getText().toString();
    }

    public void setInputCompleteListener(InputCompleteListener listener) {
        this.inputCompleteListener = listener;
    }
}
