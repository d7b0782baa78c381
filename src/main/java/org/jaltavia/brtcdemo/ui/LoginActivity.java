/*
 * Runs phone-number login by SMS code, with a picture captcha the server can demand before it
 * sends the SMS. Every request goes through getServlet, which posts JSON and returns a string
 * whose last character is a flag: "0" means failure, and the text before it is shown as a toast.
 * Otherwise the text before it is the payload. Getting a code may answer "2002", which puts the
 * captcha panel into llPic and locks the form. A correct captcha calls getVerify again. A
 * successful login stores the phone and token in "brtc_config", and onCreate later uses them to
 * skip straight to MainActivity.
 */
package org.jaltavia.brtcdemo.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jaltavia.brtcdemo.R;
import org.jaltavia.brtcdemo.view.VerifyCodeView;
import org.jaltavia.commontools.AsyncHttpURLConnection;
import org.jaltavia.commontools.DemoConstants;
import org.jaltavia.commontools.EditTextUtils;
import org.jaltavia.commontools.PermissionUtils;

public class LoginActivity extends AppCompatActivity {

    private EditText etTel, etPswd;
    TextView tvGetVerify, tvTimer;
    private TextView tvProtocol;
    private Button btnLogin;
    /**
     * uid is refreshed from etTel before each request and is also sent, unchanged, with the
     * captcha check.
     */
    private String uid, upswd;
    private LinearLayout llPic;
    private AppCompatCheckBox privacyPolicyCb;
    /**
     * Set only when the SMS is sent, and cancelled on successful login so ticks stop after
     * finish().
     */
    private CountDownTimer timer;
    /**
     * Assigned at the end of init; getServlet reads the base URL from it, so no request can run
     * before init.
     */
    private SharedPreferences callingConfig;

