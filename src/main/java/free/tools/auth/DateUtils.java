package free.tools.auth;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The text format of the cloud's dates (BmobDate).
 */
public class DateUtils {
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
}
