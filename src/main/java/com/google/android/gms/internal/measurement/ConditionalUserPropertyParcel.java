/*
 * Immutable value object carrying two timestamps, an active flag, origin, name, value and extras
 * across processes as a Parcelable. writeToParcel emits the fields under ids 1 to 7 and
 * EventParcelCreator reads the same ids back, so the two must change together.
 */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ConditionalUserPropertyParcel extends AbstractSafeParcelable {

   /**
    * Android's Parcelable contract needs this static CREATOR to rebuild instances from a Parcel.
    */
   public static final Parcelable.Creator<ConditionalUserPropertyParcel> CREATOR = new EventParcelCreator();
   public final boolean active;
   public final Bundle extras;
   public final long expiryTimestamp;
   public final String name;
   public final String origin;
   public final long creationTimestamp;
   public final String value;


   public ConditionalUserPropertyParcel(long creationTimestamp, long expiryTimestamp, boolean active, String origin, String name, String value, Bundle extras) {
      this.creationTimestamp = creationTimestamp;
      this.expiryTimestamp = expiryTimestamp;
      this.active = active;
      this.origin = origin;
      this.name = name;
      this.value = value;
      this.extras = extras;
   }

   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      // The position returned by beginObjectHeader is handed to finishObjectHeader after all fields, closing the object written
      // between them.
      int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
      // These ids must match the cases in EventParcelCreator: 1 and 2 timestamps, 3 active, 4 to 6
      // strings, 7 extras.
      SafeParcelWriter.writeLong(parcel, 1, this.creationTimestamp);
      SafeParcelWriter.writeLong(parcel, 2, this.expiryTimestamp);
      SafeParcelWriter.writeBoolean(parcel, 3, this.active);
      SafeParcelWriter.writeString(parcel, 4, this.origin, false);
      SafeParcelWriter.writeString(parcel, 5, this.name, false);
      SafeParcelWriter.writeString(parcel, 6, this.value, false);
      SafeParcelWriter.writeBundle(parcel, 7, this.extras, false);
      SafeParcelWriter.finishObjectHeader(parcel, headerStart);
   }
}
