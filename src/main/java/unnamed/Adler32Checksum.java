/*
 * Computes an Adler-32 checksum incrementally. value packs two 16-bit sums: the running byte sum
 * in the low half, and the sum of those running sums in the high half. Each update unpacks both
 * sums and adds the bytes of the given range in blocks, reducing both modulo 65521 after every
 * block, then packs them back. So several updates over consecutive ranges give the same value as
 * one update over all of the bytes. reset restores the start state.
 */
package unnamed;

public final class Adler32Checksum {
   /**
    * Starts at 1, which means low sum 1 and high sum 0, the Adler-32 initial value.
    */
   private long value = 1L;

   public final long getValue() {
      return this.value;
   }

   public final void reset() {
      this.value = 1L;
   }

   public final void update(byte[] data, int offset, int length) {
      long low = this.value & 65535L;
      long high = (this.value >> 16) & 65535L;
      // A null array leaves value unchanged; otherwise offset and length must lie within the
      // array.
      if (data == null) {
         return;
      } else {
         while(length > 0) {
            // 5552 is the largest block that cannot overflow before the modulo
            int block = length < 5552 ? length : 5552;
            length -= block;

            // Sixteen bytes per pass, unrolled; masking with 255 turns each signed byte into
            // 0..255.
            for(; block >= 16; block -= 16) {
               low += (long)(255 & data[offset]);
               high += low;
               low += (long)(255 & data[offset + 1]);
               high += low;
               low += (long)(255 & data[offset + 2]);
               high += low;
               low += (long)(255 & data[offset + 2 + 1]);
               high += low;
               low += (long)(255 & data[offset + 4]);
               high += low;
               low += (long)(255 & data[offset + 4 + 1]);
               high += low;
               low += (long)(255 & data[offset + 4 + 2]);
               high += low;
               low += (long)(255 & data[offset + 4 + 2 + 1]);
               high += low;
               low += (long)(255 & data[offset + 8]);
               high += low;
               low += (long)(255 & data[offset + 8 + 1]);
               high += low;
               low += (long)(255 & data[offset + 8 + 2]);
               high += low;
               low += (long)(255 & data[offset + 8 + 2 + 1]);
               high += low;
               low += (long)(255 & data[offset + 8 + 4]);
               high += low;
               low += (long)(255 & data[offset + 8 + 4 + 1]);
               high += low;
               low += (long)(255 & data[offset + 8 + 4 + 2]);
               high += low;
               low += (long)(255 & data[offset + 8 + 4 + 2 + 1]);
               high += low;
               offset += 16;
            }

            if (block != 0) {
               do {
                  low += (long)(255 & data[offset++]);
                  high += low;
               } while(--block != 0);
            }

            // 65521 is the largest prime below 65536.
            low %= 65521L;
            high %= 65521L;
         }

         // Example: after reset, an update with the single byte 'a' (97) gives low 98 and high 98,
         // so value is 0x00620062.
         this.value = high << 16 | low;
      }
   }
}
