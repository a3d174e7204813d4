/*
 * Mutable record for one discovered device. It is filled from a T_call response (uuid, mac, did,
 * ip, updateTime) and from the server lookup (brand, type, model, flag, image, username).
 */
package com.calretec.action.iot.config;

import java.util.Date;

public class SwiftDevices {

	public String status = "新设备";
	/**
	 * Lookup state: "-1" lets a lookup start and "0" marks one in progress.
	 */
	public String updateFlag = "-1";

	public String uuid = "";
	public String mac = "";
	public String did = "";
	public String ip = "";
	/**
	 * Stays "-1" until a lookup succeeds; a value of "0" from the lookup also makes it read
	 * username.
	 */
	public String flag = "-1";
	public String username = "";
	public String brandEn = "";
	public String brandCh = "";
	public String typeCh = "";
	public String typeEn = "";
	public String model = "model";
	public String ext1 = "添加失败";
	public String ext2 = "";

	public String image;

	public Date updateTime;

	public SwiftDevices() {
	}

	/**
	 * Two devices are equal when mac, did, brandCh, typeCh and model all match; ip, uuid, status
	 * and time are ignored. Each compared field of this object must be non-null.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		SwiftDevices swiftDevices = (SwiftDevices) o;

		if (!this.mac.equals(swiftDevices.mac)) {
			return false;
		}
		if (!this.did.equals(swiftDevices.did)) {
			return false;
		}
		if (!this.brandCh.equals(swiftDevices.brandCh)) {
			return false;
		}
		if (!this.typeCh.equals(swiftDevices.typeCh)) {
			return false;
		}
		return this.model.equals(swiftDevices.model);

	}

	/**
	 * Hashes the same five fields as equals, so equal devices get equal hashes.
	 */
	@Override
	public int hashCode() {
		int result = mac.hashCode();
		result = 31 * result + did.hashCode();
		result = 31 * result + brandCh.hashCode();
		result = 31 * result + typeCh.hashCode();
		result = 31 * result + model.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "SwiftDevices{" +
				"SwiftDevices_status='" + status + '\'' +
				", SwiftDevices_update='" + updateFlag + '\'' +
				", SwiftDevices_UUID='" + uuid + '\'' +
				", SwiftDevices_MAC='" + mac + '\'' +
				", SwiftDevices_DID='" + did + '\'' +
				", SwiftDevices_IP='" + ip + '\'' +
				", SwiftDevices_flag='" + flag + '\'' +
				", SwiftDevices_username='" + username + '\'' +
				", SwiftDevices_brand_en='" + brandEn + '\'' +
				", SwiftDevices_brand_ch='" + brandCh + '\'' +
				", SwiftDevices_type_ch='" + typeCh + '\'' +
				", SwiftDevices_type_en='" + typeEn + '\'' +
				", SwiftDevices_model='" + model + '\'' +
				", image='" + image + '\'' +
				", SwiftDevices_ext1='" + ext1 + '\'' +
				", SwiftDevices_ext2='" + ext2 + '\'' +
				", upDate=" + updateTime +
				'}';
	}
}
