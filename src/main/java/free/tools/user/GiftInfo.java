/*
 * Holds a gift record read from Bmob, with getters that substitute defaults when fields are
 * absent.
 */
package free.tools.user;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;

public class GiftInfo extends BmobObject {

	private String desc;
	private BmobDate lastTime;
	private String giftNumber;
	private Boolean have;

	public boolean isHaveGift() {
		// An absent flag counts as having a gift.
		return have == null ? true : have;
	}

	public String getGiftNumber() {
		return giftNumber == null ? "123456789" : giftNumber;
	}

	public String getDesc() {
		return desc;
	}

	public String getLastTime() {
		// Returns the date as a string, or null when unset.
		return lastTime == null ? null : lastTime.getDate();
	}


}
