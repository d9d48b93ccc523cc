/*
 * Parses a stream of status bytes from the probe into device state. onStatus appends each chunk to
 * buffer, then keeps matching a two-byte header at the front. A 4-byte packet sets modeState,
 * zoomLevel and upsideDown. Three 16-byte packets fill configPacket, imagingSettings and
 * probeState, and the last may be followed by flow and angle fields. Incomplete packets stay
 * buffered for the next call, while unknown leading bytes are dropped one at a time; getScanMode,
 * getRangeIndex and the gain levels read the state this fills.
 */
package app.ultrasound;

import java.util.ArrayList;
import java.util.List;

public class ControllerSetup extends ImageMode {
   /**
    * The flow-angle code uses this as a tangent table: a 7-bit index picks an entry e, and the
    * angle is atan(e / 16), so index 16 gives atan(90/16). Indexes of 18 or more stop parsing.
    */
   public int[] angleTable = {0, 1, 3, 4, 6, 7, 9, 11, 13, 16, 19, 23, 28, 34, 44, 60, 90, Byte.MAX_VALUE};
   public int mode;
   /**
    * Raw list of boxed Byte values that persists between onStatus calls, so packets split across
    * chunks can be completed.
    */
   public ArrayList buffer = new ArrayList();
   public FrameProcessor modeA;
   public FrameProcessor modeB;
   /**
    * Bits 4 to 6 of the third byte of the 4-byte packet, so the range is 0 to 7.
    */
   public int zoomLevel;
   /**
    * Bit 7 of the fourth byte of the 4-byte packet; a change is reported through deviceLink.
    */
   public boolean upsideDown;

   /**
    * Adds each byte as a Byte object, which is the element type toByteArray casts back to.
    */
   public final void addBytes(List list, byte[] bytes) {
      for(int i = 0; i < bytes.length; ++i) {
         list.add(bytes[i]);
      }

   }

   public int getMode() {
      return this.mode;
   }

   public boolean isUpsideDown() {
      return this.upsideDown;
   }

   public boolean isFlipped() {
      return this.upsideDown;
   }

   public final byte[] toByteArray(List list) {
      byte[] bytes = new byte[list.size()];

      for(int i = 0; i < list.size(); ++i) {
         bytes[i] = (Byte)list.get(i);
      }

      return bytes;
   }

   /**
    * Removes index from (to - from) times, since later elements shift down after each removal;
    * when from >= to nothing is removed.
    */
   public final void removeRange(List list, int from, int to) {
      if (from < to) {
         for(int i = from; i < to; ++i) {
            list.remove(from);
         }
      }

   }

   @Override
   public int getLayoutFlag() {
      // Because getRangeIndex maps raw indexes 1 and 3 to 0, this returns 1 for raw indexes 0, 1
      // and 3.
      return this.getRangeIndex() == 0 ? 1 : 0;
   }

   @Override
   public int getLevelValue() {
      // The gain byte is read as unsigned 0 to 255 and doubled, giving 0 to 510.
      return (this.probeState.getGain() & 255) * 2;
   }

   @Override
   public int getScaledLevel() {
      // Example: gain 80 gives 160; with a divisor of 16 the result is (160 + 8) / 16 = 10.
      int value = (this.probeState.getGain() & 255) * 2;
      int index = this.getRangeIndex();
      int divisor = this.profile.gainCurve.divisors[index];
      // rounded division
      return (value + divisor / 2) / divisor;
   }

   @Override
   public int getScanMode() {
      // The superclass result is discarded; only modeState and getSubMode decide the value
      // returned.
      super.getScanMode();
      int state = this.modeState;
      byte result = 0;
      switch(state) {
      case 0:
         result = 0;
         break;
      case 1:
      default:
         result = 0;
         break;
      case 2:
         if (this.getSubMode() == 0) {
            result = 5;
         } else {
            result = 6;
         }
         break;
      case 3:
         result = 7;
      }

      return result;
   }

   @Override
   public int getRangeIndex() {
      int index = super.getRangeIndex();
      if (index == 1 || index == 3) {
         index = 0;
      }

      return index;
   }

   @Override
   public void setActive(boolean active) {
      super.setActive(active);
   }

