/*
 * Login screen that checks the user name and password, sends them through HttpRestClient and, on
 * success, saves the session in the "login" preferences. It then fetches the properties and the
 * area list in parallel and writes each to a file through Controller. Once both have succeeded, it
 * opens MainActivity via the handler. A stored isFirst of false skips all this and opens
 * MainActivity straight from onCreate. The is*Succeed and is*Finish flags are shared by the two
 * request callbacks and decide which one closes the dialog and moves on.
 */
package com.dorroria.eduinfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorroria.Controller;
import com.dorroria.http.HttpRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A login screen that offers login via user name/password.
 */
public class LoginActivity extends Activity {

    /**
     * Dummy credentials.
     */
    @SuppressWarnings("unused")
    private static final String[] DUMMY_CREDENTIALS = new String[]{
            "foo@example.com:hello", "bar@example.com:world"
    };

    private final String TAG = "LoginActivity";

    // UI references.
    private EditText mUserNameView;
    private EditText mPasswordView;
    private String mUserName;
    private String mPassword;

    /**
     * Set in attemptLogin before any request starts, so every callback that dismisses it finds it
     * assigned.
     */
    private Dialog loadDialog;

    private Controller controller;

    /**
     * Both are filled from the login response and passed to MainActivity by the handler.
     */
    private String sessionId;
    private String areaCode;

    /**
     * Written by the callbacks of loadProperties and loadAreaInfo; a Finish flag is set in
     * onFinish, after that request's success or failure callback has run.
     */
    private boolean isProSucceed;
    private boolean isProFinish;
    private boolean isAreaSucceed;
    private boolean isAreaFinish;

    /**
     * Read from the preferences in onCreate; the stored value stays true until both follow-up
     * requests of a login have succeeded.
     */
    private boolean isFirst = true;

    private long mExitTime = 0;

