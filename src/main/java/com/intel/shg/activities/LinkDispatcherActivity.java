/*
 * Receives a link intent in a fullscreen window and passes its data URI to the application's
 * handleReceivedUri for routing. It finishes in both cases, even when no URI is present.
 */
package com.intel.shg.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.intel.shg.SHGApplication;

import app.ui.base.BaseActivity;

public class LinkDispatcherActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        handleIntent(getIntent());
    }

    public void handleIntent(Intent intent) {
        Uri uri = intent.getData();

        if (uri == null) {
            finish();
        } else {
            SHGApplication app = (SHGApplication) getApplication();
            app.handleReceivedUri(this, uri);

            finish();
        }
    }
}
