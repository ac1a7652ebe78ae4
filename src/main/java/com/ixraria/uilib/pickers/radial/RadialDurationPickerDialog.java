package com.ixraria.uilib.pickers.radial;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.doomonafireball.betterpickers.HapticFeedbackController;
import com.doomonafireball.betterpickers.radialtimepicker.RadialPickerLayout;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.ixraria.uilib.R;

import java.util.Locale;

/**
 * Dialog for picking a duration as hours, minutes and seconds on betterpickers' radial clock face.
 * The header shows h:mm:ss with a title above it; tapping a part selects it on the dial. The dial
 * has an hour hand and a minute hand, and the seconds use the minute hand. Picking hours moves on
 * to minutes and picking minutes moves on to seconds.
 */
public class RadialDurationPickerDialog extends DialogFragment implements RadialPickerLayout.OnValueSelectedListener {

    private static final String KEY_TITLE = "title";
    private static final String KEY_HOURS = "hours";
    private static final String KEY_MINUTES = "minutes";
    private static final String KEY_SECONDS = "seconds";
    private static final String KEY_IS_24_HOUR_VIEW = "is_24_hour_view";
    private static final String KEY_ITEM_SHOWING = "item_showing";

    private static final int HOURS = 0;
    private static final int MINUTES = 1;
    private static final int SECONDS = 2;

    /**
     * Receives the picked duration when the done button is pressed.
     */
    public interface OnTimeSetListener {
        void onTimeSet(RadialDurationPickerDialog dialog, int hours, int minutes, int seconds);
    }

    private OnTimeSetListener mCallback;
    private HapticFeedbackController mHapticFeedbackController;

    private RadialPickerLayout mTimePicker;
    private TextView mHourView;
    private TextView mMinuteView;
    private TextView mSecondView;

    private int mSelectedColor;
    private int mUnselectedColor;

    private String mTitle;
    private int mHours;
    private int mMinutes;
    private int mSeconds;
    private boolean mIs24HourMode;
    private int mItemShowing = HOURS;

    public RadialDurationPickerDialog() {
    }

    /**
     * As betterpickers' RadialTimePickerDialog.newInstance, with a title and seconds. With
     * is24HourMode false the dial has 12 hours and the AM/PM circles add 12 hours.
     */
    public static RadialDurationPickerDialog newInstance(OnTimeSetListener callback, String title, int hours,
                                                         int minutes, int seconds, boolean is24HourMode) {
        RadialDurationPickerDialog dialog = new RadialDurationPickerDialog();
        dialog.mCallback = callback;
        dialog.mTitle = title;
        dialog.mHours = hours;
        dialog.mMinutes = minutes;
        dialog.mSeconds = seconds;
        dialog.mIs24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is not kept across recreation; the picked values are.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString(KEY_TITLE);
            mHours = savedInstanceState.getInt(KEY_HOURS);
            mMinutes = savedInstanceState.getInt(KEY_MINUTES);
            mSeconds = savedInstanceState.getInt(KEY_SECONDS);
            mIs24HourMode = savedInstanceState.getBoolean(KEY_IS_24_HOUR_VIEW);
            mItemShowing = savedInstanceState.getInt(KEY_ITEM_SHOWING);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout has its own title view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.radial_duration_picker_dialog, null);

        ((TextView) view.findViewById(R.id.title)).setText(mTitle);

        Resources res = getResources();
        mSelectedColor = res.getColor(R.color.blue);
        mUnselectedColor = res.getColor(R.color.numbers_text_color);

        mHourView = (TextView) view.findViewById(R.id.hours);
        mMinuteView = (TextView) view.findViewById(R.id.minutes);
        mSecondView = (TextView) view.findViewById(R.id.seconds);
        mHourView.setOnClickListener(new ShowItemListener(HOURS));
        mMinuteView.setOnClickListener(new ShowItemListener(MINUTES));
        mSecondView.setOnClickListener(new ShowItemListener(SECONDS));