    @Override
    protected void onStop() {
        super.onStop();
        // The activity finishes whenever it stops being visible, so it is not kept behind
        // FindPswdActivity or MainActivity.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "--->>onCreate");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        SharedPreferences pf = getSharedPreferences("login", MODE_PRIVATE);

        // These defaults are only placeholders; attemptLogin overwrites both fields from the form
        // before any request is sent.
        mUserName = pf.getString("username", "sampleuser");
        mPassword = pf.getString("password", "PASSWORD_PLACEHOLDER");

        // Set up the login form.

        setContentView(R.layout.activity_login);

        mUserNameView = (EditText) findViewById(R.id.username);

        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Fires for the form's login IME action and for IME_NULL, which the Enter key
                // produces.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        findViewById(R.id.forget_pwd_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, FindPswdActivity.class);
                startActivity(intent);
                finish();
            }
        });

        controller = new Controller(this);

        SharedPreferences spf = getSharedPreferences("login", MODE_PRIVATE);
        // isFirst is written false only by the handler after a complete login, so a stored false
        // means the session and both data files were saved earlier.
        isFirst = spf.getBoolean("isFirst", true);
        mUserNameView.setText(spf.getString("username", ""));
        Log.d("UIApp", "" + isFirst);
        // MainActivity then gets no isFirst extra and reads areaCode and sessionId from these same
        // preferences.
        if (!isFirst) {
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Attempts to sign in with the account entered in the login form.
     * If a field is empty, the error is shown and no login attempt is made.
     */
    public void attemptLogin() {

        // Reset errors.
        mUserNameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mUserName = mUserNameView.getText().toString().trim();
        // Both values are trimmed, so a field holding only spaces counts as empty below.
        mPassword = mPasswordView.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check that a password was entered.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check that a user name was entered.
        if (TextUtils.isEmpty(mUserName)) {
            // This check runs after the password check, so when both fields are empty the focus
            // lands on the user name.
            mUserNameView.setError(getString(R.string.error_field_required));
            focusView = mUserNameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress dialog and send the login request.
            loadDialog = controller.createLoadDialog();
            TextView messageTV = (TextView) loadDialog.findViewById(R.id.message);
            messageTV.setText(R.string.login_progress_signing_in);
            // The request is asynchronous: attemptLogin returns at once and the callbacks later
            // dismiss loadDialog, which is why it is kept in a field.
            HttpRestClient.login(mUserName, mPassword, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    super.onSuccess(jsonObject);
                    // The string form is only printed; the switch below reads the same key again
                    // as an int, with -1 when it is missing.
                    String result = jsonObject.optString("result").trim();
                    System.out.println("--LoginActivity-->>" + result);

                    // 0 shows the wrong-password toast, 1 continues the login, and any other
                    // value, or none, only closes the dialog.
                    switch (jsonObject.optInt("result", -1)) {
                        case 0:
                            loadDialog.dismiss();
                            Toast.makeText(LoginActivity.this, getString(R.string.error_incorrect_password), Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            areaCode = jsonObject.optString("areaCode").trim();
                            sessionId = jsonObject.optString("sessionId").trim();

                            // commit() writes synchronously, so the session is stored before the
                            // follow-up requests start. The saved password key is removed.
                            // isFirst=false is stored only once both requests have succeeded.
                            SharedPreferences pf = getSharedPreferences("login", MODE_PRIVATE);
                            pf.edit()
                                    .putString("username", mUserName.trim())
                                    .remove("password")
                                    .putString("areaCode", areaCode)
                                    .putString("sessionId", sessionId)
                                    .commit();//保存用户登陆信息

                            // Both requests run at once. Each callback checks the other's flag, so
                            // whichever completes second moves on. MainActivity opens only when
                            // both succeed, and the dialog closes only when both have finished.
                            // The flags start clear, whatever an earlier attempt left.
                            isProSucceed = isProFinish = isAreaSucceed = isAreaFinish = false;
                            loadProperties(areaCode, sessionId);
                            loadAreaInfo(areaCode, sessionId);
                            break;
                        default:
                            loadDialog.dismiss();
                            break;
                    }

                }

                @Override
                public void onFailure(Throwable throwable, String s) {
                    super.onFailure(throwable, s);
                    // A failed login request closes the dialog and leaves the stored preferences
                    // untouched.
                    loadDialog.dismiss();
                    Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                }

            });
        }
    }

    /**
     * Fetches the properties JSON for the area and saves it to the "properties" file that
     * MainActivity.loadLocalInfo reads back; it relies on the flags having been cleared, as
     * attemptLogin does.
     */
    public void loadProperties(final String areaCode, String sessionId) {
        HttpRestClient.getProperties(areaCode, sessionId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                super.onSuccess(jsonObject);
                Log.d(TAG, jsonObject.toString());
                // The file is written before the success flag is set, and the same holds for the
                // area file, so both files exist by the time the handler opens MainActivity.
                controller.writeFile(jsonObject.toString(),"properties");

                isProSucceed = true;
                // If the area request succeeded first, this callback is the second success and
                // triggers the move to MainActivity; otherwise the area callback will.
                if (isAreaSucceed) {
                    Message msg = Message.obtain();
                    msg.obj = true;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                isProSucceed = false;
                // The failure toast is shown here only when the area request has already finished.
                if (isAreaFinish) {
                    Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Set in onFinish, after this request's own success or failure callback; whichever
                // request finishes second closes the dialog.
                isProFinish = true;
                if (isAreaFinish) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * Mirror of loadProperties for the area list: the response is a JSON array, saved to the
     * "area" file, with the roles of the two flag pairs swapped.
     */
    public void loadAreaInfo(final String areaCode, String sessionId){
        HttpRestClient.getAreaInfo(areaCode, sessionId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray jsonArray) {
                super.onSuccess(jsonArray);
                Log.d(TAG, jsonArray.toString());
                // MainActivity.loadLocalInfo parses this file back into its AreaEntity.
                controller.writeFile(jsonArray.toString(), "area");

                isAreaSucceed = true;
                if (isProSucceed) {
                    Message msg = Message.obtain();
                    msg.obj = true;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                isAreaSucceed = false;
                if (isProFinish) {
                    Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                isAreaFinish = true;
                if (isProFinish) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * Created as a field initializer while the activity is built on the main thread, so
     * handleMessage runs on that thread's looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Both senders set obj to true, so this branch is the one taken.
            boolean isSucceed = (Boolean) msg.obj;
            if (isSucceed) {
                // commit writes isFirst=false synchronously before MainActivity starts, so the
                // next LoginActivity.onCreate goes straight to MainActivity.
                getSharedPreferences("login", MODE_PRIVATE).edit().putBoolean("isFirst", false).commit();
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                // These extras make MainActivity take areaCode and sessionId from the intent
                // instead of reading the preferences.
                intent.putExtra("isFirst", true);
                intent.putExtra("areaCode",areaCode);
                intent.putExtra("sessionId", sessionId);
                startActivity(intent);
                finish();
            }
        }
    };

}
