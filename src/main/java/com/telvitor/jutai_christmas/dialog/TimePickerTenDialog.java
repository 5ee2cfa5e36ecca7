/*
 * Shows a bottom-anchored dialog for editing a timer: a 12-hour TimePicker, on/off radio buttons,
 * seven repeat checkboxes and a row of eleven mode labels. On OK the checkboxes are packed back
 * into an int, and the hour, minute, on state, repeat mask and chosen mode command go to the
 * caller's listener; the dialog closes only if that listener returns true. The chosen mode lives
 * in a static field: show seeds it from its argument, setTextBg overwrites it on each label click,
 * and the OK handler reads it at click time. Before showing, the dividers of the NumberPickers
 * inside the TimePicker are restyled through reflection.
 */
package com.telvitor.jutai_christmas.dialog;

import android.annotation.SuppressLint;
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
import com.telvitor.jutai_christmas.constans.FunTenMode;
import com.telvitor.jutai_christmas.ttc.TtcDialog;
import com.telvitor.jutai_christmas.util.ScreenUtil;
import com.telvitor.jutai_christmas.util.Udata;

import java.util.ArrayList;
import java.util.List;

/**
 * 十种模式时间选择弹出框
 *
 */
public class TimePickerTenDialog {
    /**
     * Number of repeat checkboxes and of bits in the repeat mask; it must equal the length of cbs,
     * or the loops below index past the array.
     */
    private static final int REPEAT_COUNT = 7;
    /**
     * Static, so every dialog shares one value; whatever show or the last label click stored is
     * what ok receives.
     */
    private static int mode = FunTenMode.Combination.cmd;

    /**
     * cancel runs for the cancel button and for a dialog cancel such as the back key; ok returning
     * false keeps the dialog open with the user's choices intact.
     */
    public interface TimePickerDialogOkListener {
        void cancel();

        boolean ok(int hour, int minute, boolean isOpen, int repeat, int mode);

    }

