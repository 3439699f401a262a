/*
 * Reads and writes the CC-Time child as an integer;
 * MultipleServicesCreditControl.getGrantedServiceUnit casts to this type.
 */
package com.norvilix.diameter.dcca;

import com.norvilix.diameter.DiameterParameter;

public class GrantedServiceUnit extends DiameterParameter {
	
	@Override
	protected String getParaName() {
		return "Granted-Service-Unit";
	}
	public Integer getCCTime() {
		return getInt("CC-Time");
		
	}
	
	public void setCCTime(Integer value)   {
		set("CC-Time",value);
	}

}
