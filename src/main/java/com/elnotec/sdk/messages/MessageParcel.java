/*
 * Parcelable holder for one UUID: CREATOR rebuilds an instance by reading a single string and
 * parsing it as a UUID, matching writeToParcel, which writes the UUID's string form.
 */
package com.elnotec.sdk.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.system.logging.Logger2;

import java.util.UUID;

public class MessageParcel implements Parcelable {
  public static final Creator<MessageParcel> CREATOR = new Creator() {
    @Override
    @NonNull
    public final Object createFromParcel(@NonNull Parcel in) {
      return new MessageParcel(in);
    }

    @Override
    @NonNull
    public final Object[] newArray(int size) {
      return new MessageParcel[size];
    }
  };

  @Nullable private UUID uuid = null;

  private MessageParcel(@NonNull Parcel in) {
    // UUID.fromString throws IllegalArgumentException when the string read is not in UUID form.
    this.uuid = UUID.fromString(in.readString());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    Logger2.debug("Writing Action Parcel");
    if (this.uuid != null) {
      dest.writeString(this.uuid.toString());
    }

  }
}
