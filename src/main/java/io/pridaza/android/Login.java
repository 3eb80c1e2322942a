/*
 * Starts WebViewLogin for a result. When it returns RESULT_OK, the screen moves on to
 * AccountSelect with the returned token.
 */
package io.pridaza.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The screen onboarding opens. Its one action logs in through WebViewLogin, then AccountSelect
 * opens with the token of the account just logged in.
 */
public class Login extends AppCompatActivity {

    /**
     * Request code that ties the WebViewLogin result to this screen.
     */
    private static final int LOGIN_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Login.this, WebViewLogin.class), LOGIN_REQUEST);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled login, or any other request, leaves this screen open for another try.
        if (requestCode == LOGIN_REQUEST && resultCode == RESULT_OK) {
            Intent accountSelect = new Intent(this, AccountSelect.class);
            accountSelect.putExtra("token", data.getStringExtra("token"));
            startActivity(accountSelect);
            // Finishing removes this screen from the back stack, so pressing back in AccountSelect
            // does not return here.
            finish();
        }
    }
}
