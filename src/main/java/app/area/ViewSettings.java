/*
 * Holds per-view settings: a string map, position, visibility, listener, an active flag and a
 * confirmation flag. The fields are package-private, so same-package code can change them without
 * the setters.
 */
package app.area;

import java.util.Hashtable;

public class ViewSettings {
	Hashtable<String, String> values = null;
	int position = 0;
	boolean visible = true;
	Callback listener = null;
	boolean flagSet = false;
	boolean confirmed = false;
	boolean active = true;
	public ViewSettings() {
		values = new Hashtable<String, String>();
	}
	public void putValue(String key, String val) {
		values.put(key, val);
	}
	public int getPosition() {
		return position;
	}
	public Callback getListener() {
		return listener;
	}
	public boolean isFlagSet() {
		return flagSet;
	}
	public boolean isConfirmed() {
		return confirmed;
	}
	public boolean isVisible() {
		return visible;
	}
	public Hashtable<String, String> getValues() {
		return values;
	}
	public boolean isActive() {
		return active;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public void setListener(Callback listener) {
		this.listener = listener;
	}
	public void setConfirmed(boolean confirmed) {
		// flagSet records that a confirmation was ever given, which tells an explicit false apart
		// from one that was never set.
		this.flagSet = true;
		this.confirmed = confirmed;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
}
