/*
 * Builds a checker node from probe channels, where each channel gives a name, a valid flag and its
 * list position as index. A channel is valid when its settings are non-null. The enabled and
 * active fields start as the same list object passed in, so in-place edits through either show in
 * both. Terminal nodes change the selection through setEnabledIndexes. Checkable nodes change it
 * through updateActiveIndexes. Either path may notify the filter with onBlockChanged.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class ImageUnitSet extends ScanNode implements CheckableUnits {
	
	public ImageUnitSet(boolean canMapFree, boolean checkable, List<ProbeChannel> channels, List<Integer> active) {
		this.label = ConfigNode.ParamKey.IMAGEUNITCHECKER.toString();
		this.terminal = canMapFree;
		this.checkable = checkable;
		var flags = new ArrayList<String>();
		var usableState = new ArrayList<Boolean>();
		var identifiers = new ArrayList<Integer>();
		for (int i = 0; i < channels.size(); ++i) {
			var ch = channels.get(i);
			flags.add(ch.getLabel());
			usableState.add(ch.getSettings() != null);
			identifiers.add(i);
		}
		this.names = flags;
		this.validFlags = usableState;
		this.indexes = identifiers;
		this.enabledIndexes = active;
		this.activeIndexes = active;
	}
	
	
	/**
	 * An index outside indexes gives false; otherwise a linear scan of enabledIndexes compares
	 * each unboxed Integer with idx.
	 */
	public boolean isEnabled(int idx) {
		if (idx < 0 || idx >= indexes.size()) {
			return false;
		}
		for (var value : enabledIndexes) {
			if (value == idx) return true;
		}
		return false;
	}

	public boolean isValid(int idx) {
		if (idx < 0 || idx >= indexes.size()) {
			return false;
		}
		return this.validFlags.get(idx);
	}
	
	public String getName(int idx) {
		if (idx < 0 || idx >= indexes.size()) {
			return "";
		}
		return this.names.get(idx);
	}

	
	public List<Integer> getAllowedIndexes() {
		return enabledIndexes;
	}

	public List<Integer> getEnabledIndexes() {
		return this.enabledIndexes;
	}
	
	@Override
	public List<Integer> getActiveIndexes() {
		return activeIndexes;
	}
	
	/**
	 * Only terminal nodes take rl and call activate, and this replaces the shared list. The filter
	 * is told only when the node is also not checkable.
	 */
	public void setEnabledIndexes(List<Integer> rl) {
		if (this.terminal) {
			this.enabledIndexes = rl;
			activate();
		}
		if (this.terminal && !this.checkable) {
			if (this.filter != null) this.filter.onBlockChanged(this);
		}
	}
	
	public CheckableUnits asChecker() {
		// Null when not checkable.
		return this.checkable? this : null;
	}
	
	public List<Integer> getIndexes() {
		return this.indexes;
	}

	@Override
	public void updateActiveIndexes(List<Integer> rl) {
		if (this.checkable) {
			// A change is counted when sizes differ or rl holds a value missing from
			// activeIndexes: [1,0] against [0,1] is no change, [0,0] against [0,1] is also none,
			// and [0,2] against [0,1] is one.
			var changed = rl.size() != this.activeIndexes.size();
			for (int i = 0; i < rl.size(); ++i) {
				var val = rl.get(i);
				if (!this.activeIndexes.contains(val)) {
					changed = true;
				}
			}
			// Both lists are refilled in place, which still works while both fields are the same
			// list.
			if (changed) {
				this.activeIndexes.clear();
				this.activeIndexes.addAll(rl);
				this.enabledIndexes.clear();
				this.enabledIndexes.addAll(rl);
				if (this.filter != null) {
					this.filter.onBlockChanged(this);
				}
			}
		}
	}
	
	public boolean checkable;
	public List<String> names;
	public List<Boolean> validFlags;
	public List<Integer> indexes;
	public List<Integer> enabledIndexes;
	public List<Integer> activeIndexes;
	
}
