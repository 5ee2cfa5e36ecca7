/*
 * AlertDialog that asks for a new group name, checks it against GroupDB and reports the result
 * through OnDialogDisMissListener; it never inserts the group itself. Determine trims the input:
 * an empty name shows a toast with no callback, a taken name calls back with false and null plus a
 * toast, and a fresh name calls back with true and a new Exitem, then dismisses. The dialog stays
 * open after either failure.
 */
package com.telvitor.jutai_christmas.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.db.GroupDB;
import com.telvitor.jutai_christmas.entity.Exitem;

public class LightGroupDialog extends AlertDialog implements View.OnClickListener {

    private EditText mEtCreate;

    private Context mContext;

    private OnDialogDisMissListener mOnDialogDisMissListener;

    public LightGroupDialog(Context context, OnDialogDisMissListener listener) {
        super(context);
        this.mContext = context;
        // Transparent window background; a placeholder EditText is set as the view before onCreate
        // swaps in the real layout.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setView(new EditText(context));
        mOnDialogDisMissListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom layout replaces the content, so view lookups must follow this call.
        setContentView(R.layout.dialog_lightgroup);
        initView();
    }

    private void initView() {
        mEtCreate = findViewById(R.id.lightgroup_dialog_et);
        TextView cancel = findViewById(R.id.lightgroup_dialog_tv_cancel);
        TextView determine = findViewById(R.id.lightgroup_dialog_tv_determine);

        cancel.setOnClickListener(this);
        determine.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lightgroup_dialog_tv_cancel:
                dismiss();
                break;
            case R.id.lightgroup_dialog_tv_determine:
                dealSave();
                break;
        }
    }

    /**
     * Validates the trimmed name; only a non-empty, unused name closes the dialog.
     */
    private void dealSave() {
        String name = mEtCreate.getText().toString().trim();
        if (!name.equals("")) {
            if (!GroupDB.isExisted(mContext, name)) {
                Exitem exitem = new Exitem(name, "");
                // The listener gets an Exitem holding only the name and decides itself whether to
                // save it.
                mOnDialogDisMissListener.onDialogDisMiss(true, exitem);
                dismiss();
            } else {
                mOnDialogDisMissListener.onDialogDisMiss(false,null);
                Toast.makeText(mContext, R.string.group_name_is_already_existing, Toast
                        .LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mContext, R.string.group_name_can_not_be_null, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Reports whether the name can be used and, if so, the item built from it.
     */
    public interface OnDialogDisMissListener {
        void onDialogDisMiss(boolean canBeCreate,Exitem exitem);
    }

}
