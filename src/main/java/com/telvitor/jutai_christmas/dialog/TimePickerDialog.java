/*
 * Static helper that shows a cancelable timer editor anchored to the bottom: a 12-hour time
 * picker, an on/off choice, seven repeat-day boxes and nine light-mode labels. show fills the
 * views from the caller's values. On OK it packs the repeat boxes back into an int and passes it,
 * together with the selected mode, to TimePickerDialogOkListener.ok, and the dialog closes only
 * when ok returns true. The selected mode lives in the static field mode, which show resets and
 * setTextBg updates, so dialogs open at the same time share it. getNps and changeNpSep restyle the
 * picker's inner NumberPicker dividers through reflection.
 */
package com.telvitor.jutai_christmas.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.constans.FunMode;
import com.telvitor.jutai_christmas.ttc.TtcDialog;
import com.telvitor.jutai_christmas.util.ScreenUtil;
import com.telvitor.jutai_christmas.util.Udata;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TimePickerDialog {
    private static final int REPEAT_COUNT = 7;//重复的周期数
    /**
     * Shared by every show call: set from initMode when a dialog opens and overwritten on each
     * label tap, so its starting value matters only before the first show.
     */
    private static int mode = FunMode.Combination.cmd;

    /**
     * initMode must be a cmd value that FunMode.findByCmd can resolve, because its ordinal picks
     * the label to highlight.
     */
    public static void show(final Context context, int oldHour, int oldMinute, boolean switchOn, int repeatDayBits, int initMode,
                            final TimePickerDialogOkListener listener) {
        final TtcDialog npDialog = TtcDialog.newInstance(context, R.layout.dialog_timer_picker, R.style.dialog_long_click)
                .setWindowAnimation(R.style.anim_bottom)
                .setWH(ScreenUtil.getScreenWidth(context), -1)
                .setPositionAndAlpha(Gravity.BOTTOM, 0, 0, 1f)
                .setDimAmount(0.6f)
                .setCancelable(true);
        // Back press or an outside touch reaches listener.cancel(). The Cancel button calls it
        // itself, as dismiss() does not reach this listener.
        npDialog.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.cancel();
            }
        });
        final TimePicker timePicker = (TimePicker) npDialog.getView(R.id.tp_dialog_timer);
        final RadioButton switchOnRb = (RadioButton) npDialog.getView(R.id.switchon_rb_dialog_timer);
        final RadioButton switchOffRb = (RadioButton) npDialog.getView(R.id.switchoff_rb_dialog_timer);
        // Index i of this array is flag i of the repeat bits, both when loading and when saving.
        final CheckBox[] cbs = new CheckBox[]{
                (CheckBox) npDialog.getView(R.id.cb_timer_repeat_0),
                (CheckBox) npDialog.getView(R.id.cb_timer_repeat_1),
                (CheckBox) npDialog.getView(R.id.cb_timer_repeat_2),
                (CheckBox) npDialog.getView(R.id.cb_timer_repeat_3),
                (CheckBox) npDialog.getView(R.id.cb_timer_repeat_4),
                (CheckBox) npDialog.getView(R.id.cb_timer_repeat_5),
                (CheckBox) npDialog.getView(R.id.cb_timer_repeat_6)};

        // The order must match FunMode's constant order: the initial highlight uses a FunMode
        // ordinal as an index here, and setTextBg maps a tapped index back through
        // FunMode.values().
        final TextView[] tvs = new TextView[]{
                (TextView) npDialog.getView(R.id.tv_combination),
                (TextView) npDialog.getView(R.id.tv_waves),
                (TextView) npDialog.getView(R.id.tv_sequential),
                (TextView) npDialog.getView(R.id.tv_slo),
                (TextView) npDialog.getView(R.id.tv_chasing),
                (TextView) npDialog.getView(R.id.tv_fade),
                (TextView) npDialog.getView(R.id.tv_twinkle),
                (TextView) npDialog.getView(R.id.tv_steady),
                (TextView) npDialog.getView(R.id.tv_keep)
        };

