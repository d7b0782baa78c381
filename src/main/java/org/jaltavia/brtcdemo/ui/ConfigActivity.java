/*
 * Runs a settings screen with a back button, a logout action and a proxy dialog. Logout blanks the
 * "Ulogin" entry in the "brtc_config" preferences, which LoginActivity reads to decide whether to
 * skip its login form. It then opens LoginActivity and closes this screen. The proxy dialog writes
 * a one-element JSON array under "sdk_proxy" in the separate "app_config" preferences, or removes
 * that key when the field is left blank.
 */
package org.jaltavia.brtcdemo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.jaltavia.brtcdemo.R;

public class ConfigActivity extends AppCompatActivity {
    private static final String TAG = ConfigActivity.class.getSimpleName();
    private ImageView ivBack;
    private TextView tvTitle;
    private Button btnExitlogin, btnSetProxy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置文字颜色为黑色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR ：StatusBar的文字和图标会变成黑色
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_config);
        initView();
    }

    /**
     * Must run after setContentView in onCreate, because every findViewById here reads the
     * activity_config layout.
     */
    private void initView(){
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        btnExitlogin = findViewById(R.id.btn_exitLogin);

        tvTitle.setText(R.string.config);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigActivity.this.finish();
            }
        });

        btnExitlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitLogin();
            }
        });

        btnSetProxy = findViewById(R.id.btn_setproxy);
        btnSetProxy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A fresh EditText is built on each click, so the dialog never shows the proxy
                // that was saved before.
                final EditText editText = new EditText(ConfigActivity.this);
                AlertDialog.Builder inputDialog = new AlertDialog.Builder(ConfigActivity.this);
                inputDialog.setTitle("请输入代理地址").setView(editText);
                inputDialog.setPositiveButton(
                        "确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The value is trimmed, so input of only spaces becomes empty and
                                // takes the clearing branch below.
                                String proxies = editText.getText().toString().trim();

                                SharedPreferences sp = getSharedPreferences("app_config", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                if (!TextUtils.isEmpty(proxies) && proxies != null) {
                                    Log.d(TAG, "onClick, proxies: " + proxies);
                                    // Typing "  p1 " stores the string
                                    // [{"dcurl":"","delay":0,"location":"sh-al-01","url":"p1"}].
                                    // Only "url" comes from the user, and the other three fields
                                    // are fixed.
                                    JsonObject proxy = new JsonObject();
                                    proxy.addProperty("dcurl","");
                                    proxy.addProperty("delay",0);
                                    proxy.addProperty("location","sh-al-01");
                                    proxy.addProperty("url",proxies);
                                    JsonArray proxyList = new JsonArray();
                                    proxyList.add(proxy);
                                    editor.putString("sdk_proxy",proxyList.toString());

                                } else {
                                    // Putting null removes the "sdk_proxy" key, so confirming an
                                    // empty (or blank) field clears any earlier proxy.
                                    editor.putString("sdk_proxy", null);
                                }

                                // apply() writes in the background; the put or removal is queued
                                // on the editor until this call.
                                editor.apply();
                            }
                        }).show();
            }
        });
    }

    /**
     * Only "Ulogin" is blanked, and "Utoken" is left in place. LoginActivity treats an empty
     * "Ulogin" as logged out, so it shows the login form again instead of jumping to MainActivity.
     */
    private void exitLogin(){
        SharedPreferences sp = getSharedPreferences("brtc_config", MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putString("Ulogin","");
        // commit() writes synchronously on the calling thread before LoginActivity is started.
        editor.commit();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Opens this screen from any caller activity; no extras are passed.
     */
    public static void actionStart(Activity activity){
        Intent intent = new Intent(activity, ConfigActivity.class);
        activity.startActivity(intent);
    }
}
