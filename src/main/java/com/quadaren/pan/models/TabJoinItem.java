/*
 * Describes one entry with selection and connection flags, two settings resource ids, a name and
 * an address. The no-argument form sets both ids to -1 and both flags to false, and leaves Name
 * and Address null. copyFrom overwrites all six fields from another item, so an existing object
 * can be refreshed in place rather than replaced.
 */
package com.quadaren.pan.models;

public class TabJoinItem {
	public TabJoinItem() {
		SettingsDiffResId = -1;
		SettingsSpadesResId = -1;
		Selected = false;
		Connected = false;
	}
	public TabJoinItem(boolean selected, boolean connected, int settingsDiffResId, int settingsSpadesResId, String name, String address) {
		Selected = selected;
		Connected = connected;
		SettingsDiffResId = settingsDiffResId;
		SettingsSpadesResId = settingsSpadesResId;
		Name = name;
		Address = address;
	}
	public boolean Selected;
	public boolean Connected;
	public int SettingsDiffResId;
	public int SettingsSpadesResId;
	public String Name;
	public String Address;
	public void copyFrom(TabJoinItem from) {
		Selected = from.Selected;
		Connected = from.Connected;
		SettingsDiffResId = from.SettingsDiffResId;
		SettingsSpadesResId = from.SettingsSpadesResId;
		Name = from.Name;
		Address = from.Address;
	}
}
