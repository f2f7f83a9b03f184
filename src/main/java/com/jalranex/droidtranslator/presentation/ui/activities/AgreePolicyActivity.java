/*
 * Shows the policy text and, when the agree button is tapped, logs an analytics event, records
 * that the agreement was read, and opens MainActivity as the only activity of a new task.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.util.AnalyticsTracker;
import com.jalranex.droidtranslator.util.AppPreferences;

public class AgreePolicyActivity extends AppCompatActivity {

    private Button agreeButton;
    private TextView contentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agree_policy_screen);

        contentText = findViewById(R.id.tv_agree_content);
        // Without a link movement method, links in the policy text would render but not respond to
        // taps.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        agreeButton = findViewById(R.id.btn_agree_policy);

        agreeButton.setOnClickListener(view -> {
            AnalyticsTracker.getInstance().sendEvent("other", "AgreeAndContinue", "AgreePolicyActivity");
            AppPreferences.setAgreementRead(this, true);
            openMainActivity();
        });
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes this screen from the back stack, so Back from
        // MainActivity cannot return to the agreement.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
