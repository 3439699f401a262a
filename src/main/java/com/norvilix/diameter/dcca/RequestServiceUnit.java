/*
 * Names the Requested-Service-Unit AVP, which CreditControl.register maps to this class.
 */
package com.norvilix.diameter.dcca;

import com.norvilix.diameter.DiameterParameter;

public class RequestServiceUnit extends DiameterParameter {

	@Override
	protected String getParaName() {
		return "Requested-Service-Unit";
	}

}
