/*
 * Static helper that shows a modal number picker dialog, which can't be cancelled and runs from 0
 * to maxValue, and reports the chosen value. show builds the TtcDialog, primes the picker and
 * attaches one click handler to both OK and Cancel. Only OK reaches the listener, and either
 * button closes the dialog. changeNpSep recolours the picker's divider line through reflection.
 */
package com.telvitor.jutai_christmas.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.ttc.TtcDialog;

import java.lang.reflect.Field;

public class NumberPickerDialog {
    public static void show(Context context, int maxValue, int oldValue,
                            final NumberPickerDialogOkListener listener) {
        final TtcDialog npDialog = TtcDialog.newInstance(context, R.layout.dialog_number_picker, R.style.dialog_input_password)
                .setDimAmount(0.3f)
                .setCancelable(false);
        final NumberPicker np = (NumberPicker) npDialog.getView(R.id.np_dialog_timer);
        np.setMinValue(0);
        np.setMaxValue(maxValue);
        np.setValue(oldValue);
        changeNpSep(np);
        np.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);                                                                             //平时不被键盘的弹出影响原界面

        npDialog.putClickListenerToViewArray(new TtcDialog.DialogClickListener() {
            @Override
            public void click(View v) {
                // The listener is called only from this branch, so it has to be non-null by the
                // time OK can be tapped.
                if (v.getId() == R.id.tv_dialog_timer_ok)
                    listener.ok(np.getValue());
                npDialog.dismiss();
            }
        }, R.id.tv_dialog_timer_ok, R.id.tv_dialog_timer_cancel);
        npDialog.show();
    }

    /**
     * Looks up NumberPicker's private mSelectionDivider field by name and swaps in a dark gray
     * drawable. If the platform has no such field, the loop ends without a change, and reflection
     * failures are only printed.
     */
    private static void changeNpSep(NumberPicker picker) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                try {
                    pf.setAccessible(true);
                    pf.set(picker, new ColorDrawable(Color.DKGRAY));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    public interface NumberPickerDialogOkListener {
        void ok(int value);
    }
}
