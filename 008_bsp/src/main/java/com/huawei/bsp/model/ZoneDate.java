/*
 * Immutable value of six calendar and clock fields, set once by the constructor and only read
 * after that. No ranges are checked, so every value is stored exactly as passed. There is no
 * equals or hashCode, so two instances compare by identity.
 */
package com.huawei.bsp.model;

public class ZoneDate {
    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;

    public ZoneDate(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public int getYear() {
        return this.year;
    }

    public int getMonth() {
        return this.month;
    }

    public int getDay() {
        return this.day;
    }

    public int getHour() {
        return this.hour;
    }

    public int getMinute() {
        return this.minute;
    }

    public int getSecond() {
        return this.second;
    }
}
