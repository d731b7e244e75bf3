/*
 * Immutable values for one points-update request: a request type, the signed points change and the
 * user name. Instances are passed to PointConnection.createPointUpdateURL.
 */
package com.baidu.mobads.appoffers.remote;

public class PointUpdateURLParams {
	private final String type;
	private final int point;
	private final String userName;

	public PointUpdateURLParams(String type, int point, String userName) {
		this.type = type;
		this.point = point;
		this.userName = userName;
	}

	public String getType() {
		return type;
	}

	public int getPoint() {
		return point;
	}

	public String getUserName() {
		return userName;
	}
}
