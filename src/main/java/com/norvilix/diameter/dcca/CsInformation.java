/*
 * Reads and writes the calling and called party addresses as string children of CS-Information,
 * which CreditControl.getCsInformation creates under Service-Information.
 */
package com.norvilix.diameter.dcca;

import com.norvilix.diameter.DiameterParameter;

public class CsInformation extends DiameterParameter {

	// Service-Information
	
	@Override
	protected String getParaName() {
		return "CS-Information";
	}
	
	public String getCalling() {
		return getString("Calling-Party-Address");
	}
	
	public String getCalled() {
		return getString("Called-Party-Address");
	}
	
	public void setCalling(String string) {
		set("Calling-Party-Address",string);
	}
	
	public void setCalled(String string) {
		set("Called-Party-Address",string);
	}
}
