package org.jaltavia.commontools;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * Keeps the login form's buttons in step with its input, and checks the screens' typed IDs. Clicks
 * stay with the activity.
 */
public class EditTextUtils {

    // "Get code" is enabled once a phone is typed; "log in" once phone and code are typed and
    // the agreement is checked.
    public static void LoginListener(EditText phone, EditText smsCode, TextView getCode, Button login, AppCompatCheckBox agree, Context context) {
        Runnable update = () -> {
            boolean hasPhone = phone.getText().toString().trim().length() > 0;
            boolean hasCode = smsCode.getText().toString().trim().length() > 0;
            getCode.setEnabled(hasPhone);
            login.setEnabled(hasPhone && hasCode && agree.isChecked());
        };
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                update.run();
            }
        };
        phone.addTextChangedListener(watcher);
        smsCode.addTextChangedListener(watcher);
        agree.setOnCheckedChangeListener((buttonView, isChecked) -> update.run());
        update.run();
    }

    // Whether typed text parses as an int, as a user ID (sent as one in the token request) or a
    // command ID must.
    public static boolean isIntText(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
