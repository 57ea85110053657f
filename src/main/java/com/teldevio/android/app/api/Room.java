/*
 * Builds the display state of one heating room from DeviceApi nodes: the room node at
 * getRoomStartVid()+roomId, the temperature and humidity sensor node at roomId+1, and every
 * enabled head node whose room_id equals roomId. update reads all of these into fields: mode
 * flags, target temperatures, schedule text, head averages and a merged alarm list. The
 * constructor runs update once, and calling it again refreshes every field. Most getters return
 * what the last update stored. getTempText, hasTrhSensor and getHumidityText read the sensor node
 * directly, so update must have set trhData first.
 */
package com.teldevio.android.app.api;

import android.content.Context;
import android.text.SpannableString;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import pl.esterownik.android.ecoal.R;

public class Room implements Comparable<Room> {

    /**
     * Colors indexed by mode 0 to 3 in the same order as targetTemps (no-frost, low, normal,
     * high), so flags & 3 or a schedule slot value picks an entry directly.
     */
    public static final int[] TEMP_COLORS = {
            R.color.bero_temp_o_af, R.color.bero_temp_o_lo, R.color.bero_temp_o_norm, R.color.bero_temp_o_hi
    };

    /**
     * Shared formats: 7.0f becomes "7.0" with oneDecimalFormat, and 46.0f becomes "46" with
     * integerFormat.
     */
    private static DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    private static DecimalFormat integerFormat = new DecimalFormat("0");
    private String name = "";
    /**
     * Raw value of the room's enable field; 255 marks a disabled room (see isEnabled) and stops
     * update early.
     */
    public int state = 0;
    private int roomId = 0;
    private int dataIndex = 0;
    private Device roomData;
    private Device trhData = null;
    public ArrayList<ValueHolder> roomDevices = new ArrayList<>();
    /**
     * Replaced by a new array on every full update, so a reference obtained from getTargetTemps
     * keeps the older values.
     */
    private float[] targetTemps = new float[4]; //Target temperatures in order: NoFrost, Lo, Norm, Hi
    private String tempText = "0.0";
    private String scheduleText = "";
    private float currentTarget = 0.0f;
    /**
     * -1 before any schedule is read, -2 while an override bit in 0x7c is set, otherwise the
     * schedule slot value 0 to 3; getPeriodColor maps anything outside 0 to 3 to the no-frost
     * color.
     */
    private int periodIndex = -1;
    private ArrayList<AlarmItem> alarms = new ArrayList<>();
    /**
     * Raw temp_pre bits: the low two bits select mode 0 to 3, 0x04 through 0x40 are tested by
     * isManualForce, isWindowOpen, isManualPlus1, isManualPlus2 and isManualLocation, and 0x100
     * (isSwitchedOff) shows the room as disabled.
     */
    public int flags = 0;
    private float avgTemp = 0.0f;
    private float avgValve = 0.0f;
    public int heat = 0;
    private String degreeSign = "°";
    public int alarm = 0;
    protected int relays = 0;
    private int irel = 0;
    private long hb0 = 0, hb1 = 0;
    private int zone = 0;
    private boolean flagE = false;
    private boolean flagF = false;
    private Context context;

    public Room(Context context, DeviceApi api, int index) {
        this.context = context;
        this.roomId = index;
        this.dataIndex = api.getRoomStartVid() + index;
        this.degreeSign = context.getString(R.string.degress_sign);
        update(api);
    }

    /**
     * Returns "---" for NaN, so a reading fetched with a NaN fallback shows as dashes; otherwise
     * the postfix is appended, e.g. 21.0f with "°" gives "21.0°".
     */
    public static String formatValue(float value, DecimalFormat format, String postfix) {

        if (Float.isNaN(value)) {
            return "---";
        }

        String valStr = format.format(value) + postfix;

        new SpannableString(valStr);

        return valStr;
    }

    /**
     * Copies every alarm of alarmParam into this room's list with suffix placed before its text,
     * such as a sensor label plus ": "; new AlarmItem objects are built, so the param's own items
     * keep their text.
     */
    private void addAlarms(String suffix, DeviceParam alarmParam) {
        for (int i = 0; i < alarmParam.getAlarms().size(); i++) {
            alarms.add(new AlarmItem(
                    ((AlarmItem) alarmParam.getAlarms().get(i)).mask,
                    ((AlarmItem) alarmParam.getAlarms().get(i)).level,
                    suffix + ((AlarmItem) alarmParam.getAlarms().get(i)).text
            ));
        }
    }

