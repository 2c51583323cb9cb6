/*
 * Reply of the card top-up check: the order number and the gateway page to post paymentParams
 * to. Parcelable, since VictoriaWebDialog receives it in its arguments.
 */
package com.garratro.billet.commonlib.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Lets the Gson-read reply cross a Parcel: writeToParcel writes the order number, the url, then a
 * count followed by key/value string pairs, and the Parcel constructor reads them back in exactly
 * that order. A count of -1 stands for absent params, so a null paymentParams stays null after the
 * trip rather than becoming empty.
 */
public class ResponseTopupVictoria implements Parcelable {
    public String ordernumber;
    public String url;
    public PaymentParams0 paymentParams;

    public ResponseTopupVictoria() {
    }

    protected ResponseTopupVictoria(Parcel in) {
        ordernumber = in.readString();
        url = in.readString();
        // A count of -1 leaves paymentParams null, while 0 still creates an empty params object.
        int count = in.readInt();
        if (count >= 0) {
            paymentParams = new PaymentParams0();
            for (int i = 0; i < count; i++) {
                // Each key is read before its value, mirroring the entry loop in writeToParcel;
                // swapping the order would pair keys with the wrong values.
                String key = in.readString();
                paymentParams.put(key, in.readString());
            }
        }
    }

    public static final Creator<ResponseTopupVictoria> CREATOR = new Creator<ResponseTopupVictoria>() {
        @Override
        public ResponseTopupVictoria createFromParcel(Parcel in) {
            return new ResponseTopupVictoria(in);
        }

        @Override
        public ResponseTopupVictoria[] newArray(int size) {
            return new ResponseTopupVictoria[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ordernumber);
        dest.writeString(url);
        if (paymentParams == null) {
            // This -1 is the null marker that the constructor's count >= 0 check relies on.
            dest.writeInt(-1);
        } else {
            dest.writeInt(paymentParams.size());
            for (java.util.Map.Entry<String, String> entry : paymentParams.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
    }
}
