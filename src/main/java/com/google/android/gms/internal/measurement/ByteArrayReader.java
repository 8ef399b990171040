/*
 * Decodes protocol-buffer wire data from a byte array between a start offset and an end index.
 * Every read advances position and is checked against bufferEnd, which recomputeLimit pulls back
 * to the active length limit so a nested message cannot read past its own bytes. Nested reads keep
 * a fixed order: i narrows the limit and returns the old one, parsing runs, f(0) confirms it
 * stopped at the limit, and j restores the old limit. o records each tag in lastTag, which f and
 * group skipping in g later compare against.
 */
package com.google.android.gms.internal.measurement;

import java.util.Arrays;

final class ByteArrayReader extends Y0_2 {

   /**
    * Backing array, read in place; no method here writes to it.
    */
   private final byte[] buffer;
   /**
    * Count of bytes, measured from startPosition, that may be read; MAX_VALUE means no nested
    * limit is active.
    */
   private int currentLimit = Integer.MAX_VALUE;
   /**
    * Number of bytes recomputeLimit cut off bufferEnd to honour currentLimit, kept so the next
    * recompute can add them back first.
    */
   private int bufferSizeAdjust;
   /**
    * Exclusive index where reads stop: the array end, or earlier while a limit is in force.
    */
   private int bufferEnd;
   /**
    * Tag last returned by o, or 0 at end of input; f compares against it.
    */
   private int lastTag;

   private int position;
   /**
    * Offset the reader started at; F and every limit count from here, not from index 0.
    */
   private int startPosition;
   private final boolean aliasingEnabled;

   ByteArrayReader(byte[] buffer, int offset, int length, boolean aliasingEnabled) {
      super();
      this.buffer = buffer;
      // Example: offset 4 and length 10 give bufferEnd 14, so indices 4 to 13 are readable.
      this.bufferEnd = length + offset;
      this.position = offset;
      this.startPosition = offset;
      this.aliasingEnabled = aliasingEnabled;
   }

   // Decodes a varint, using an unrolled path when enough bytes remain and the slow path otherwise.
   private final int readRawVarint32() {
      int pos = this.position;
      int limit = this.bufferEnd;
      // An empty remainder goes straight to D, whose readRawByte throws zzfi.b() on the missing
      // byte.
      if(limit != pos) {
         byte[] buf = this.buffer;
         int next = pos + 1;
         byte first = buf[pos];
         // A non-negative byte has no continuation bit, so a one-byte varint is its own value.
         if(first >= 0) {
            this.position = next;
            return first;
         }

         // The unrolled path indexes without bounds checks, so it needs the ten bytes a maximal
         // varint can occupy: this one plus nine more.
         if(limit - next >= 9) {
            int newPos = pos + 2;
            // Each step XORs in the next byte shifted seven bits further; the sign of the running
            // value tells whether the byte just added ended the varint, and a constant then
            // cancels the continuation bits and sign extension folded in. Example: bytes 0x96 0x01
            // give x7 = 0x80 ^ 0xFFFFFF96 = 0xFFFFFF16, which is negative, so result = 0xFFFFFF16
            // ^ 0xFFFFFF80 = 150.
            int x7 = buf[next] << 7 ^ first;
            int result;
            if(x7 < 0) {
               result = x7 ^ 0xffffff80;
            } else {
               int cursor = pos + 3;
               int x14 = buf[newPos] << 14 ^ x7;
               if(x14 < 0) {
                  newPos = pos + 4;
                  int x21 = x14 ^ buf[cursor] << 21;
                  if(x21 >= 0) {
                     cursor = pos + 5;
                     byte fifth = buf[newPos];
                     result = x21 ^ fifth << 28 ^ 0xfe03f80;
                     // Bytes past the fifth cannot add to a 32-bit result; they are only checked
                     // for continuation bits and skipped.
                     if(fifth < 0) {
                        newPos = pos + 6;
                        if(buf[cursor] < 0) {
                           cursor = pos + 7;
                           if(buf[newPos] >= 0) {
                              newPos = cursor;
                           } else {
                              newPos = pos + 8;
                              if(buf[cursor] < 0) {
                                 cursor = pos + 9;
                                 if(buf[newPos] < 0) {
                                    pos += 10;
                                    // A tenth byte still marked as continuing makes D re-read the
                                    // same ten bytes from the unchanged position, where it throws
                                    // zzfi.d().
                                    if(buf[cursor] < 0) {
                                       return (int)this.D();
                                    }
                                    newPos = pos;
                                 } else {
                                    newPos = cursor;
                                 }
                              }
                           }
                        }
                     } else {
                        newPos = cursor;
                     }
                  } else {
                     result = 0xffe03f80 ^ x21;
                  }
               } else {
                  result = x14 ^ 0x3f80;
                  newPos = cursor;
               }
            }

            // position is written only once the value is complete, which is why the D fallbacks
            // above can restart from the beginning.
            this.position = newPos;
            return result;
         }
      }

      // Fewer than ten bytes remain, so the bounds-checked D decodes it; the cast keeps the low 32
      // bits.
      return (int)this.D();
   }