    private VerifyCodeView verifyCodeView;
    /**
     * Stops a second SMS request while one is in flight; it is cleared at the end of the response
     * callback.
     */
    private boolean isGettingVerificationCode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置文字颜色为黑色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR ：StatusBar的文字和图标会变成黑色
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_login);

        PermissionUtils.requestPermissionsIfNeed(this);

        SharedPreferences sp = getSharedPreferences("brtc_config", MODE_PRIVATE);
        String user = sp.getString("Ulogin","");
        // A saved phone number means an earlier login succeeded, so init is skipped and the view
        // fields stay null.
        if(!user.equals("")){
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        }else{
            init();
        }

    }

    public void init() {
        etTel = findViewById(R.id.et_tel);
        etPswd = findViewById(R.id.et_pswd);
        tvGetVerify = findViewById(R.id.tv_get_verification);
        tvTimer = findViewById(R.id.tv_60s_time);
        tvProtocol = findViewById(R.id.tv_protocol);

        btnLogin = findViewById(R.id.btn_login);
        llPic = findViewById(R.id.ll_pic);
        privacyPolicyCb = findViewById(R.id.privacy_policy_check);

        verifyCodeView = new VerifyCodeView(this);
        // The back arrow drops the captcha panel without asking for an SMS again.
        verifyCodeView.getIv_back().setOnClickListener(v -> RemovePicLL(false));
        verifyCodeView.getIv_pic().setOnClickListener(v -> setNewCapture());
        verifyCodeView.setInputCompleteListener(new VerifyCodeView.InputCompleteListener() {
            @Override
            public void inputComplete() {
                JsonObject param = new JsonObject();
                param.addProperty("phone", uid);
                param.addProperty("code", verifyCodeView.getEditContent());
                getServlet(param, "/api/auth/service/checkCaptcha", response -> {
                    // A "0" flag means failure: the message is shown and a new picture is fetched
                    // so the user can retry.
                    if (response.substring(response.length() - 1).equals("0")) {
                        runOnUiThread(() -> Toast.makeText(LoginActivity.this, response.substring(0, response.length() - 1), Toast.LENGTH_LONG).show());
                        setNewCapture();
                    } else {
                        // A code-200 reply with empty or missing data arrives as "2001", so the
                        // payload "200" means the captcha passed.
                        if (response.substring(0, response.length() - 1).equals("200")) {
                            runOnUiThread(() -> RemovePicLL(true));
                        } else {
                            runOnUiThread(() -> Toast.makeText(LoginActivity.this, "图形验证失败", Toast.LENGTH_LONG).show());
                            setNewCapture();
                        }
                    }
                });
            }

            @Override
            public void invalidContent() {
            }
        });

        EditTextUtils.LoginListener(etTel, etPswd, tvGetVerify, btnLogin, privacyPolicyCb, this);

        SpannableString spannableString = new SpannableString("我已阅读并同意《用户服务协议》《用户隐私协议》");
        // Both spans share this one Intent, and each click overwrites the two extras before
        // starting MainActivity.
        Intent intent = new Intent(this, MainActivity.class);
        //协议名称修改先后顺序的话协议跳转的地址也需要同步修改
        ClickableSpan csUserServerProtocol = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                intent.putExtra("UserProtocol", "https://www.rtc-vendor.example/auth/protocol");
                intent.putExtra("UserProtocolName", "用户服务协议");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ContextCompat.getColor(LoginActivity.this, R.color.colorPrimary));
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan csUserPrivacyProtocol = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                intent.putExtra("UserProtocol", "https://www.rtc-vendor.example/default/auth/securityProtocol");
                intent.putExtra("UserProtocolName", "用户隐私协议");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ContextCompat.getColor(LoginActivity.this, R.color.colorPrimary));
                ds.setUnderlineText(false);
            }
        };
        // The prefix is 7 characters and each bracketed title is 8, so 7–15 covers the first title
        // and 15–23 covers the second, ending at the string's length of 23.
        spannableString.setSpan(csUserServerProtocol, 7, 15, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(csUserPrivacyProtocol, 15, 23, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        tvProtocol.setText(spannableString);
        // Without LinkMovementMethod, taps on the ClickableSpans would not reach their onClick.
        tvProtocol.setMovementMethod(LinkMovementMethod.getInstance());

        callingConfig = getSharedPreferences("brtc_config", MODE_PRIVATE);
    }

    //获取新图形验证码
    private void setNewCapture() {
        uid = etTel.getText().toString();
        final JsonObject param = new JsonObject();
        param.addProperty("phone", uid);
        getServlet(param, "/api/auth/service/captcha", response -> {
            // On success the payload is the captcha value; the first 22 characters are skipped and
            // the trailing flag "1" is dropped before Base64 decoding.
            if (response.substring(response.length() - 1).equals("0")) {
                runOnUiThread(() -> Toast.makeText(LoginActivity.this, response.substring(0, response.length() - 1), Toast.LENGTH_LONG).show());
            } else {
                byte[] decode = Base64.decode(response.substring(22, response.length() - 1), Base64.DEFAULT);

                Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                // The input is cleared and focused so the next entry starts over against the new
                // picture.
                runOnUiThread(() -> {
                    verifyCodeView.getEditText().requestFocus();
                    verifyCodeView.getEditText().setText("");
                    verifyCodeView.getIv_pic().setImageBitmap(bitmap);
                });
            }
        });
    }

    //从 LinearLayout 移除 图形验证码组件 并恢复组件初始化状态
    private void RemovePicLL(boolean success) {
        // Restores exactly what the "2002" branch of getVerify disabled.
        llPic.removeAllViews();
        etTel.setEnabled(true);
        etPswd.setEnabled(true);
        tvGetVerify.setClickable(true);
        btnLogin.setEnabled(true);
        // true comes only after the server accepts the captcha, so the SMS request is retried at
        // once.
        if (success) {
            getVerify();
        }
    }

    /**
     * Dispatches on the clicked view's id; views with other ids fall to the default and do
     * nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                uid = etTel.getText().toString();
                upswd = etPswd.getText().toString();
                // Returns only when both fields are empty; a single empty field is still sent to
                // the server.
                if (uid.length() == 0 && upswd.length() == 0) {
                    return;
                }
                JsonObject param = new JsonObject();
                param.addProperty("phone", uid);
                param.addProperty("sms_code", upswd);

                getServlet(param, "/api/auth/service/login", response -> {
                    if (response.substring(response.length() - 1).equals("0")) {
                        runOnUiThread(() -> Toast.makeText(LoginActivity.this, response.substring(0, response.length() - 1), Toast.LENGTH_LONG).show());
                    } else {
                        // On success the payload is the value of "du" or "captcha" from the
                        // reply's data, or "200" when data was empty, and it is saved as "Utoken".
                        String token = response.substring(0, response.length() - 1);
                        runOnUiThread(() -> {
                            Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                            SharedPreferences sp = getSharedPreferences("brtc_config", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("Ulogin", uid);//存入用户，可用于自动登陆
                            editor.putString("Utoken", token);//存入token
                            editor.apply();
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            if (timer != null) {
                                timer.cancel();
                            }
                            finish();
                        });

                    }
                });
                break;
            case R.id.tv_get_verification:
                getVerify();
                break;
            default:
                break;
        }
    }

    //获取验证码
    private void getVerify() {
        // The flag is cleared in the callback, so a second tap before the reply arrives is
        // ignored.
        if (isGettingVerificationCode) return;
        isGettingVerificationCode = true;

        uid = etTel.getText().toString();
        final JsonObject param = new JsonObject();
        param.addProperty("phone", uid);

        getServlet(param, "/api/auth/service/sms", response -> {
            if (response.substring(response.length() - 1).equals("0")) {
                runOnUiThread(() -> Toast.makeText(LoginActivity.this, response.substring(0, response.length() - 1), Toast.LENGTH_LONG).show());
            } else {
                String payload = response.substring(0, response.length() - 1);
                if (payload.equals("200")) {
                    runOnUiThread(() -> {
                        // If the countdown is already showing, a late success reply must not start
                        // a second timer.
                        if (tvGetVerify.getVisibility() == View.GONE) return;
                        Toast.makeText(LoginActivity.this, "验证码发送成功", Toast.LENGTH_SHORT).show();
                        tvGetVerify.setVisibility(View.GONE);
                        tvTimer.setVisibility(View.VISIBLE);
                        // 59000 ms at 1000 ms steps; the first tick at about 59000 ms shows 59000
                        // / 1000 + 1 = "60s", and arithmetic happens before string concatenation.
                        timer = new CountDownTimer(59000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                tvTimer.setText(millisUntilFinished / 1000 + 1 + "s");
                            }

                            @Override
                            public void onFinish() {
                                tvGetVerify.setVisibility(View.VISIBLE);
                                tvTimer.setVisibility(View.GONE);
                            }
                        };
                        timer.start();
                    });
                } else {
                    // "20021" from getServlet leaves payload "2002": the server wants a captcha
                    // first, so the form is locked until RemovePicLL runs.
                    if (payload.equals("2002")) {
                        runOnUiThread(() -> {
                            llPic.addView(verifyCodeView);
                            etTel.setEnabled(false);
                            etPswd.setEnabled(false);
                            tvGetVerify.setClickable(false);
                            btnLogin.setEnabled(false);
                        });
                        // Called outside runOnUiThread; only the view changes above are posted to
                        // the UI thread.
                        setNewCapture();
                    }
                }
            }
            // Reached on both the failure and the success paths of this callback, including
            // network errors, which arrive as a "0" flag.
            isGettingVerificationCode = false;
        });
    }

    //网络请求
    private void getServlet(JsonObject thisJsonObject, String url, final DemoConstants.RequestCallBack<String> callBack) {
        // Posts the JSON and turns the reply into a flag string. Code 200 with data [] or with
        // neither field gives "2001", code 200 with captcha or du gives that value + "1", code
        // 2002 gives "20021", and any other code gives msg + "0", as does a failed request. For
        // example, "20021" yields payload "2002".
        String appUrl = DemoConstants.getAppMode(this);
        // appUrl is only logged; the request URL is built from "finalUrl" below.
        Log.d("DeBugByCC", ".():" + " url " + appUrl);
        // HTML escaping is off, so characters such as '=' or '<' in values are sent as they are.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String message = gson.toJson(thisJsonObject);
        // A stored "finalUrl" takes priority over the "appUrl" manifest meta-data, and the
        // endpoint path is appended to either one.
        AsyncHttpURLConnection requestLogin = new AsyncHttpURLConnection(AsyncHttpURLConnection.HTTPMETHOD.POST, callingConfig.getString("finalUrl", DemoConstants.getAppMetaDataString(this, "appUrl")) + url,
                message, new AsyncHttpURLConnection.AsyncHttpEvents() {
            @Override
            public void onHttpError(Exception e) {
                callBack.result("网络请求失败" + "0");
            }

            @Override
            public void onHttpComplete(String response) {
                JsonObject source = new JsonParser().parse(response).getAsJsonObject();
                // Only the status code is logged; the body may carry the login token
                Log.d("DeBugByCC", ".():" + " code " + source.get("code"));
                if (source.get("code").getAsInt() == 200) {
                    // Compares the serialized data element, so only an empty JSON array counts
                    // here; any other shape is read as an object.
                    if (source.get("data").toString().equals("[]")) {
                        callBack.result("2001");
                    } else {
                        JsonObject data = source.getAsJsonObject("data");

                        // captcha is checked before du, so a reply holding both returns the
                        // captcha value.
                        if (data.get("captcha") != null) {
                            String captcha = data.get("captcha").getAsString();
                            callBack.result(captcha + "1");
                        }
                        else if (data.get("du") != null) {
                            String du = data.get("du").getAsString();
                            callBack.result(du + "1");
                        } else {
                            callBack.result("2001");
                        }
                    }
                } else {

                    if (source.get("code").getAsInt() == 2002) {
                        callBack.result("20021");
                    } else {
                        // Every non-200, non-2002 code is reported through the server's msg text.
                        String msg = source.get("msg").getAsString();
                        callBack.result(msg + "0");
                    }

                }
            }
        }, 3000);
        // The body is the Gson JSON text, so the server must be told its type.
        requestLogin.setContentType("application/json");
        requestLogin.send();
    }

}