        mHapticFeedbackController = new HapticFeedbackController(getActivity());
        mTimePicker = (RadialPickerLayout) view.findViewById(R.id.time_picker);
        mTimePicker.setOnValueSelectedListener(this);
        mTimePicker.initialize(getActivity(), mHapticFeedbackController, mHours,
                mItemShowing == SECONDS ? mSeconds : mMinutes, mIs24HourMode);
        showItem(mItemShowing);

        view.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHapticFeedbackController.tryVibrate();
                if (mCallback != null) {
                    mCallback.onTimeSet(RadialDurationPickerDialog.this, mHours, mMinutes, mSeconds);
                }
                dismiss();
            }
        });

        updateDisplay();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mHapticFeedbackController.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        mHapticFeedbackController.stop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TITLE, mTitle);
        outState.putInt(KEY_HOURS, mHours);
        outState.putInt(KEY_MINUTES, mMinutes);
        outState.putInt(KEY_SECONDS, mSeconds);
        outState.putBoolean(KEY_IS_24_HOUR_VIEW, mIs24HourMode);
        outState.putInt(KEY_ITEM_SHOWING, mItemShowing);
    }

    /**
     * Called by the dial while it is touched. autoAdvance is true when a value was picked by
     * lifting the finger.
     */
    @Override
    public void onValueSelected(int pickerIndex, int newValue, boolean autoAdvance) {
        if (pickerIndex == RadialTimePickerDialog.HOUR_INDEX) {
            if (!mIs24HourMode) {
                // The 12-hour dial gives 1..12 while dragging; the AM/PM circles give the half.
                newValue = newValue % 12 + (mTimePicker.getIsCurrentlyAmOrPm() == RadialTimePickerDialog.PM ? 12 : 0);
            }
            mHours = newValue;
            if (autoAdvance) {
                showItem(MINUTES);
            }
        } else if (pickerIndex == RadialTimePickerDialog.MINUTE_INDEX) {
            // A full turn reads as 60.
            newValue = newValue % 60;
            if (mItemShowing == SECONDS) {
                mSeconds = newValue;
            } else {
                mMinutes = newValue;
                if (autoAdvance) {
                    showItem(SECONDS);
                }
            }
        } else if (pickerIndex == RadialTimePickerDialog.AMPM_INDEX) {
            mHours = mHours % 12 + (newValue == RadialTimePickerDialog.PM ? 12 : 0);
        }
        updateDisplay();
    }

    /**
     * Switches the dial without the cross-fade: RadialPickerLayout can only animate once it has
     * been drawn, and fails before that.
     */
    private void showItem(int item) {
        mItemShowing = item;
        if (item == HOURS) {
            mTimePicker.setCurrentItemShowing(RadialTimePickerDialog.HOUR_INDEX, false);
        } else {
            // The minute hand is moved to the minutes or the seconds before it is shown.
            mTimePicker.setTime(mHours, item == SECONDS ? mSeconds : mMinutes);
            mTimePicker.setCurrentItemShowing(RadialTimePickerDialog.MINUTE_INDEX, false);
        }
        mHourView.setTextColor(item == HOURS ? mSelectedColor : mUnselectedColor);
        mMinuteView.setTextColor(item == MINUTES ? mSelectedColor : mUnselectedColor);
        mSecondView.setTextColor(item == SECONDS ? mSelectedColor : mUnselectedColor);
    }

    private void updateDisplay() {
        mHourView.setText(String.format(Locale.getDefault(), "%d", mHours));
        mMinuteView.setText(String.format(Locale.getDefault(), "%02d", mMinutes));
        mSecondView.setText(String.format(Locale.getDefault(), "%02d", mSeconds));
    }

    private class ShowItemListener implements View.OnClickListener {
        private final int item;

        ShowItemListener(int item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            showItem(item);
            mHapticFeedbackController.tryVibrate();
        }
    }
}