   /**
    * Uses the same unrolled scheme as readRawVarint32 but keeps all 64 bits, switching to a long
    * accumulator from the fifth byte on; each mask constant cancels the continuation and sign bits
    * folded in by the earlier XORs.
    */
   private final long readRawVarint64() {
      int pos = this.position;
      int limit = this.bufferEnd;
      if(limit != pos) {
         byte[] buf = this.buffer;
         int next = pos + 1;
         byte first = buf[pos];
         if(first >= 0) {
            this.position = next;
            return first;
         }

         if(limit - next >= 9) {
            int newPos = pos + 2;
            int x7 = buf[next] << 7 ^ first;
            long result;
            if(x7 < 0) {
               result = x7 ^ 0xffffff80;
            } else {
               int pos3 = pos + 3;
               int x14 = buf[newPos] << 14 ^ x7;
               if(x14 >= 0) {
                  result = x14 ^ 0x3f80;
                  newPos = pos3;
               } else {
                  int pos4 = pos + 4;
                  int x21 = x14 ^ buf[pos3] << 21;
                  if(x21 < 0) {
                     newPos = pos4;
                     result = 0xffe03f80 ^ x21;
                  } else {
                     newPos = pos + 5;
                     long acc = x21 ^ (long)buf[pos4] << 28;
                     long positiveMask;
                     if(acc < 0L) {
                        int cursor = pos + 6;
                        long acc2 = acc ^ (long)buf[newPos] << 35;
                        long negativeMask;
                        if(acc2 < 0L) {
                           negativeMask = -34093383808L;
                           result = acc2 ^ negativeMask;
                           newPos = cursor;
                        } else {
                           newPos = pos + 7;
                           acc = acc2 ^ (long)buf[cursor] << 42;
                           if(acc >= 0L) {
                              positiveMask = 4363953127296L;
                              result = acc ^ positiveMask;
                           } else {
                              cursor = pos + 8;
                              acc2 = acc ^ (long)buf[newPos] << 49;
                              if(acc2 >= 0L) {
                                 newPos = pos + 9;
                                 // The ninth byte fills bits 56 to 63; a negative result means it
                                 // was continuing, so exactly one more byte is allowed and it must
                                 // end the varint.
                                 result = acc2 ^ (long)buf[cursor] << 56 ^ 0xfe03f80fe03f80L;
                                 if(result < 0L) {
                                    pos += 10;
                                    // A tenth byte that still continues sends D back over the same
                                    // bytes, where it throws zzfi.d().
                                    if(buf[newPos] < 0L) {
                                       return this.D();
                                    }
                                    newPos = pos;
                                 }
                              } else {
                                 negativeMask = -558586000294016L;
                                 result = acc2 ^ negativeMask;
                                 newPos = cursor;
                              }
                           }
                        }
                     } else {
                        positiveMask = 266354560L;
                        result = acc ^ positiveMask;
                     }
                  }
               }
            }

            this.position = newPos;
            return result;
         }
      }

      return this.D();
   }

   /**
    * Reads four bytes, least significant first; each is masked with 255 so sign extension cannot
    * smear high bits. Example: bytes 01 02 03 04 give 0x04030201. Fewer than four bytes before
    * bufferEnd raises zzfi.b() without moving position.
    */
   private final int readRawLittleEndian32() throws zzfi {
      int pos = this.position;
      if(this.bufferEnd - pos < 4) {
         throw zzfi.b();
      } else {
         byte[] buf = this.buffer;
         this.position = pos + 4;
         return buf[pos] & 255 | (buf[pos + 1] & 255) << 8 | (buf[pos + 2] & 255) << 16 | (buf[pos + 3] & 255) << 24;
      }
   }

