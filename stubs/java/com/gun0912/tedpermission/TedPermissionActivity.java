// Stand-in for TedPermission 1.0.x's permission activity: requests the permissions and reports to the listener.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * If some permission is refused and a denied message was set, the message is shown first and the
 * listener hears onPermissionDenied when it is closed.
 */
public class TedPermissionActivity extends Activity {

    static final String EXTRA_PERMISSIONS = "tedpermission.permissions";
    static final String EXTRA_DENIED_MESSAGE = "tedpermission.deniedMessage";
    private static final int REQUEST_PERMISSIONS = 10;

    /** The listener of the last check() that had to ask. */
    static PermissionListener listener;

    private String[] permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (savedInstanceState == null) {
            requestPermissions(permissions, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] requested, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS) return;
        final ArrayList<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        final PermissionListener target = listener;
        listener = null;
        if (denied.isEmpty()) {
            target.onPermissionGranted();
            finish();
            return;
        }
        String deniedMessage = getIntent().getStringExtra(EXTRA_DENIED_MESSAGE);
        if (deniedMessage == null) {
            target.onPermissionDenied(denied);
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(deniedMessage)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        target.onPermissionDenied(denied);
                        finish();
                    }
                })
                .show();
    }
}
