/*
 * Describes one entry with a selection state, a connection type resource id, name, address, CPU
 * flag and version. The no-argument form uses -1 for the id and version, false for both flags, and
 * leaves Name and Address null. copyFrom overwrites every field from another item, so one object
 * can be refreshed in place.
 */
package com.quadaren.pan.models;

public class TabHostItem {
	public TabHostItem() {
		ConnTypeResId = -1;
		IsCPU = false;
		Version = -1;
		Selected = false;
	}
	public TabHostItem(boolean selected, int connTypeResId, String name, String address, boolean isCPU, int version) {
		Selected = selected;
		ConnTypeResId = connTypeResId;
		Name = name;
		Address = address;
		IsCPU = isCPU;
		Version = version;
	}
	public boolean Selected;
	public int ConnTypeResId;
	public String Name;
	public String Address;
	public boolean IsCPU;
	public int Version;
	public void copyFrom(TabHostItem from) {
		Selected = from.Selected;
		ConnTypeResId = from.ConnTypeResId;
		Name = from.Name;
		Address = from.Address;
		IsCPU = from.IsCPU;
		Version = from.Version;
	}

}
