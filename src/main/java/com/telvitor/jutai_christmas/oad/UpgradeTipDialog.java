/*
 * Shows a confirm dialog asking to upgrade the light at mac and, on OK, opens FwUpgradeDialog for
 * it. Nothing is shown while FwUpgradeDialog.showing is true, which stays set until that dialog is
 * dismissed.
 */
package com.telvitor.jutai_christmas.oad;

import android.content.Context;
import android.view.View;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.dialog.ConfirmDialog;
import com.telvitor.jutai_christmas.ttc.TtcDialog;

public class UpgradeTipDialog {
    public static void show(final Context context, final String mac) {
        if (FwUpgradeDialog.showing) {
            return;
        }

        ConfirmDialog.show(context, false, context.getString(R.string.oad_tip_dialog_title), context.getString(R.string.oad_tip_dialog_message), new TtcDialog.DialogClickListener() {
            @Override
            public void click(View view) {
                if (view.getId() == R.id.tv_dialog_ok) {
                    new FwUpgradeDialog(context, mac).show();
                }
            }
        });
    }
}
