/*
 * Names the Used-Service-Unit AVP, which MultipleServicesCreditControl.getUsedServiceUnit casts
 * to.
 */
package com.norvilix.diameter.dcca;

import com.norvilix.diameter.DiameterParameter;

public class UsedServiceUnit extends DiameterParameter {

	@Override
	protected String getParaName() {
		return "Used-Service-Unit";
	}

}
