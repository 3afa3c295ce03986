/*
 * Parcelable wrapper that lets DeviceService put a GATT service into a broadcast. writeToParcel
 * nests the service and CREATOR reads it back.
 */
package com.zenrebex.anf01.lib.bluetooth4;

import android.bluetooth.BluetoothGattService;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a BluetoothGattService in DeviceService's intents.
 */
public class BTServiceProfile implements Parcelable {

	private final BluetoothGattService service;

	public BTServiceProfile(BluetoothGattService service) {
		this.service = service;
	}

	public BluetoothGattService getService() {
		return service;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(service, flags);
	}

	public static final Creator<BTServiceProfile> CREATOR = new Creator<BTServiceProfile>() {
		public BTServiceProfile createFromParcel(Parcel in) {
			// Uses the framework class loader, matching what writeToParcel wrote.
			return new BTServiceProfile(in.readParcelable(BluetoothGattService.class.getClassLoader()));
		}

		public BTServiceProfile[] newArray(int size) {
			return new BTServiceProfile[size];
		}
	};
}
