// Stands in for the Bmob cloud SDK's BmobDate: a date stored in the cloud as "yyyy-MM-dd HH:mm:ss".
package cn.bmob.v3.datatype;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BmobDate {
    /** The text format of getDate(). */
    public static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String date;

    public BmobDate(Date date) {
        this.date = new SimpleDateFormat(FORMAT, Locale.US).format(date);
    }

    /** The date as text in FORMAT, e.g. "2019-05-01 08:30:00". */
    public String getDate() {
        return date;
    }

    @Override
    public String toString() {
        return date;
    }
}
