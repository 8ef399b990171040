/*
 * Rebuilds a ConditionalUserPropertyParcel from a Parcel filled by that class's writeToParcel. It
 * reads field headers until the object's end position, dispatches on each header's id to fill
 * local variables, and then builds the object. Fields that never appear keep their defaults: 0 for
 * the timestamps, false for active and null for the strings and extras.
 */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class EventParcelCreator implements Parcelable.Creator {

   @Override
   public final Object createFromParcel(Parcel parcel) {
      // t gives the end position of this object, which bounds the loop below.
      int end = SafeParcelReader.t(parcel);
      long creationTimestamp = 0L;
      long expiryTimestamp = 0L;
      String origin = null;
      String name = null;
      String value = null;
      Bundle extras = null;
      boolean active = false;

      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.m(parcel);
         switch(SafeParcelReader.h(header)) {
         case 1:
            creationTimestamp = SafeParcelReader.p(parcel, header);
            break;
         case 2:
            expiryTimestamp = SafeParcelReader.p(parcel, header);
            break;
         case 3:
            active = SafeParcelReader.i(parcel, header);
            break;
         case 4:
            origin = SafeParcelReader.d(parcel, header);
            break;
         case 5:
            name = SafeParcelReader.d(parcel, header);
            break;
         case 6:
            value = SafeParcelReader.d(parcel, header);
            break;
         case 7:
            extras = SafeParcelReader.a(parcel, header);
            break;
         default:
            // Unknown ids are skipped with s, so data that carries extra fields still parses.
            SafeParcelReader.s(parcel, header);
         }
      }

      SafeParcelReader.g(parcel, end);
      return new ConditionalUserPropertyParcel(creationTimestamp, expiryTimestamp, active, origin, name, value, extras);
   }

   @Override
   public final Object[] newArray(int size) {
      // Creates the typed array Parcelable.Creator requires, with every slot null.
      return new ConditionalUserPropertyParcel[size];
   }
}
