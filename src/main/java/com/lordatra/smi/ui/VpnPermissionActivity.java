package com.lordatra.smi.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.Toast;

import com.lordatra.smi.wrapper.SmiVPNHandler;

import app.report.upload.VpnManager;

import tv.ip.conectaai.R;

/** Asks the user's VPN consent for the sponsored tunnel and, once given, starts it. */
public class VpnPermissionActivity extends Activity {
    public static final int REQUEST_VPN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN);
        } else {
            onActivityResult(REQUEST_VPN, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN) {
            if (resultCode == RESULT_OK) {
                VpnManager.isPending = true;
                SmiVPNHandler.startServiceCompat(this, SmiVPNHandler.createConnectIntent(this));
            } else {
                Toast.makeText(this, R.string.vpn_permission_denied, Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }
}
