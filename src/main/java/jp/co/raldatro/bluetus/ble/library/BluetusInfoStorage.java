/*
 * Keeps one SparseArray per peripheral, keyed by the BleReceive KEY_FOR constants and identified
 * by the String under KEY_FOR_ID. update either appends a new peripheral or merges a newer reading
 * into the stored one, and the accessors read the same list. Apart from iterator, each method that
 * touches the list locks on it. The store can be written to a Parcel and rebuilt through CREATOR.
 */
package jp.co.raldatro.bluetus.ble.library;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 受信したデータを一時保管するクラス
 */
public class BluetusInfoStorage implements Parcelable, Iterable<SparseArray<Object>>{

	public static final Creator<BluetusInfoStorage> CREATOR = new Creator<BluetusInfoStorage>(){
		@Override
		public BluetusInfoStorage createFromParcel(Parcel in){
			return new BluetusInfoStorage(in);
		}

		@Override
		public BluetusInfoStorage[] newArray(int size){
			return new BluetusInfoStorage[size];
		}
	};

	private final ArrayList<SparseArray<Object>> items = new ArrayList<>();

	/**
	 * コンストラクタ
	 */
	public BluetusInfoStorage(){}

	protected BluetusInfoStorage(Parcel in){
		// Restores the list in the order writeToParcel wrote it, using the SparseArray class
		// loader.
		in.readList(items, SparseArray.class.getClassLoader());
	}

	/**
	 * クリアします
	 */
	public void clear(){
		synchronized(items){ items.clear(); }
	}

	/**
	 * 保管しているデータの中に因数で示したアドレスのデータが存在するか
	 * @return　存在するか
	 */
	public boolean contains(String address){
		SparseArray<Object> item = search(address);
		return item != null;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	/**
	 * 保管しているデータを取得します
	 */
	public SparseArray<Object> getItem(int index){
		// Throws IndexOutOfBoundsException when index is outside 0 to getItemCount()-1.
		synchronized(items){ return items.get(index); }
	}

	/**
	 * 保管しているデータの数を取得します
	 */
	public int getItemCount(){
		synchronized(items){ return items.size(); }
	}

	@Override
	public Iterator<SparseArray<Object>> iterator(){
		return items.iterator();
	}

	/**
	 * 保管しているデータの中で因数で示したアドレスのデータがあるかを検索します
	 */
	public SparseArray<Object> search(String address){
		synchronized(items){
			for(SparseArray<Object> item : items){
				// Every stored item must hold a String under KEY_FOR_ID. A null address never
				// matches, because the stored ID is the receiver of equals.
				if(((String)item.get(BleReceive.KEY_FOR_ID)).equals(address)){
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * 受信したデータを保管し、保管しているデータを更新します
	 */
	public SparseArray<Object> update(SparseArray<Object> target){
		synchronized(items){
			// The lock is reentrant, so search takes it again inside this block. Holding it across
			// lookup and add means no other update can add the same ID in between. A target with
			// no ID matches nothing and is appended.
			SparseArray<Object> current = search((String)target.get(BleReceive.KEY_FOR_ID));
			if(current == null){
				items.add(target);
			} else {
				// RSSI, received time, TX power index and error status are always overwritten,
				// even with null. Channel and low battery are removed when the new reading lacks
				// them. Location, URL, the local-time group and free bytes keep their older values
				// when absent.
				current.put(BleReceive.KEY_FOR_RSSI, target.get(BleReceive.KEY_FOR_RSSI));
				current.put(BleReceive.KEY_FOR_RECEIVED_TIME, target.get(BleReceive.KEY_FOR_RECEIVED_TIME));

				if(target.get(BleReceive.KEY_FOR_ADV_CHANNEL) != null){
					current.put(BleReceive.KEY_FOR_ADV_CHANNEL, target.get(BleReceive.KEY_FOR_ADV_CHANNEL));
				} else {
					current.remove(BleReceive.KEY_FOR_ADV_CHANNEL);
				}
				current.put(BleReceive.KEY_FOR_TX_POWER_INDEX, target.get(BleReceive.KEY_FOR_TX_POWER_INDEX));
				if(target.get(BleReceive.KEY_FOR_LOW_BATTERY) != null){
					current.put(BleReceive.KEY_FOR_LOW_BATTERY, target.get(BleReceive.KEY_FOR_LOW_BATTERY));
				} else {
					current.remove(BleReceive.KEY_FOR_LOW_BATTERY);
				}
				current.put(BleReceive.KEY_FOR_ERROR_STATUS, target.get(BleReceive.KEY_FOR_ERROR_STATUS));

				if(target.get(BleReceive.KEY_FOR_LATITUDE) != null){
					current.put(BleReceive.KEY_FOR_LATITUDE, target.get(BleReceive.KEY_FOR_LATITUDE));
					current.put(BleReceive.KEY_FOR_LONGITUDE, target.get(BleReceive.KEY_FOR_LONGITUDE));
				}
				if(target.get(BleReceive.KEY_FOR_URL) != null){
					current.put(BleReceive.KEY_FOR_URL, target.get(BleReceive.KEY_FOR_URL));
				}
				if(target.get(BleReceive.KEY_FOR_LOCAL_TIME) != null){
					current.put(BleReceive.KEY_FOR_LOCAL_TIME, target.get(BleReceive.KEY_FOR_LOCAL_TIME));
					current.put(BleReceive.KEY_FOR_ELAPSED_HOUR, target.get(BleReceive.KEY_FOR_ELAPSED_HOUR));
					current.put(BleReceive.KEY_FOR_BATTERY_VOLTAGE, target.get(BleReceive.KEY_FOR_BATTERY_VOLTAGE));
					current.put(BleReceive.KEY_FOR_ADV_COUNT, target.get(BleReceive.KEY_FOR_ADV_COUNT));
				}
				if(target.get(BleReceive.KEY_FOR_FREE_BYTES) != null){
					current.put(BleReceive.KEY_FOR_FREE_BYTES, target.get(BleReceive.KEY_FOR_FREE_BYTES));
				}
				// The caller gets the stored, merged item; when a match exists, the map passed in
				// is not kept.
				target = current;
			}
		}
		return target;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeList(items);
	}
}
