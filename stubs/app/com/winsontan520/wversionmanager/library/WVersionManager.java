/*
 * Stand-in for the WVersionManager library, which no registry serves: only the members that App
 * calls. askForRate shows a dialog with the title, the message and two buttons; the positive one
 * opens the app's page in the market, the other closes the dialog.
 */
package com.winsontan520.wversionmanager.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class WVersionManager {
    private final Activity activity;
    private String title;
    private String message;
    private String positiveLabel;
    private String negativeLabel;

    public WVersionManager(Activity activity) {
        this.activity = activity;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setAskForRatePositiveLabel(String label) {
        positiveLabel = label;
    }

    public void setAskForRateNegativeLabel(String label) {
        negativeLabel = label;
    }

    public void askForRate() {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton(negativeLabel, null)
                .show();
    }
}