    public Device getRoomData() {
        return roomData;
    }

    public int getRoomId() {
        return roomId;
    }

    public int getDataIndex() {
        return dataIndex;
    }

    public Device getTrhData() {
        return trhData;
    }

    /**
     * Measured temperature: the sensor reading when the sensor's s value is 1, otherwise the
     * average head vtemp, otherwise null when the room has neither.
     */
    public String getTempText() {

        DeviceParam temp = trhData.findValue("temp");
        if (trhData.findValue("s").getRawInt(0) == 1) {
            return Room.formatValue(temp.getRawFloat(Float.NaN), oneDecimalFormat, degreeSign);
        } else if (roomDevices.size() > 0) {
            return Room.formatValue(avgTemp, oneDecimalFormat, degreeSign);
        } else {
            return null;
        }
    }

    public boolean hasTrhSensor() {
        return trhData.findValue("s").getRawInt(0) == 1;
    }

    /**
     * Works in a fixed order: mode and targets, then schedule, then head averages, and last the
     * alarm list, which needs the name and head list set earlier.
     */
    public void update(DeviceApi api) {

        // With no room node the method returns here and every field keeps its previous value.
        roomData = api.getDevice(api.getRoomStartVid() + roomId);

        if (roomData == null) {
            return;
        }

        if (roomData.findValue("pic") != null) {
            roomData.findValue("pic").getRawLong(-1);
        }

        state = roomData.findValue("enable").getRawInt(0);

        // A disabled room drops its alarms and heads and skips the rest; other fields keep their
        // last values.
        if (state == 255) {
            alarms.clear();
            roomDevices.clear();
            return;
        }

        api.getDevice(0).findValue("datetime");
        name = roomData.findValue("name").getDisplayValue();

        // The sensor node is looked up by roomId+1, not relative to getRoomStartVid().
        trhData = api.getDevice(roomId + 1);
        alarm = trhData.findValue("alarm").getRawInt(0);

        // These five values are optional on the room node; an absent one keeps its previous value.
        // They feed isReadOnly.
        if (roomData.findValue("relays") != null) {
            relays = roomData.findValue("relays").getRawInt(0);
        }
        if (roomData.findValue("hb0") != null) {
            hb0 = roomData.findValue("hb0").getRawLong(0);
        }
        if (roomData.findValue("hb1") != null) {
            hb1 = roomData.findValue("hb1").getRawLong(0);
        }
        if (roomData.findValue("zone") != null) {
            zone = roomData.findValue("zone").getRawInt(0);
        }
        if (roomData.findValue("irel") != null) {
            irel = roomData.findValue("irel").getRawInt(0);
        }

        heat = roomData.findValue("heat").getRawInt(0);

        // Global no-frost target from register 0, falling back to 7.0 when the register is absent.
        float noFrostTemp = 7.0f;

        DeviceParam temp_no_frost = api.getRegister(0, "temp_no_frost");
        if (temp_no_frost != null) {
            noFrostTemp = temp_no_frost.getRawFloat(7.0f);
        }

        // Built in mode order, so index 0 to 3 matches TEMP_COLORS and schedule slot values; 19,
        // 21 and 23 are passed as fallbacks for missing setpoints.
        targetTemps = new float[]{
                noFrostTemp,
                roomData.findValue("t_lo").getRawFloat(19.0f),
                roomData.findValue("t_norm").getRawFloat(21.0f),
                roomData.findValue("t_hi").getRawFloat(23.0f)
        };

        flags = roomData.findValue("temp_pre").getRawInt(0);

        // Precedence for the shown setpoint: 0x100 shows the disabled text, then 0x40 forces
        // no-frost, otherwise the low two bits pick the mode, e.g. flags 0x02 shows t_norm. These
        // reads use a NaN fallback, so a missing setpoint shows "---" even though targetTemps
        // holds a default.
        if ((flags & 0x100) != 0) {
            tempText = context.getString(R.string.room_disabled);
        } else if (isManualLocation()) {
            tempText = Room.formatValue(noFrostTemp, oneDecimalFormat, degreeSign);
        } else {
            switch (flags & 3) {
                case 0:
                    tempText = Room.formatValue(noFrostTemp, oneDecimalFormat, degreeSign);
                    break;
                case 1:
                    tempText = Room.formatValue(roomData.findValue("t_lo").getRawFloat(Float.NaN), oneDecimalFormat, degreeSign);
                    break;
                case 2:
                    tempText = Room.formatValue(roomData.findValue("t_norm").getRawFloat(Float.NaN), oneDecimalFormat, degreeSign);
                    break;
                case 3:
                    tempText = Room.formatValue(roomData.findValue("t_hi").getRawFloat(Float.NaN), oneDecimalFormat, degreeSign);
                    break;
            }
        }


        WeekSchedule schedule = new WeekSchedule();
        schedule.loadFromRecord(roomData.findValue("tbl"));

        // 0x7c covers bits 0x04, 0x08, 0x10, 0x20 and 0x40; while any is set no schedule text is
        // shown, and the NaN target makes getCurrentTargetText return "---".
        if ((flags & 0x7c) != 0) {
            periodIndex = -2;
            scheduleText = "";
            currentTarget = Float.NaN;
        } else {
            TimeSlot ts = schedule.getCurrentSlot();
            if (ts != null) {
                String[] daysOfWeek = DateFormatSymbols.getInstance().getShortWeekdays();
                DateFormatSymbols.getInstance().getWeekdays();
                // Maps the slot day to a Calendar day-of-week (Sunday 1 to Saturday 7), which also
                // indexes getShortWeekdays: day 0 gives 2 (Monday), day 5 gives 7 and day 6 gives
                // 1.
                int tsDay = ((ts.day + 1) % 7) + 1;
                scheduleText = "";
                if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) != tsDay) {
                    scheduleText += daysOfWeek[tsDay] + " ";
                } else {
                    scheduleText += context.getString(R.string.today) + " ";
                }
                periodIndex = ts.value;
                scheduleText += Labels.hours[ts.hour];
                // ts.value indexes targetTemps, so slot values must stay within 0 to 3.
                currentTarget = targetTemps[ts.value];
            } else {
                // With no current slot, the period and target come from the first slot of day 0.
                periodIndex = schedule.getSlot(0, 0).value;
                scheduleText = context.getString(R.string.no_changes);
                currentTarget = targetTemps[schedule.getSlot(0, 0).value];
            }
        }

        roomDevices.clear();
        avgTemp = 0.0f;
        avgValve = 0.0f;
        int numValves = 0;
        int numValTemps = 0;
        for (int i = 0; i < api.getHeadsSize(); i++) {

            Device h = api.getDevice(api.getHeadStartVid() + i);

            if (h == null) continue;
            if (!h.isEnabled()) continue;
            if (h.findValue("room_id").getRawInt(-1) != roomId) continue;

            ValueHolder vh = new ValueHolder();
            vh.value = h;
            roomDevices.add(vh);

            vh.alarm = vh.value.findValue("alarm").getRawInt(0);

            // Heads with alarm bit 0x02, 0x04 or 0x08 get an opening of 0 and are left out of the
            // valve average.
            if ((vh.alarm & 0x02) != 0) {
                vh.valveOpening = 0;
            } else if ((vh.alarm & 0x04) != 0) {
                vh.valveOpening = 0;
            } else if ((vh.alarm & 0x08) != 0) {
                vh.valveOpening = 0;
            } else {
                float min = vh.value.findValue("vpos_min").getRawFloat(0);
                float range = vh.value.findValue("vpos_range").getRawFloat(0);
                vh.value.findValue("vpos").getRawFloat(0);
                // Opening as a percentage of vpos_min+vpos_range: min 0, range 50 and vpos 25 give
                // 50.
                vh.valveOpening = Math.round(100 * (vh.value.findValue("vpos").getRawFloat(0) / (min + range)));
                vh.value.findValue("vtemp").getRawFloat(Float.NaN);
                avgValve += vh.valveOpening;
                numValves++;
            }

            // A head's temperature joins the average only when its raw vtemp parses; any failure
            // skips it, but the head stays in roomDevices.
            try {
                float vtemp = Float.parseFloat(vh.value.findValue("vtemp").getRawValue());
                avgTemp += vtemp;
                numValTemps++;
            } catch (Exception e) {
            }
        }

        // Each average is divided by its own count: two heads at 20.0 and 22.0 give 21.0. Heads
        // with no parsable vtemp give 0/0, which is NaN, shown by getTempText as "---".
        if (roomDevices.size() > 0) {
            avgTemp /= (float) numValTemps;
            avgValve /= (float) numValves;

            if (avgValve > 100.0f) {
                avgValve = 100.0f;
            }
            if (avgValve < 0.0f) {
                avgValve = 0.0f;
            }
        } else {
            avgTemp = 0.0f;
            avgValve = 0.0f;
        }

        // Rebuilt in order: sensor alarms, then each head's, then the room node's own.
        alarms.clear();

        if (trhData.isEnabled()) {
            // This sets the name and description on the sensor node itself, so other code that
            // reads that node sees the sensor label and the room name.
            trhData.name = context.getString(R.string.trh_sensor);
            trhData.description = this.getName();
            addAlarms(context.getString(R.string.trh_sensor) + ": ", trhData.findValue("alarm"));

            if (trhData.hasValue("tlo")) {
                trhData.findValue("tlo").getRawInt(1500);
                trhData.findValue("thi").getRawInt(1500);
                trhData.findValue("rlo").getRawInt(150);
                trhData.findValue("rhi").getRawInt(150);
            }
        }

        for (int i = 0; i < roomDevices.size(); i++) {
            // Heads are numbered from 1 only when the room has more than one.
            roomDevices.get(i).value.name = context.getString(R.string.thermostatic_head) + (roomDevices.size() > 1 ? " " + (i + 1) : "");
            roomDevices.get(i).value.description = this.getName() + (roomDevices.size() > 1 ? " " + (i + 1) : "");
            addAlarms(roomDevices.get(i).value.name + ": ", roomDevices.get(i).value.findValue("alarm"));
        }

        if (getRoomData().findValue("alarm") != null) {
            addAlarms("", getRoomData().findValue("alarm"));
        }

    }

    public void clearHeads() {
        roomDevices.clear();
    }

    public boolean isManualForce() {
        return (flags & 0x04) != 0;
    }

    public boolean hasHeatFlag() {
        return (heat & 0x01) != 0;
    }

    public boolean isWindowOpen() {
        return (flags & 0x08) != 0;
    }

    public boolean isManualPlus1() {
        return (flags & 0x10) != 0;
    }

    public boolean isManualPlus2() {
        return (flags & 0x20) != 0;
    }

    public boolean isManualLocation() {
        return (flags & 0x40) != 0;
    }

    public boolean isSwitchedOff() {
        return (flags & 0x100) != 0;
    }

    /**
     * Read-only only when there are no heads and either no sensor or none of zone, relays, hb0,
     * hb1 and irel set; a sensor-only room with relays 1 is editable.
     */
    public boolean isReadOnly() {
        return (roomDevices.size() <= 0) && (!hasTrhSensor() || ((zone == 0) && (relays == 0) && (hb0 == 0) && (hb1 == 0) && (irel == 0)));
    }

    public boolean isEnabled() {
        return state < 255;
    }

    @Override
    public int compareTo(Room room) {
        return state - room.state;
    }

    public ArrayList<AlarmItem> getAlarms() {
        return alarms;
    }

    /**
     * Setpoint text for the current mode, prepared by update, unlike the measured value from
     * getTempText.
     */
    public String getSetpointText() {
        return tempText;
    }

    public int getColorRes() {
        if (isReadOnly()) {
            return R.color.bero_temp_o_readonly;
        } else if (flagE || flagF) {
            return Room.TEMP_COLORS[0];
        } else if (isManualLocation() || isSwitchedOff()) {
            return Room.TEMP_COLORS[0];
        } else {
            return Room.TEMP_COLORS[flags & 3];
        }
    }

    /**
     * Range 0 to 4, offset by one from TEMP_COLORS: 0 for the 0x40 override, otherwise mode + 1,
     * so flags 0x02 gives 3.
     */
    public int getModeIndex() {
        if (isManualLocation() || flagE) {
            return 0;
        } else {
            return (flags & 3) + 1;
        }
    }

    public String getName() {
        return name;
    }

    public int getPeriodColor() {
        if (periodIndex < 0 || periodIndex >= 4) {
            return Room.TEMP_COLORS[0];
        } else {
            return Room.TEMP_COLORS[periodIndex];
        }
    }

    public int getPeriodIndex() {
        return periodIndex;
    }

    public String getScheduleText() {
        return scheduleText;
    }

    public String getCurrentTargetText() {
        return Room.formatValue(currentTarget, oneDecimalFormat, degreeSign);
    }

    /**
     * Returns the array itself, not a copy.
     */
    public float[] getTargetTemps() {
        return targetTemps;
    }

    /**
     * Humidity rounded to a whole number with the param's unit appended, or null when the sensor's
     * s value isn't 1.
     */
    public String getHumidityText() {
        DeviceParam rh = trhData.findValue("rh");

        if (trhData.findValue("s").getRawInt(0) == 1) {
            return Room.formatValue(rh.getRawFloat(Float.NaN), integerFormat, rh.unit);
        } else {
            return null;
        }
    }

}
