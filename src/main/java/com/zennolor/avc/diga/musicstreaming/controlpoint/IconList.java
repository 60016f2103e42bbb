/*
 * Vector of Icon entries; getIcon(n) is get(n), throwing ArrayIndexOutOfBoundsException when n is
 * outside 0 to size()-1.
 */
package com.zennolor.avc.diga.musicstreaming.controlpoint;

import java.util.Vector;

public class IconList extends Vector<Icon> {
	
	public static final String ELEM_NAME = "iconList";

	public IconList() {
	}

	public Icon getIcon(int n) {
		Icon icon = this.get(n);
		return icon;
	}	
}
