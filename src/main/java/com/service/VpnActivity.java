package com.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Layout-less activity that asks for the system VPN consent, starts the VPN service once it is
 * granted and finishes either way.
 */
public class VpnActivity extends AppCompatActivity {
    private static final int REQUEST_VPN_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity already has the consent dialog pending; its result arrives later.
        if (savedInstanceState != null) {
            return;
        }
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN_PERMISSION);
        } else {
            // Consent was already given
            onConsent(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN_PERMISSION) {
            onConsent(resultCode == RESULT_OK);
        }
    }

    /**
     * Declined consent starts nothing.
     */
    private void onConsent(boolean granted) {
        if (granted) {
            VpnManager.start(this);
        }
        finish();
    }
}
