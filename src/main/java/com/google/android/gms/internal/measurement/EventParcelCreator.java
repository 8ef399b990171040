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
      // validateObjectHeader gives the end position of this object, which bounds the loop below.
      int end = SafeParcelReader.validateObjectHeader(parcel);
      long creationTimestamp = 0L;
      long expiryTimestamp = 0L;
      String origin = null;
      String name = null;
      String value = null;
      Bundle extras = null;
      boolean active = false;

      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         switch(SafeParcelReader.getFieldId(header)) {
         case 1:
            creationTimestamp = SafeParcelReader.readLong(parcel, header);
            break;
         case 2:
            expiryTimestamp = SafeParcelReader.readLong(parcel, header);
            break;
         case 3:
            active = SafeParcelReader.readBoolean(parcel, header);
            break;
         case 4:
            origin = SafeParcelReader.createString(parcel, header);
            break;
         case 5:
            name = SafeParcelReader.createString(parcel, header);
            break;
         case 6:
            value = SafeParcelReader.createString(parcel, header);
            break;
         case 7:
            extras = SafeParcelReader.createBundle(parcel, header);
            break;
         default:
            // Unknown ids are skipped with skipUnknownField, so data that carries extra fields still parses.
            SafeParcelReader.skipUnknownField(parcel, header);
         }
      }

      SafeParcelReader.ensureAtEnd(parcel, end);
      return new ConditionalUserPropertyParcel(creationTimestamp, expiryTimestamp, active, origin, name, value, extras);
   }

   @Override
   public final Object[] newArray(int size) {
      // Creates the typed array Parcelable.Creator requires, with every slot null.
      return new ConditionalUserPropertyParcel[size];
   }
}
