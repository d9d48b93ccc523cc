/*
 * A unit selection node that keeps a two-byte mask table and one check flag per channel.
 * getCurrentByte picks the mask at the current level value and remembers the last valid one.
 * getSelectedIndex maps known masks to a unit index, and getNameAt uses that index to name a
 * transducer.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class ImageUnitSelector extends ModeStates.NotifyingCount {

	/**
	 * Indexed by level value; getCurrentByte reads only indexes 0 and 1.
	 */
	public byte[] bits = new byte[2];
	public byte lastByte = 0;
	public List<Boolean> checks = new ArrayList<>();
	
	public ImageUnitSelector(boolean enabled, boolean silent, List<ProbeChannel> list, int result) {
		super(enabled, silent, list, result);
		// Every channel starts checked, with one flag per list entry.
		for (int i = 0; i < list.size(); ++i) {
			checks.add(true);
		}
	}

	@Override
	public boolean isSupported(int flag) {
		return super.isSupported(flag);
	}

	@Override
	public void setMode(int mode)
	{
		// In terminal state the mode becomes both the stored and the bound index before
		// activation; the filter can then be notified twice, once when flag() holds and again when
		// flagB is false.
		if (this.terminal) {
			this.storedIndex = mode;
			boundIndex = mode;
			activate();
		}

		if (flag()) {
			if (this.filter != null)
				this.filter.onBlockChanged(this);
		}

		if (this.terminal && !this.flagB) {

			if (this.filter != null)
				this.filter.onBlockChanged(this);
		}
	}

	@Override
	public int getTotal()
	{
		return 0;
	}

	// Maps the current bit mask to a unit index, otherwise falls back to the level value
	public int getSelectedIndex()
	{
		byte bit = getCurrentByte();
		if (bit == 0x0f)
			return 0;
		if (bit == 0x07)
			return 1;
		if (bit == 0x0b)
			return 2;
		if (bit == 0x03)
			return 3;
		if (bit == 0x0d)
			return 4;
		if (bit == 0x05)
			return 5;
		if (bit == 0x09)
			return 6;
		if (bit == 0x01)
			return 7;
		// Any other mask, including 0, falls back to the level value itself.
		return getLevelValue();
	}
	
	public byte getCurrentByte() {
		int index = getLevelValue();
		// A level value out of range keeps lastByte, so the previous mask is returned, or 0 before
		// any valid read.
		if (index < bits.length && index >= 0) {
			lastByte = bits[index];
		}
		return lastByte;
	}

	public byte[] getBits() {
		return this.bits;
	}
	
	public void setCheckedAt(int index, boolean checked) {
		// Replaces the flag in place; index must lie within checks, or remove throws.
		checks.remove(index);
		checks.add(index, checked);
	}
	
	public void setBitAt(int index, byte data) {
		bits[index] = data;
	}
	
	public List<Boolean> getChecks() {
		return checks;
	}

	@Override
	public int getCountValue() {
		return 2;
	}
	
	@Override
	public String getNameAt(int index) {
		// The accepted range runs from 0 up to and including getCountValue(), that is 0 to 2. The
		// name depends only on the current selection, not on index, and a selection out of range
		// gives an empty string.
		if (index >= 0 && index <= getCountValue()) {
			int sel = getSelectedIndex();
			if (sel >= 0 && sel < transducerList.size()) {
				return transducerList.get(sel).getName();
			}
		}
		return "";
	}
}