   @Override
   public void onFrame(byte[] data) {
      super.onFrame(data);
   }

   @Override
   public void onStatus(byte[] data) {
      super.onStatus(data);
      // Uses the raw superclass index, so raw 2 selects modeA and every other value, including 1
      // and 3, selects modeB.
      int value = super.getRangeIndex();
      if (value == 2) {
         this.frameProcessor = this.modeA;
      } else {
         this.frameProcessor = this.modeB;
      }

      this.mode = value;
      this.addBytes(this.buffer, data);

      while(true) {
         while(this.buffer.size() >= 4) {
            packet: {
               // Each pass copies the whole buffer, so packet can be longer than the packet being
               // parsed.
               byte[] packet = this.toByteArray(this.buffer);
               // 0x5A 0xA5: 4-byte status packet with mode, zoom level and orientation
               if ((packet[0] & 255) == 90 && (packet[1] & 255) == 165) {
                  // Example: third byte 56 gives (56 & 12) >> 2 = 2, so modeState 2, and zoom (56
                  // & 112) >> 4 = 3.
                  int modeBits = (packet[2] & 12) >> 2;
                  if (modeBits == 2) {
                     this.modeState = 2;
                  } else if (modeBits == 3) {
                     this.modeState = 3;
                  } else {
                     this.modeState = 0;
                  }

                  this.zoomLevel = (packet[2] & 112) >> 4;
                  value = packet[3] & 128;
                  boolean flipped = false;
                  if (value != 0) {
                     flipped = true;
                  }

                  if (flipped != this.upsideDown) {
                     this.upsideDown = flipped;
                     if (this.deviceLink != null) {
                        if (flipped) {
                           this.deviceLink.notifyName("{'duman_upsidedown':true}");
                        } else {
                           this.deviceLink.notifyName("{'duman_upsidedown':false}");
                        }
                     }
                  }

                  // The 4-byte packet needs no size check, because the loop only runs with at
                  // least 4 bytes buffered.
                  this.removeRange(this.buffer, 0, 4);
                  continue;
               }

               if ((packet[0] & 255) == 95 && (packet[1] & 255) == 245) {
                  // wait for the rest of the packet
                  if (this.buffer.size() < 16) {
                     // Returning leaves the partial packet at the front of buffer, so the next
                     // call re-parses it with more bytes.
                     return;
                  }

                  this.configPacket.setFrequency(packet[6] & 255);
                  this.configPacket.setPowerCode((byte)(packet[8] & 255));
                  this.configPacket.setGainCode((byte)(packet[10] & 255));
                  this.configPacket.setRateCode((byte)(packet[11] & 255));
                  this.removeRange(this.buffer, 0, 16);
                  continue;
               }

               if ((packet[0] & 255) == 88 && (packet[1] & 255) == 133) {
                  if (this.buffer.size() < 16) {
                     return;
                  }

                  this.imagingSettings.setByte4((byte)(packet[4] & 255));
                  this.imagingSettings.setByte5((byte)(packet[5] & 255));
                  this.imagingSettings.setByte6((byte)(packet[6] & 255));
                  this.imagingSettings.setByte7((byte)(packet[7] & 255));
                  this.imagingSettings.setByte8((byte)(packet[8] & 255));
                  this.imagingSettings.setByte9((byte)(packet[9] & 255));
                  this.imagingSettings.setByte10((byte)(packet[10] & 255));
                  this.imagingSettings.setByte11((byte)(packet[11] & 255));
                  this.imagingSettings.setByte12((byte)(packet[12] & 255));
                  this.imagingSettings.setByte13((byte)(packet[13] & 255));
                  this.removeRange(this.buffer, 0, 16);
                  continue;
               }

               // Any other header jumps past the labelled block to the one-byte skip below.
               if ((packet[0] & 255) != 89 || (packet[1] & 255) != 149) {
                  break packet;
               }

               if (this.buffer.size() < 16) {
                  return;
               }

               this.probeState.setGain((byte)(packet[4] & 255));
               this.probeState.setDepth((byte)(packet[5] & 255));
               this.probeState.setFocus((byte)(packet[6] & 255));
               this.probeState.setMode((byte)(packet[7] & 255));
               this.probeState.setZoom((byte)(packet[8] & 255));
               this.probeState.setFrequency((byte)(packet[9] & 255));
               this.probeState.setPersistence((byte)(packet[10] & 255));
               this.probeState.setLineDensity((byte)(packet[11] & 255));
               // packet is still the snapshot taken before this removal, so indexes 16 to 23 are
               // the bytes that followed the 16-byte packet. Those bytes are still in buffer and
               // are parsed again as headers.
               this.removeRange(this.buffer, 0, 16);
               // optional flow data
               if (packet.length >= 22 && packet[16] == 1) {
                  // packet[17] is not masked, so it is read as signed. Speed and volume are
                  // little-endian 16-bit values; for example, bytes 44 and 1 give a volume of 300
                  // / 10 = 30.0.
                  float diameter = (float)packet[17] / 10.0F;
                  int speed = packet[18] & 255 | (packet[19] & 255) << 8;
                  int volumeHigh = packet[21] & 255;
                  float volume = (float)(packet[20] & 255 | volumeHigh << 8) / 10.0F;
                  if (this.getScanMode() == 7 && this.deviceLink != null) {
                     StringBuilder message = new StringBuilder();
                     message.append("{'pw_flow':{'vesssel_diameter':");
                     message.append(diameter);
                     message.append(",'volume_of_flow':");
                     message.append(volume);
                     message.append(",'flow_speed':");
                     message.append(speed);
                     message.append("}}");
                     this.deviceLink.notifyName(message.toString());
                  }
               }

               // optional flow angle: bit 7 is the sign, the rest indexes the angle table
               if (packet.length >= 24 && packet[22] == 1) {
                  short angleByte = (short)packet[23];
                  if ((angleByte & 128) >> 7 != 0) {
                     value = -1;
                  } else {
                     value = 1;
                  }

                  int index = angleByte & ~128 & 255;
                  if (index >= this.angleTable.length) {
                     // Returning here ends this call with the remaining bytes left in buffer.
                     return;
                  }

                  // The fixed offset added below is added or subtracted according to steering 1 or
                  // 2, and the direction is swapped when upsideDown is set.
                  double angle = Math.atan((double)(value * this.angleTable[index]) / 16.0D);
                  if (!this.isUpsideDown()) {
                     if (this.probeState.getSteering() == 1) {
                        angle -= -0.20943951023931953D;
                     } else if (this.probeState.getSteering() == 2) {
                        angle += -0.20943951023931953D;
                     }
                  } else if (this.probeState.getSteering() == 1) {
                     angle += -0.20943951023931953D;
                  } else if (this.probeState.getSteering() == 2) {
                     angle -= -0.20943951023931953D;
                  }

                  // Example with no offset: index 16 gives about 79.93 degrees, plus 0.5 truncates
                  // to 80, and the result is 90 - 80 = 10. The cast truncates toward zero, so
                  // negative angles round differently.
                  value = (int)(angle * 180.0D / 3.141592653589793D + 0.5D);
                  if (value >= 0) {
                     value = 90 - value;
                  } else {
                     value = -(value + 90);
                  }

                  if (this.isUpsideDown()) {
                     value = -value;
                  }

                  // An unchanged angle sends no notification; parsing goes on with the next packet.
                  if (this.probeState.getFlowAngle() == value) {
                     continue;
                  }

                  this.probeState.setFlowAngle(value);
                  if (this.getScanMode() == 7 && !this.isFrozen() && this.deviceLink != null) {
                     StringBuilder message = new StringBuilder();
                     message.append("{'pw_flow_angle':{'angle':");
                     message.append(value);
                     message.append("}}");
                     this.deviceLink.notifyName(message.toString());
                  }
               }
               // Skips the one-byte drop below after a complete 16-byte packet.
               continue;
            }

            // unknown header: skip one byte
            if (this.buffer.size() > 0) {
               // Drops one byte so a later header can be found.
               this.removeRange(this.buffer, 0, 1);
            }
         }

         // Fewer than 4 bytes remain here, and they stay in buffer for the next call.
         return;
      }
   }
}