//        初始模式
        mode = initMode;
        // For example, an initMode whose FunMode has ordinal 3 highlights tvs[3], the tv_slo
        // label; only styling happens here, because mode already holds initMode.
        int i = FunMode.findByCmd(initMode).ordinal();
        tvs[i].setTextColor(context.getResources().getColor(R.color.scan_font_blue));
        tvs[i].setBackground(ContextCompat.getDrawable(context, R.drawable.timer_mode_bg));

        // Each label passes its own index, so setTextBg can highlight it and store the matching
        // mode.
        tvs[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextBg(context, tvs, 0);
            }
        });
        tvs[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextBg(context, tvs, 1);
            }
        });
        tvs[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextBg(context, tvs, 2);
            }
        });
        tvs[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextBg(context, tvs, 3);
            }
        });
        tvs[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextBg(context, tvs, 4);
            }
        });
        tvs[5].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextBg(context, tvs, 5);
            }
        });
        tvs[6].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextBg(context, tvs, 6);
            }
        });
        tvs[7].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextBg(context, tvs, 7);
            }
        });
        tvs[8].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextBg(context, tvs, 8);
            }
        });

        Log.e("TimePickerDialog", "$$$ " + String.format("%02d:%02d", oldHour, oldMinute));
        timePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);                                                                             //平时不被键盘的弹出影响原界面
        timePicker.setIs24HourView(false);  //时间改成12小时
        // setCurrentHour and getCurrentHour work in the 0–23 range even though the picker displays
        // 12-hour time.
        timePicker.setCurrentHour(oldHour);
        timePicker.setCurrentMinute(oldMinute);
        switchOnRb.setChecked(switchOn);
        switchOffRb.setChecked(!switchOn);
        // With REPEAT_COUNT 7, this gives seven flags, applied to cbs[0] through cbs[6] in order.
        boolean[] repeatDays = Udata.int2BooleanArray(repeatDayBits, REPEAT_COUNT);
        for (int day = 0; day < REPEAT_COUNT; day++) {
            cbs[day].setChecked(repeatDays[day]);
        }
        // Only NumberPickers reached through LinearLayout children of the TimePicker are restyled;
        // if getNps finds none, nothing changes.
        changeNpsSep(getNps(timePicker));

        npDialog.putClickListenerToViewArray(new TtcDialog.DialogClickListener() {
            @Override
            public void click(View v) {
                switch (v.getId()) {
                    case R.id.tv_dialog_timer_ok:
                        // Rebuilt from the checkboxes at tap time; with only cbs[0] and cbs[6]
                        // ticked, flags 0 and 6 are set before booleanArray2Int packs them.
                        boolean[] repeatDays = new boolean[REPEAT_COUNT];
                        for (int day = 0; day < REPEAT_COUNT; day++) {
                            repeatDays[day] = cbs[day].isChecked();
                        }
                        int repeatDaysBit = Udata.booleanArray2Int(repeatDays);
                        // A false return keeps the dialog open with the user's edits in place, so
                        // the caller can reject a choice.
                        if (listener.ok(timePicker.getCurrentHour(), timePicker.getCurrentMinute(), switchOnRb.isChecked(),
                                repeatDaysBit, mode))
                            npDialog.dismiss();
                        break;
                    case R.id.tv_dialog_timer_cancel:
                        listener.cancel();
                        npDialog.dismiss();
                        break;
                }
            }
        }, false, R.id.tv_dialog_timer_ok, R.id.tv_dialog_timer_cancel);
        npDialog.show();
    }

    /**
     * Uses reflection on NumberPicker's private fields: the first loop sets mSelectionDivider to a
     * dark gray drawable and the second sets mSelectionDividerHeight. A missing field is skipped,
     * and a failed set is only printed.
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

        // This is a separate pass, so the height is still applied when the divider field was
        // missing or failed to set.
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDividerHeight")) {
                try {
                    pf.setAccessible(true);
                    pf.set(picker, 1);//线的高度设置为1像素
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Restyles each picker found, in list order; an empty list does nothing.
     */
    private static void changeNpsSep(List<NumberPicker> pickers) {
        for (NumberPicker picker : pickers) {
            changeNpSep(picker);
        }
    }

    /**
     * Searches only LinearLayout children, and collects the pickers of every nested LinearLayout.
     * A null view gives an empty list.
     */
    private static List<NumberPicker> getNps(ViewGroup view) {
        List<NumberPicker> pickers = new ArrayList<>();
        if (view == null)
            return pickers;
        View child;
        for (int i = 0; i < view.getChildCount(); i++) {
            child = view.getChildAt(i);
            if (child instanceof NumberPicker)
                pickers.add((NumberPicker) child);
            else if (child instanceof LinearLayout) {
                List<NumberPicker> childPickers = getNps((ViewGroup) child);
                if (childPickers.size() > 0)
                    pickers.addAll(childPickers);
            }
        }
        return pickers;
    }

    /**
     * Highlights list[position] and resets every other label to black text with no background. For
     * example, position 2 styles tvs[2] blue and sets mode to FunMode.values()[2].cmd.
     */
    private static void setTextBg(Context context, TextView[] list, int position) {
        for (int i = 0; i < list.length; i++) {
            if (position == i) {
                list[i].setTextColor(context.getResources().getColor(R.color.scan_font_blue));
                list[i].setBackground(ContextCompat.getDrawable(context, R.drawable.timer_mode_bg));
                mode = FunMode.values()[position].cmd;
            } else {
                list[i].setTextColor(context.getResources().getColor(R.color.timer_repeat_font_black));
                list[i].setBackground(null);
            }
        }
    }

    /**
     * ok returns whether the dialog may close; cancel receives no values.
     */
    public interface TimePickerDialogOkListener {
        void cancel();

        boolean ok(int hour, int minute, boolean switchOn, int repeatDayBits, int mode);
    }
}
