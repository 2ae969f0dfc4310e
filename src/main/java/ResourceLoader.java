/*
 * Loads resources packed into numbered bank files and keeps one bank in memory at a time in static
 * state. An id holds the bank above its low 10 bits and the entry index in them. selectBank reads
 * a bank's header and payload only when the bank changes, and an entry is found by summing the
 * sizes of the entries before it. On top of this raw access it builds images, byte copies, streams
 * and sprite frame tables, optionally swapping patch bytes into an image before decoding and back
 * after.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import app.ui.Image;
import platform.io.ResourceStream;

public final class ResourceLoader {
   /**
    * Byte size of each entry in the current bank.
    */
   static int[] entrySizes;
   protected static byte[] entryTypes;
   private static ResourceLoader instance;
   private static byte[] bankData;
   private static boolean[] formatFlags = null;
   /**
    * -1 means no bank is loaded.
    */
   private static int currentBank = -1;
   private static StringBuffer nameBuffer = new StringBuffer(8);

   private ResourceLoader() {
   }

   private static DataInputStream streamAt(byte[] data, int offset, int length) {
      return new DataInputStream(new ByteArrayInputStream(data, offset, length));
   }

   // swaps the patch bytes with the start of the PLTE or IDAT chunk of the embedded PNG
   private static void applyPatch(byte[] data, int offset, byte[] patch) {
      if (patch == null) {
         return;
      }

      DataInputStream stream = streamAt(data, offset, data.length - offset);

      try {
         // Skips the 8-byte signature; each chunk is then length, type, data and a 4-byte CRC,
         // which chunkLength + 4 steps over.
         stream.skip(8L);
         int position = 8;

         while (true) {
            int chunkLength = stream.readInt();
            int chunkType = stream.readInt();
            position += 8;
            if (1347179589 == chunkType || 1229278788 == chunkType) {
               break;
            }

            stream.skip(chunkLength + 4);
            position += chunkLength + 4;
         }

         // dataIndex starts right after the matching chunk's type, at the first byte of its data.
         int patchIndex = 0;
         int dataIndex = offset + position;

         // Swapping rather than copying keeps the displaced bytes in patch, so a second call
         // restores both arrays.
         while (patchIndex < patch.length) {
            byte swapped = data[dataIndex];
            data[dataIndex] = patch[patchIndex];
            patch[patchIndex] = swapped;
            patchIndex++;
            dataIndex++;
         }
      } catch (Exception e) {
      }
   }

   private static boolean readHeader(DataInputStream stream) {
      entrySizes = null;
      entryTypes = null;
      bankData = null;
      if (stream == null) {
         currentBank = -1;
         return false;
      } else {
         currentBank = 0;

         try {
            // The low bit of the first byte picks 2- or 4-byte size fields.
            int sizeBytes = ((stream.read() & 1) + 1) * 2;
            int count = stream.readChar();
            byte[] sizeTable = new byte[sizeBytes * count];
            stream.readFully(sizeTable);
            entrySizes = new int[count];
            int tableIndex = 0;
            int entry = 0;

            while (entry < count) {
               int byteIndex = sizeBytes - 1;

               while (byteIndex >= 0) {
                  int[] sizes = entrySizes;
                  // Sizes are big-endian: with 2-byte fields, bytes 0x01 0x2C give 256 + 44 = 300.
                  sizes[entry] |= (sizeTable[tableIndex] & 255) << (byteIndex << 3);
                  byteIndex--;
                  tableIndex++;
               }

               entry++;
            }

            entryTypes = new byte[count];
            stream.readFully(entryTypes);
            // A 4-byte length follows the type bytes, then the payload holding all entries back to
            // back.
            bankData = new byte[stream.readInt()];
            stream.readFully(bankData);
            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }

   public static SpriteFrame[] loadSprites(int id) {
      return loadSprites(id, null);
   }

   public static SpriteFrame[] loadSprites(int id, byte[] patch) {
      try {
         DataInputStream stream = openStream(id);
         // Layout: image id, one skipped byte, a table length that includes 4 header bytes, layout
         // bits, a header whose low 12 bits are the frame count, then the table.
         int imageId = stream.readChar();
         stream.readByte();
         byte[] table = new byte[stream.readShort() - 4];
         int layout = stream.readChar();
         int header = stream.readChar();
         stream.readFully(table);
         if (formatFlags == null) {
            formatFlags = new boolean[17];
         }

         int frameCount = header & 4095;

         for (int bit = 0; bit < 16; bit++) {
            // Inverted: a clear layout bit sets the flag.
            formatFlags[bit] = (layout >> bit & 1) == 0;
         }

         // byte width (0, 1 or 2) of each of the ten frame fields
         int[] fieldWidths = new int[10];
         int fieldIndex = 0;
         int flagIndex = 5;

         // Ten fields form groups of 2, 4 and 4; flags 0-2 enable a group, and each field of an
         // enabled group takes the next flag from 5 upward to choose 2 bytes or 1. A disabled
         // group gives width 0 and uses no flag.
         for (int group = 0; group < 3; group++) {
            int member = 0;

            for (int groupSize = group != 0 ? 4 : 2; member < groupSize; fieldIndex++) {
               int width;
               if (formatFlags[group]) {
                  if (formatFlags[flagIndex++]) {
                     width = 2;
                  } else {
                     width = 1;
                  }
               } else {
                  width = 0;
               }

               fieldWidths[fieldIndex] = width;
               member++;
            }
         }

         Image image = loadImage(imageId, patch);
         short[] values = new short[10];
         SpriteFrame[] frames = new SpriteFrame[frameCount];

         for (int frame = 0; frame < frames.length; frame++) {
            frames[frame] = new SpriteFrame(image);
            int base = 0;

            for (int field = 0; field < values.length; field++) {
               int value;
               int shift = fieldWidths[field] - 1;
               if (shift == -1) {
                  value = 0;
               } else {
                  // The table is column-major, so base jumps a whole column of frames.length
                  // values per field: with 4 frames of 1-byte fields, frame 2 reads field 0 at 2
                  // and field 1 at 6.
                  int position = base + (frame << shift);
                  if (shift == 0) {
                     value = table[position];
                     // One-byte offsetX, offsetY, pivotX and pivotY stay signed; other fields read
                     // as 0..255.
                     if (field > 1 && field != 6 && field != 7) {
                        value &= 255;
                     }
                  } else {
                     // Big-endian; the later cast to short makes values above 32767 negative.
                     value = (table[position] & 255) << 8 | table[position + 1] & 255;
                  }

                  base = position + (frames.length - frame << shift);
               }

               values[field] = (short)value;
            }

            SpriteFrame target = frames[frame];
            target.offsetX = values[0];
            target.offsetY = values[1];
            target.srcX = values[2];
            target.srcY = values[3];
            target.width = values[4];
            target.height = values[5];
            target.pivotX = values[6];
            target.pivotY = values[7];
            target.boundsWidth = values[8];
            target.boundsHeight = values[9];
         }

         return frames;
      } catch (Exception e) {
         return null;
      }
   }

   public static Image loadImage(int id) {
      return loadImage(id, null);
   }

   private static Image loadImage(int id, byte[] patch) {
      selectBank(id);
      id &= 1023;
      int offset = bankOffset(id);
      // The first swap puts the patch into the encoded image and the second undoes it, so bankData
      // and patch both end as they began.
      applyPatch(bankData, offset, patch);
      Image image = Image.createImage(bankData, offset, entrySizes[id]);
      applyPatch(bankData, offset, patch);
      return image;
   }

   public static byte[] readBytes(int id) {
      selectBank(id);
      id &= 1023;
      byte[] bytes = new byte[entrySizes[id]];
      System.arraycopy(bankData, bankOffset(id), bytes, 0, bytes.length);
      return bytes;
   }

   public static DataInputStream openStream(int id) {
      selectBank(id);
      id &= 1023;
      return streamAt(bankData, bankOffset(id), entrySizes[id]);
   }

   private static int bankOffset(int index) {
      int offset = 0;

      // Example: sizes 100, 50 and 30 give entry 2 the offset 150.
      while (--index >= 0) {
         offset += entrySizes[index];
      }

      return offset;
   }

   // the bank number is stored above the low 10 bits of a resource id
   private static void selectBank(int id) {
      int bank = id >> 10;
      // Bank 0 keeps the loaded bank, and the current bank is not read again. Example: id 3074
      // selects bank 3, entry 2.
      if (bank != 0 && bank != currentBank) {
         // Clears the previous bank first, so a failed load leaves no old entries behind.
         readHeader((DataInputStream)null);
         if (bank > 0) {
            try {
               StringBuffer buffer = nameBuffer;
               buffer.setLength(0);
               // The file name is a slash, RP and the bank number, e.g. /RP3.
               String name = buffer.append('/').append("RP").append(bank).toString();
               if (instance == null) {
                  instance = new ResourceLoader();
               }

               InputStream input = ResourceStream.open(instance.getClass(), name);
               DataInputStream stream = new DataInputStream(input);
               readHeader(stream);
               stream.close();
            } catch (Exception e) {
            }
         }

         // Set even when the read failed, so the same bank is not retried on the next call.
         currentBank = bank;
      }
   }
}
