/*
 * Wraps a GATT characteristic so it can travel in intents, either as a Parcelable or, inside a
 * Serializable list, through Java serialization. Both paths rely on the characteristic's own
 * parcel form. writeToParcel and CREATOR nest it directly. writeObject and readObject marshal it
 * into a byte array, because the field is transient and default serialization would skip it.
 */
package com.zenrebex.anf01.lib.bluetooth4;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Carries a BluetoothGattCharacteristic in DeviceService's intents, as a Parcelable extra or, in
 * the characteristic list, inside a Serializable ArrayList.
 */
public class BTCharacteristicProfile implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	private transient BluetoothGattCharacteristic characteristic;

	public BTCharacteristicProfile(BluetoothGattCharacteristic characteristic) {
		this.characteristic = characteristic;
	}

	public BluetoothGattCharacteristic getCharacteristic() {
		return characteristic;
	}

	/**
	 * Unwraps the profiles in the same order; a null list throws.
	 */
	public static List<BluetoothGattCharacteristic> getCharacteristicList(List<BTCharacteristicProfile> profiles) {
		List<BluetoothGattCharacteristic> list = new ArrayList<BluetoothGattCharacteristic>();
		for (BTCharacteristicProfile p : profiles) {
			list.add(p.getCharacteristic());
		}
		return list;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(characteristic, flags);
	}

	public static final Creator<BTCharacteristicProfile> CREATOR = new Creator<BTCharacteristicProfile>() {
		public BTCharacteristicProfile createFromParcel(Parcel in) {
			return new BTCharacteristicProfile(
					in.readParcelable(BluetoothGattCharacteristic.class.getClassLoader()));
		}

		public BTCharacteristicProfile[] newArray(int size) {
			return new BTCharacteristicProfile[size];
		}
	};

	// Serialised through the characteristic's own parcel form.
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Marshals a temporary Parcel holding the characteristic and writes those bytes as one
		// object; recycle then returns the Parcel to the pool.
		Parcel p = Parcel.obtain();
		p.writeParcelable(characteristic, 0);
		out.writeObject(p.marshall());
		p.recycle();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		byte[] b = (byte[]) in.readObject();
		Parcel p = Parcel.obtain();
		p.unmarshall(b, 0, b.length);
		// unmarshall leaves the position at the end, so it is rewound before the characteristic is
		// read back.
		p.setDataPosition(0);
		characteristic = p.readParcelable(BluetoothGattCharacteristic.class.getClassLoader());
		p.recycle();
	}
}
