/*
 * Shows a rename dialog for a light or group item, with the edit box prefilled with its current
 * name. OK rejects an empty name and closes quietly when the name is unchanged. A taken name is
 * rejected by checking GroupDB or LightDB according to isGroup. Otherwise the new name is attached
 * to the clicked view as a tag and passed to the caller's listener, which also receives the cancel
 * click and must tell the two apart by view id.
 */
package com.telvitor.jutai_christmas.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.db.GroupDB;
import com.telvitor.jutai_christmas.db.LightDB;
import com.telvitor.jutai_christmas.entity.Exitem;
import com.telvitor.jutai_christmas.ttc.TtcDialog;
import com.telvitor.jutai_christmas.util.Utoast;

public class UpdateNameDialog {
    public static void show(final Context context, String showName, final Exitem exitem, final TtcDialog.DialogClickListener listener) {
        final TtcDialog ttcDialog = TtcDialog
                .newInstance(context, R.layout.dialog_update_name, R.style.dialog_long_click)
                .setDimAmount(0.6f)
                .setCancelable(true)
                .putText(R.id.tv_dialog_update_name_title, showName + ":" + exitem.getName());

        final EditText etName = (EditText) ttcDialog.getView(R.id.et_dialog_update_name);
        etName.setText(exitem.getName());
        // Puts the cursor after the last character so typing continues the existing name.
        etName.setSelection(exitem.getName().length());

        // The cancel button goes straight to the caller's listener, so that listener sees a view
        // without the name tag for cancel.
        ttcDialog.putClickListener(R.id.tv_dialog_update_name_cancel, listener, true);
        ttcDialog.putClickListener(R.id.tv_dialog_update_name_ok, new TtcDialog.DialogClickListener() {
            @Override
            public void click(View view) {
                String newName = etName.getText().toString();
                if (TextUtils.isEmpty(newName)) {
                    Utoast.show(context, R.string.name_can_not_be_null);
                    return;
                }
                // An unchanged name closes the dialog without calling the listener, so the caller
                // gets no notice in that case.
                if (newName.equals(exitem.getName())) {
                    ttcDialog.dismiss();
                    return;
                }

                boolean existed;
                // The name is checked only against items of the same kind, so a light may take a
                // name a group already uses and the reverse.
                if (exitem.isGroup()) {
                    existed = GroupDB.isExisted(context, newName);
                    if (existed) {
                        Utoast.show(context, R.string.group_name_is_already_existing);
                        return;
                    }
                } else {
                    existed = LightDB.isExisted(context, newName);
                    if (existed) {//已经存在灯具昵称。无法再次修改为这个名字
                        Utoast.show(context, R.string.light_name_exists);
                        return;
                    }
                }

                //新名字放在tag中交给监听处理
                view.setTag(R.id.et_dialog_update_name,newName);
                // Nothing here stores the new name; the listener reads it from the tag keyed by
                // the edit box id, and the dialog closes only after the listener returns.
                listener.click(view);
                ttcDialog.dismiss();
            }
        }, false);

        ttcDialog.show();
    }

}
