/*
 * Pairs an int value with a label, which toString returns, plus an optional one-method listener.
 */
package com.teldevio.android.app.helpers;

public class LabeledValue {

	public int value;
	public String label;
	
	public interface Listener  {
		public void onTriggered();
	}
	
	public Listener listener;
	
	public LabeledValue(int value, String label) {
		this.value = value;
		this.label = label;
	}
	
	
	@Override
	public String toString() {
		return label;
	}
}
