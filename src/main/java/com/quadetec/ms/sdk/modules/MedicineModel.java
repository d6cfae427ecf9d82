/*
 * Holds one medicine reminder: a date and time, a repeat value, an id, and a list of QualityModel
 * entries, each a name and a float quantity. It can be built empty or from JSON with year, month,
 * day, hour, minute, repeat and a required list array. toBytes packs it into a fixed 68-byte
 * command frame, at most five entries. toModel gives a short readable summary, and toString gives
 * JSON-style text.
 */
package com.quadetec.ms.sdk.modules;

import com.quadetec.ms.sdk.util.ByteUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MedicineModel {
    /**
     * The header is 8 bytes and each entry takes 12, so 8 + 5 × 12 = 68 matches the frame length.
     */
    private static final int MAX_MEDICINE = 5;

    public MedicineModel() {
        list = new ArrayList<QualityModel>();
    }

    public MedicineModel(JSONObject medicine) {
        list = new ArrayList<QualityModel>();
        year = medicine.optInt("year");
        month = medicine.optInt("month");
        day = medicine.optInt("day");
        hour = medicine.optInt("hour");
        minute = medicine.optInt("minute");
        repeat = medicine.optInt("repeat");
        id = medicine.optInt("");

        // optJSONArray returns null when "list" is absent, which makes the loop throw
        // NullPointerException, as does a non-object element. A missing quality becomes NaN.
        JSONArray array = medicine.optJSONArray("list");

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            QualityModel m = new QualityModel();
            m.name = obj.optString("name");
            m.quality = (float) obj.optDouble("quality");

            list.add(m);
        }
    }
    private int id = 0;
    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return this.id;
    }


    public byte[] toBytes(int cmd) {
        // Frame layout: byte 0 is cmd, byte 1 is year − 2000, bytes 2–6 are month, day, hour,
        // minute and repeat, byte 7 is the entry count. Entry i starts at 8 + 12·i and holds 10
        // name bytes then a 2-byte quantity. All bytes start as 0xFF, so unused slots and short
        // names stay padded with 0xFF.
        byte[] data = new byte[68];
        for (int i = 0; i < 68; i++) {
            data[i] = (byte) 0xff;
        }

        data[0] = (byte) cmd;
        // For example, 2024 is stored as 24; the byte cast wraps any year outside 2000–2255.
        data[1] = (byte) (year - 2000);
        data[2] = (byte) (month);
        data[3] = (byte) (day);
        data[4] = (byte) (hour);
        data[5] = (byte) (minute);
        data[6] = (byte) (repeat);
        data[7] = (byte) (Math.min(list.size(), MAX_MEDICINE));

        byte[] b;
        for (int i = 0; i < list.size() && i < MAX_MEDICINE; i++) {
            try {
                QualityModel model = list.get(i);
                b = ByteUtils.swapPairs(model.name.getBytes("Unicode"));
                // The first two bytes of the encoded name are skipped, and at most 10 more are
                // copied, so longer names are cut. A result shorter than 2 bytes gives a negative
                // length, and the exception is caught below, leaving that slot at 0xFF.
                System.arraycopy(b, 2, data, 8 + (i * 12), Math.min(b.length - 2, 10));

                short sint;
                // A quantity of 1 or more is truncated, e.g. 2.7 becomes 2. Below 1 it is stored
                // as the negative reciprocal, e.g. 0.5 gives −2, and 0 gives −Infinity, which the
                // short cast turns into 0.
                if (model.quality >= 1)
                    sint = (short) model.quality;
                else
                    sint = (short) (-1 / model.quality);
                // Little-endian: low byte first, so −2 (0xFFFE) is written as 0xFE, 0xFF.
                data[8 + (i * 12) + 10] = (byte) (sint & 0x00FF);
                data[8 + (i * 12) + 11] = (byte) ((sint >> 8) & 0x00FF);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    public String toModel() {
        if (list.size() == 0) return "";
        String item = "";
        for (int i = 0; i < list.size(); i++) {
            // After the first entry the text is always longer than 2 characters, so every later
            // entry is prefixed with ", ", e.g. "A 1.0, B 0.5".
            if (item.length() > 2) {
                item += ", ";
            }
            item += list.get(i).name + " ";
            item += list.get(i).quality;
        }
        return item;
    }

    @Override
    public String toString() {
        // The list is embedded through ArrayList.toString, so the output is valid JSON only if
        // each element's toString produces JSON.
        return String.format("{\"year\":%d,\"month\":%d,\"day\":%d,\"hour\":%d,\"minute\":%d,\"repeat\":%d,\"id\":%d,\"list\":%s}", year, month, day, hour, minute, repeat, id, list.toString());
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    /**
     * The default of 1 holds only for the no-argument constructor; the JSON constructor replaces
     * it with 0 when "repeat" is absent.
     */
    private int repeat = 1;

    /**
     * Package-private and replaced by reference in setList; a null list makes toBytes and toModel
     * throw.
     */
    ArrayList<QualityModel> list;

    public ArrayList<QualityModel> getList() {
        return list;
    }

    public void setList(ArrayList<QualityModel> list) {
        this.list = list;
    }

}
