/*
 * Describes one account transaction parsed from JSON: ids, counterpart names, avatar, time and
 * amount. The server's integer amount is divided by 100 on parse, and getters format it, the date
 * and the name for display, fetching the avatar image through the study service.
 */
package cn.obvalia.talk.account;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.image.ImageRequest;

/**
 * 交易明细
 */
public class TransitionDetail implements Serializable {

	private long transitionId;
	private String name;
	private String englishName;
	private String avatar;
	private long time;
	private float amount;
	private String memo;
	/**
	 * Each instance builds its own formatter; dates use the device's default time zone.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public TransitionDetail parse(JSONObject jsonObject) {
		Logger.info("TransitionDetail :" + jsonObject);
		transitionId = jsonObject.optLong("id");
		name = jsonObject.optString("name");
		avatar = jsonObject.optString("avatar");
		time = jsonObject.optLong("time");
		englishName = jsonObject.optString("enname");
		memo = jsonObject.optString("memo");
		// The raw integer is divided by 100, e.g. 1250 becomes 12.5.
		amount = (float) jsonObject.optInt("amount") / 100.0f;
		return this;
	}

	/**
	 * 获取显示的名字
	 */
	public String getDisplayName() {
		// The English name is used only outside Chinese UI and when it is non-empty; otherwise the
		// Chinese name is returned.
		if (DisplayUtils.isChineseLanguage() || TextUtils.isEmpty(englishName)) {
			return name;
		}
		return englishName;
	}

	/**
	 * 获取头像
	 */
	public BitmapTask getAvatar() {
		return ServiceLocator.getStudyService().getImage(ImageRequest.ImageType.kAvatar, avatar);
	}

	/**
	 * 获取交易发生时间
	 */
	public String getDateText() {
		// time holds seconds since the epoch, so it is scaled to milliseconds for Date.
		Date date = new Date(time * 1000);
		return dateFormat.format(date);
	}

	/**
	 * 获取交易金额，单位：元
	 */
	public String getAmountText() {
		DecimalFormat decimalFormat = new DecimalFormat("##0.00");
		// The sign is dropped, so -12.5 and 12.5 both show "12.50"; use getAmount() to tell income
		// from spending.
		return decimalFormat.format(Math.abs(amount));
	}

	/**
	 * 获取交易金额 单位： 元
	 */
	public float getAmount() {
		return amount;
	}

	/**
	 * 获取交易备注
	 */
	public String getMemo() {
		return memo;
	}

}
