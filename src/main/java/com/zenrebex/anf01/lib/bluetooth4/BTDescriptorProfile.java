/*
 * Parcelable wrapper that lets DeviceService put a GATT descriptor into a broadcast. writeToParcel
 * nests the descriptor as a parcelable and CREATOR reads it back.
 */
package com.zenrebex.anf01.lib.bluetooth4;

import android.bluetooth.BluetoothGattDescriptor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a BluetoothGattDescriptor in DeviceService's intents.
 */
public class BTDescriptorProfile implements Parcelable {

	private final BluetoothGattDescriptor descriptor;

	public BTDescriptorProfile(BluetoothGattDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public BluetoothGattDescriptor getDescriptor() {
		return descriptor;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(descriptor, flags);
	}

	public static final Creator<BTDescriptorProfile> CREATOR = new Creator<BTDescriptorProfile>() {
		public BTDescriptorProfile createFromParcel(Parcel in) {
			// Reads the nested descriptor with the framework class loader, matching what
			// writeToParcel wrote.
			return new BTDescriptorProfile(in.readParcelable(BluetoothGattDescriptor.class.getClassLoader()));
		}

		public BTDescriptorProfile[] newArray(int size) {
			return new BTDescriptorProfile[size];
		}
	};
}
