/*
 * Screen whose button opens an email composer with a fixed recipient and the YogaGuru string as
 * subject. It also opens and closes an analytics session with the activity's start and stop.
 */
package com.soldaria.yogacom.pro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;

public class BeGuruActivity extends TrackedActivity {

    private Button mContactUsBtn;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.be_guru);

        mContactUsBtn = (Button)findViewById(R.id.contactUs);
        mContactUsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The message/rfc822 type limits the offered apps to those that handle email.
                sendIntent.setType("message/rfc822");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@company.example"});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.YogaGuru));
                // createChooser shows a picker titled with SendWith on every click instead of
                // using a default app.
                startActivity(Intent.createChooser(sendIntent, getString(R.string.SendWith)));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
