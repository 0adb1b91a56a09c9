/*
 * Labels chart X-axis values as days of the month: the value is truncated to an int and shifted by
 * one, so 2.7 shows as 3日.
 */
package com.talmevan.railways.utils;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * 时间表的X轴上数字的格式， 比如0.0=>1日
 */
public class DateAxisFormatter implements IAxisValueFormatter{

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return ((int)value + 1) + "日";
    }
}
