package com.ellenor.scrapbook.library;

/**
 * Hands the picker manager built by PickerBuilder over to TempActivity.
 */
public class GlobalHolder {
	private static GlobalHolder ourInstance = new GlobalHolder();

	private PickerManager pickerManager;

	public static GlobalHolder getInstance() {
		return ourInstance;
	}

	private GlobalHolder() {
	}

	public PickerManager getPickerManager() {
		return pickerManager;
	}

	public void setPickerManager(PickerManager pickerManager) {
		this.pickerManager = pickerManager;
	}
}
