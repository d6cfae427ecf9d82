/*
 * Holds one medicine's name and amount; toString renders it as a JSON-style object.
 */
package com.quadetec.ms.sdk.modules;

/**
 * 药盒闹铃中的一种药：名称与数量
 */
public class QualityModel {
	public String name;
	public float quality;

	@Override
	public String toString() {
		return "{\"name\":\"" + name + "\",\"quality\":" + quality + "}";
	}
}
