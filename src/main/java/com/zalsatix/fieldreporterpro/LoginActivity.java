/*
 * Starts the app: with a stored session it goes straight to MainActivity; otherwise it shows the
 * key form and signs in off the UI thread, moving on when the reply starts with "success" and
 * showing the reply text otherwise.
 */
package com.zalsatix.fieldreporterpro;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.fieldreport.FieldReportApi;

/**
 * The launcher: opens the main screen when a session is stored, else signs in with a connect key.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (FieldReportApi.loadSession(this) != null) {
            openMain();
            return;
        }
        setContentView(R.layout.login_layout);
        final EditText keyInput = findViewById(R.id.login_key);
        final TextView statusView = findViewById(R.id.login_status);
        findViewById(R.id.login_button).setOnClickListener(v -> {
            // Without a network the tap only shows a toast, and no request is made.
            if (!FieldReportApi.isNetworkAvailable(this)) {
                Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_LONG).show();
                return;
            }
            final String key = keyInput.getText().toString().trim();
            statusView.setText("Signing in...");
            new Thread(() -> {
                // String.valueOf turns a null reply into "null", which fails the success check and
                // is shown as status text.
                final String res = String.valueOf(FieldReportApi.authenticate(this, key, "new", null));
                // Views may only be touched on the UI thread, so the outcome is posted back to it.
                runOnUiThread(() -> {
                    if (res.startsWith("success")) {
                        openMain();
                    } else {
                        statusView.setText(res);
                    }
                });
            }).start();
        });
    }

    /**
     * finish takes the login screen off the back stack, so Back from the main screen leaves the
     * app.
     */
    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
