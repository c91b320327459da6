/*
 * Screen reached from the login form: tapping its button places a phone call to a fixed number,
 * and tapping the background goes back to LoginActivity.
 */
package com.dorroria.eduinfo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class FindPswdActivity extends Activity implements View.OnClickListener{

    private final String TEL_NUMBER = "4001234567";

    private FrameLayout telLayout;
    private Button telBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pswd);

        initView();
    }

    private void initView() {
        telLayout = (FrameLayout) findViewById(R.id.tel_bg);
        telLayout.setOnClickListener(this);

        telBtn = (Button) findViewById(R.id.tel_btn);
        telBtn.setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tel_btn:
                // ACTION_CALL dials at once rather than opening the dialer, so the app needs the
                // call permission granted.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel://"+TEL_NUMBER));
                startActivity(intent);
                break;
            case R.id.tel_bg:
                // LoginActivity finishes itself whenever it stops, so a fresh instance is started
                // here and this screen is closed instead of being popped back to.
                Intent intentBack = new Intent(FindPswdActivity.this, LoginActivity.class);
                startActivity(intentBack);
                finish();
                break;
            default:
                break;
        }
    }
}
