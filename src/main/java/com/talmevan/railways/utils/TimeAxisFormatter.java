package com.talmevan.railways.utils;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.Locale;

/**
 * X axis of the day history chart: x is the five-minute slot of the day (0..287), shown as the
 * time of day, e.g. 0.0=>00:00, 13.0=>01:05
 */
public class TimeAxisFormatter implements IAxisValueFormatter {

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int minutes = (int) value * 5;
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }
}
