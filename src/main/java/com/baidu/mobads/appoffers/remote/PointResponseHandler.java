package com.baidu.mobads.appoffers.remote;

import com.baidu.mobads.appoffers.remote.util.Base64Codec;
import com.baidu.mobads.appoffers.remote.util.CommonUtil;
import com.baidu.mobads.appoffers.remote.util.Logger;

import org.json.JSONObject;

/**
 * Does all its work from the constructor: it decodes a Base64 response into JSON with fields p, r
 * and sg, then reports once through the listener. The response is accepted only when sg matches
 * the MD5 of "points,random,token" and r matches the client key given by the caller.
 */
public class PointResponseHandler {

	public static final String ERROR_NEGATIVE = "Points can not be reduced to negative";
	public static final String ERROR_CHECK  = "response check error";

	private String sign;
	private String random;
	/**
	 * The initial -1000 stays when parsing fails before p is read, so a failed parse is not
	 * mistaken for the -1 case.
	 */
	private int points = -1000;
	private String clientKey;
	private ResponseHandlerListener listener;

	public interface ResponseHandlerListener {
		public void getPointSuccess(int point);

		public void getPointFailed(String desc);
	}

	public PointResponseHandler(String responseText, String clientKey,
			ResponseHandlerListener listener) {
		this.clientKey = clientKey;
		this.listener = listener;
		this.handleResponse(responseText);
	}

	/**
	 * 检查请求成功返回的数据
	 */
	private void checkAvailableResponse() {
		if (listener == null) {
			Logger.error("checkAvailableResponse listener is null");
 			return;
		}

		// A points value of -1 is reported as the negative-points error before any signature
		// check.
		if (points == -1) {
			listener.getPointFailed(ERROR_NEGATIVE);
 			return;
		}

		// sign = md5(points + "," + random + "," + token)
		String _sign = CommonUtil.md5(CommonUtil.join(",", String.valueOf(points), this.random,
				PointsUtil.getInstance().getToken()));
		// Both the signature and the echoed random must match; either mismatch gives the check
		// error.
		boolean checkSign = CommonUtil.matches(_sign, sign);
		boolean checkRandom = CommonUtil.matches(clientKey, this.random);
		if (checkSign && checkRandom) {
			listener.getPointSuccess(points);
		} else {
			listener.getPointFailed(ERROR_CHECK);
		}
	}

	/**
	 * 处理请求返回的数据
	 *
	 * @param responseText
	 */
	private void handleResponse(String responseText) {
		// An invalid response still goes through checkAvailableResponse, so the listener is called
		// with the fields still unset.
		if (!CommonUtil.isValid(responseText)) {
			checkAvailableResponse();
 			return;
		}

		try {
			Logger.debug("string before base64 decode:" + responseText);
			String base64String = Base64Codec.decodeString(responseText);
			JSONObject jo = new JSONObject(base64String);
			points = jo.getInt("p");
			random = String.valueOf(jo.getString("r"));
			sign = jo.getString("sg");
			checkAvailableResponse();
		} catch (Exception e) {
			Logger.warn(e);
			Logger.warn("handle response failed");
			checkAvailableResponse();
		}
	}
 
}
