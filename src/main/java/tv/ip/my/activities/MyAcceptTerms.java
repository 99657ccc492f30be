package tv.ip.my.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.data.ChatDatabase;

import tv.ip.conectaai.R;

/**
 * Shows the terms of use. Accepting stores the accepted revision under accepted_terms_version and
 * answers -1 (RESULT_OK); declining answers 999, on which the caller closes the app.
 */
public class MyAcceptTerms extends AppCompatActivity {
    public static final int RESULT_DECLINED = 999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept_terms);
        String revision = getIntent().getStringExtra("revision");
        final String accepted = revision != null ? revision : getString(R.string.terms_revision);
        findViewById(R.id.btn_accept_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatDatabase.getInstance().setString("accepted_terms_version", accepted);
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.btn_decline_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_DECLINED);
                finish();
            }
        });
    }
}