   /**
    * Eight-byte counterpart of readRawLittleEndian32, with the same bounds check against
    * bufferEnd.
    */
   private final long readRawLittleEndian64() throws zzfi {
      int pos = this.position;
      if(this.bufferEnd - pos < 8) {
         throw zzfi.b();
      } else {
         byte[] buf = this.buffer;
         this.position = pos + 8;
         return (long)buf[pos] & 255L | ((long)buf[pos + 1] & 255L) << 8 | ((long)buf[pos + 2] & 255L) << 16 | ((long)buf[pos + 3] & 255L) << 24 | ((long)buf[pos + 4] & 255L) << 32 | ((long)buf[pos + 5] & 255L) << 40 | ((long)buf[pos + 6] & 255L) << 48 | ((long)buf[pos + 7] & 255L) << 56;
      }
   }

   /**
    * Keeps bufferEnd at the smaller of the array end and startPosition plus currentLimit. Example:
    * offset 0, length 100, limit 30: bufferEnd becomes 30 with adjust 70; restoring MAX_VALUE adds
    * the 70 back and resets adjust to 0.
    */
   private final void recomputeLimit() {
      // Undo any earlier cut first so the comparison is made against the full array end.
      this.bufferEnd += this.bufferSizeAdjust;
      int bufferSize = this.bufferEnd - this.startPosition;
      int limit = this.currentLimit;
      if(bufferSize > limit) {
         this.bufferSizeAdjust = bufferSize - limit;
         this.bufferEnd -= this.bufferSizeAdjust;
      } else {
         this.bufferSizeAdjust = 0;
      }
   }

   private final byte readRawByte() throws zzfi {
      int pos = this.position;
      // Both the true array end and an active limit surface here as zzfi.b().
      if(pos == this.bufferEnd) {
         throw zzfi.b();
      } else {
         byte[] buf = this.buffer;
         this.position = pos + 1;
         return buf[pos];
      }
   }

   @Override
   public final long A() throws zzfi {
      return this.readRawLittleEndian64();
   }

   @Override
   public final int B() {
      return Y0_2.l(this.readRawVarint32());
   }

   @Override
   public final long C() {
      return Y0_2.m(this.readRawVarint64());
   }