    /**
     *
     * @param hour        小时
     * @param minute      分钟
     * @param isOpen      打开或关闭
     * @param repeat      重复
     * @param listener    监听
     */
	@SuppressLint("ResourceAsColor")
    public static void show(final Context context, final int hour, final int minute, final boolean isOpen, final int repeat, int mode, final TimePickerDialogOkListener listener) {

        // Full screen width, sliding in from the bottom with a 0.6 dim behind it; cancelable so
        // the back key reaches the cancel listener below.
        final TtcDialog npDialog = TtcDialog
                .newInstance(context, R.layout.dialog_timer_picker_ten, R.style.dialog_long_click)
                .setWindowAnimation(R.style.anim_bottom)
                .setWH(ScreenUtil.getScreenWidth(context), -1)
                .setPositionAndAlpha(Gravity.BOTTOM, 0, 0, 1.0f)
                .setDimAmount(0.6f)
                .setCancelable(true);
        // This fires when the dialog is cancelled, for example by the back key. The cancel button
        // calls listener.cancel() itself before dismiss(), which does not reach this listener.
        npDialog.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                listener.cancel();
            }
        });

        final TimePicker tp = (TimePicker) npDialog.getView(R.id.tp_dialog_timer);
        final RadioButton switchOnRb = (RadioButton) npDialog.getView(R.id.switchon_rb_dialog_timer);
        final RadioButton switchOffRb = (RadioButton) npDialog.getView(R.id.switchoff_rb_dialog_timer);

        final CheckBox[] cbs = new CheckBox[]{
                (CheckBox) npDialog.getView(R.id.cb_timer_repeat_0),
                (CheckBox) npDialog.getView(R.id.cb_timer_repeat_1),
                (CheckBox) npDialog.getView(R.id.cb_timer_repeat_2),
                (CheckBox) npDialog.getView(R.id.cb_timer_repeat_3),
                (CheckBox) npDialog.getView(R.id.cb_timer_repeat_4),
                (CheckBox) npDialog.getView(R.id.cb_timer_repeat_5),
                (CheckBox) npDialog.getView(R.id.cb_timer_repeat_6)

        };

        // The position of each label is used as a FunTenMode ordinal in both directions (ordinal
        // to label here at startup, label index to values()[i] in setTextBg), so this order must
        // follow the enum's declaration order.
        final TextView[] tvs = new TextView[]{
          (TextView) npDialog.getView(R.id.tv_1_combination),
          (TextView) npDialog.getView(R.id.tv_2_led1_steady_on),
          (TextView) npDialog.getView(R.id.tv_3_led2_steady_on),
          (TextView) npDialog.getView(R.id.tv_4_led1_flash),
          (TextView) npDialog.getView(R.id.tv_5_led2_flash),
          (TextView) npDialog.getView(R.id.tv_6_sequential),
          (TextView) npDialog.getView(R.id.tv_7_twinkle),
          (TextView) npDialog.getView(R.id.tv_8_slow_fade),
          (TextView) npDialog.getView(R.id.tv_9_slo_glo),
          (TextView) npDialog.getView(R.id.tv_10_gradual_change),
          (TextView) npDialog.getView(R.id.tv_keep),

        };

        //默认选择
        TimePickerTenDialog.mode = mode;
        // findByCmd turns the incoming command into its constant, and that constant's ordinal
        // picks the label to highlight as the initial choice.
        tvs[FunTenMode.findByCmd(mode).ordinal()].setTextColor(context.getResources().getColor(R.color.scan_font_blue));
        tvs[FunTenMode.findByCmd(mode).ordinal()].setBackground(ContextCompat.getDrawable(context,R.drawable.timer_mode_bg));

        //1
        tvs[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTextBg(context,tvs,0);
            }
        });
        //2
        tvs[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTextBg(context,tvs,1);

            }
        });
        //3
        tvs[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTextBg(context,tvs,2);
            }
        });
        //4
        tvs[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTextBg(context,tvs,3);
            }
        });
        //5
        tvs[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTextBg(context,tvs,4);
            }
        });
        //6
        tvs[5].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTextBg(context,tvs,5);
            }
        });
        //7
        tvs[6].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTextBg(context,tvs,6);
            }
        });
        //8
        tvs[7].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTextBg(context,tvs,7);
            }
        });
        //9
        tvs[8].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTextBg(context,tvs,8);
            }
        });
        //10
        tvs[9].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTextBg(context,tvs,9);
            }
        });
        //11
        tvs[10].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTextBg(context,tvs,10);

            }
        });



		// Logs the incoming time zero-padded, e.g. hour 7 and minute 5 give "07:05".
		Log.e("TimePickerDialog", "$$$ " + String.format("%02d:%02d", hour, minute));
        //阻止子控件获取焦点
		tp.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Only the display is 12-hour; setCurrentHour and getCurrentHour still work with 0 to 23.
        tp.setIs24HourView(false); // 使用12小时制



        tp.setCurrentHour(hour);

        tp.setCurrentMinute(minute);

        // Both buttons are set explicitly so the initial checked state matches isOpen whatever the
        // layout declares.
        switchOnRb.setChecked(isOpen);
        switchOffRb.setChecked(!isOpen);

        // Unpacks the repeat bitmask into 7 flags, where flag i drives checkbox i. The OK
        // button packs them back with the same count, so the round trip keeps the bit order.
        boolean[] repeats = Udata.int2BooleanArray(repeat, REPEAT_COUNT);

        for (int i = 0; i < REPEAT_COUNT; i++) {
            cbs[i].setChecked(repeats[i]);
        }

        // Runs after the TimePicker exists so its inner NumberPickers can be found and their
        // dividers restyled.
        changeNpsSep(getNps(tp));


        // One listener serves both buttons and tells them apart by view id.
        npDialog.putClickListenerToViewArray(new TtcDialog.DialogClickListener() {
            @Override
            public void click(View view) {
                switch (view.getId()) {
                    case R.id.tv_dialog_timer_cancel: {
                        //取消
                        listener.cancel();
                        npDialog.dismiss();
                        break;
                    }
                    case R.id.tv_dialog_timer_ok: {
                        // Reads the checkboxes in the same index order used when unpacking, so
                        // booleanArray2Int rebuilds a mask in the same bit order the caller passed
                        // in.
                        final boolean[] repeats = new boolean[REPEAT_COUNT];
                        for (int i = 0; i < REPEAT_COUNT; i++) {
                            repeats[i] = cbs[i].isChecked();
                        }

                        int repeat = Udata.booleanArray2Int(repeats);

                        // The mode comes from the static field at click time, so it is the last
                        // label clicked or, if none was clicked, the mode given to show.
                        if (listener.ok(tp.getCurrentHour(), tp.getCurrentMinute(), switchOnRb.isChecked(), repeat,TimePickerTenDialog.mode)) {
                            npDialog.dismiss();
                        }
                        break;
                    }

                }
            }
        }, false, R.id.tv_dialog_timer_ok, R.id.tv_dialog_timer_cancel);

        npDialog.show();
    }

    /**
     * 修改分割线样式
     */
    private static void changeNpSep(NumberPicker picker) {
        // Finds the private field by name among NumberPicker's declared fields; if no field has
        // that name nothing changes, and a failed access is printed and ignored.
        java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (java.lang.reflect.Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                try {
                    pf.setAccessible(true);
                    // Replaces the selection divider drawable with a dark gray solid color.
                    pf.set(picker, new ColorDrawable(Color.DKGRAY));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }


        // A second scan of the same field list sets the divider height field to 1.
        for (java.lang.reflect.Field f : pickerFields) {
            if (f.getName().equals("mSelectionDividerHeight")) {
                try {
                    f.setAccessible(true);    //设置分割线的高度
                    f.set(picker, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * 修改分割线样式
     */

    private static void changeNpsSep(List<NumberPicker> pickers) {
        for (NumberPicker picker : pickers) {
            changeNpSep(picker);
        }
    }

    /**
     * This searches depth-first, but only descends into LinearLayouts, and collects the
     * NumberPickers of every such subtree. A null group yields an empty list.
     */
    private static List<NumberPicker> getNps(ViewGroup viewGroup) {
        List<NumberPicker> pickers = new ArrayList<>();//获取所有的numberpicker

        if (viewGroup == null) {
            return pickers;
        }
        // Only direct NumberPicker children are collected; a NumberPicker's own children are not
        // searched.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);

            if (child instanceof NumberPicker) {
                pickers.add((NumberPicker) child);
            } else if(child instanceof LinearLayout){
                //这一步使用递归
                List<NumberPicker> childPickers =getNps((ViewGroup)child);
                // Merges the pickers found in a nested LinearLayout into this level's list.
                if(childPickers.size()>0){
                    pickers.addAll(childPickers);
                }
            }
        }
        return pickers;
    }



    /**
     * 这里是设置文字的颜色和背景
     * 每次选择一个就要取消前一个的颜色和背景，这样比较简便
     */
    private static void setTextBg(Context context,TextView[] textViews,int position){
    	// Highlights only the label at position and clears every other one, so exactly one label
    	// looks selected after each click.
    	for(int i = 0; i < textViews.length; i++){
    		if(position == i){
    			textViews[i].setTextColor(context.getResources().getColor(R.color.scan_font_blue));
    			textViews[i].setBackground(ContextCompat.getDrawable(context,R.drawable.timer_mode_bg));
                // Stores the command of the enum constant at this index, e.g. clicking tvs[3]
                // stores the cmd of the fourth FunTenMode constant.
                mode = FunTenMode.values()[position].cmd;
                Log.e("TimePickTenDialog","已选模式："+mode);
    		}else{
    			textViews[i].setTextColor(context.getResources().getColor(R.color.timer_repeat_font_black));
    			textViews[i].setBackground(null);
    		}
    	}
    }
}