   @Override
   final long D() {
      try {
         long result = 0L;

         for(int shift = 0; shift < 64; shift += 7) {
            byte b = this.readRawByte();
            result |= (long)(b & 127) << shift;
            if((b & 128) == 0) {
               return result;
            }
         }

         throw zzfi.d();
      } catch (Throwable thrown) {
         // sneakyThrow passes zzfi and any other throwable on unchanged even though D declares no
         // exceptions.
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public final boolean E() {
      // True at the end of the array or of the innermost limit, since bufferEnd is pulled back to
      // that limit.
      return this.position == this.bufferEnd;
   }

   @Override
   public final int F() {
      // Bytes consumed since startPosition; i adds this to a length to get an absolute limit.
      return this.position - this.startPosition;
   }

   @Override
   public final double a() throws zzfi {
      return Double.longBitsToDouble(this.readRawLittleEndian64());
   }

   @Override
   public final float b() throws zzfi {
      return Float.intBitsToFloat(this.readRawLittleEndian32());
   }

   /**
    * Reads a length-prefixed string decoded with the charset s1_2.a. Example: a prefix of 3
    * followed by three bytes advances position by four.
    */
   @Override
   public final String c() throws zzfi {
      int length = this.readRawVarint32();
      // Checking the length against the bytes left before bufferEnd keeps a string from crossing a
      // nested limit.
      if(length > 0 && length <= this.bufferEnd - this.position) {
         String value = new String(this.buffer, this.position, length, s1_2.a);
         this.position += length;
         return value;
      } else if(length == 0) {
         return "";
      } else if(length < 0) {
         throw zzfi.c();
      } else {
         throw zzfi.b();
      }
   }

   @Override
   public final V1_2 e(MessageParser parser, g1_2 extensionRegistry) throws zzfi {
      int length = this.readRawVarint32();
      // this.a is counted up around each nested parse and compared with this.b; reaching b raises
      // zzfi.h() before the limit is touched.
      if(this.a >= this.b) {
         throw zzfi.h();
      } else {
         int oldLimit = this.i(length);
         ++this.a;
         V1_2 message = (V1_2)parser.parse(this, extensionRegistry);
         // lastTag must be 0 here, meaning the nested parse stopped because it reached the limit
         // and not on an end-group tag.
         this.f(0);
         --this.a;
         // Restoring the returned old limit re-extends bufferEnd so the outer message can
         // continue.
         this.j(oldLimit);
         return message;
      }
   }

   @Override
   public final void f(int tag) throws zzfi {
      if(this.lastTag != tag) {
         throw zzfi.f();
      }
   }

   @Override
   public final boolean g(int tag) throws zzfi {
      switch(tag & 7) {
      case 0:
         // With ten bytes available the loop indexes without bounds checks; otherwise readRawByte
         // checks each byte.
         if(this.bufferEnd - this.position >= 10) {
            int count = 0;

            while(count < 10) {
               byte[] buf = this.buffer;
               int pos = this.position;
               this.position = pos + 1;
               byte b = buf[pos];
               if(b >= 0) {
                  return true;
               }

               ++count;
            }

            // Ten bytes that all carry continuation bits are not a valid varint.
            throw zzfi.d();
         }

         for(int read = 0; read < 10; ++read) {
            byte b = this.readRawByte();
            if(b >= 0) {
               return true;
            }
         }

         throw zzfi.d();
      case 1:
         // Wire type 1 is always eight bytes wide and type 5 always four.
         this.k(8);
         return true;
      case 2:
         // Length-delimited field: skip as many bytes as its varint prefix says.
         this.k(this.readRawVarint32());
         return true;
      case 3:
         int nextTag;
         // Group: skip nested fields until end of input or until g returns false, which happens on
         // an end-group tag.
         do {
            nextTag = this.o();
         } while(nextTag != 0 && this.g(nextTag));

         // The end tag must carry the same field number with wire type 4: tag 11 (field 1, type 3)
         // expects 12.
         this.f(tag >>> 3 << 3 | 4);
         return true;
      case 4:
         return false;
      case 5:
         this.k(4);
         return true;
      default:
         // Wire types 6 and 7 are rejected.
         throw zzfi.g();
      }
   }

   @Override
   public final int i(int length) {
      try {
         if(length < 0) {
            throw zzfi.c();
         } else {
            int newLimit = length + this.F();
            int oldLimit = this.currentLimit;
            if(newLimit > oldLimit) {
               throw zzfi.b();
            } else {
               this.currentLimit = newLimit;
               this.recomputeLimit();
               return oldLimit;
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public final void j(int oldLimit) {
      this.currentLimit = oldLimit;
      this.recomputeLimit();
   }

   @Override
   public final void k(int length) throws zzfi {
      if(length >= 0 && length <= this.bufferEnd - this.position) {
         this.position += length;
      } else if(length < 0) {
         throw zzfi.c();
      } else {
         throw zzfi.b();
      }
   }

   @Override
   public final int o() throws zzfi {
      if(this.E()) {
         this.lastTag = 0;
         return 0;
      } else {
         int tag = this.readRawVarint32();
         this.lastTag = tag;
         // Field number 0 is invalid, so any tag below 8 raises zzfi.e().
         if(tag >>> 3 == 0) {
            throw zzfi.e();
         } else {
            return tag;
         }
      }
   }

   @Override
   public final long p() {
      return this.readRawVarint64();
   }

   @Override
   public final long q() {
      return this.readRawVarint64();
   }

   @Override
   public final int r() {
      return this.readRawVarint32();
   }

   @Override
   public final long s() throws zzfi {
      return this.readRawLittleEndian64();
   }

   @Override
   public final int t() throws zzfi {
      return this.readRawLittleEndian32();
   }

   @Override
   public final boolean u() {
      return this.readRawVarint64() != 0L;
   }

   @Override
   public final String v() throws zzfi {
      int length = this.readRawVarint32();
      if(length > 0 && length <= this.bufferEnd - this.position) {
         String value = I2_2.j(this.buffer, this.position, length);
         this.position += length;
         return value;
      } else if(length == 0) {
         return "";
      } else if(length <= 0) {
         throw zzfi.c();
      } else {
         throw zzfi.b();
      }
   }

   @Override
   public final zzdp w() throws zzfi {
      int length = this.readRawVarint32();
      if(length > 0 && length <= this.bufferEnd - this.position) {
         zzdp bytes = zzdp.d0(this.buffer, this.position, length);
         this.position += length;
         return bytes;
      } else if(length == 0) {
         return zzdp.a;
      } else {
         byte[] copy;
         if(length > 0 && length <= this.bufferEnd - this.position) {
            byte[] buf = this.buffer;
            int pos = this.position;
            this.position = pos + length;
            copy = Arrays.copyOfRange(buf, pos, pos + length);
            return zzdp.k0(copy);
         } else if(length > 0) {
            throw zzfi.b();
         } else if(length != 0) {
            throw zzfi.c();
         } else {
            copy = s1_2.c;
            return zzdp.k0(copy);
         }
      }
   }

   @Override
   public final int x() {
      return this.readRawVarint32();
   }

   @Override
   public final int y() {
      return this.readRawVarint32();
   }

   @Override
   public final int z() throws zzfi {
      return this.readRawLittleEndian32();
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
