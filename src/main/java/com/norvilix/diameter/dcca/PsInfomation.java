/*
 * Names the PS-Information AVP, which CreditControl.getPsInformation casts its child to.
 */
package com.norvilix.diameter.dcca;

import com.norvilix.diameter.DiameterParameter;

public class PsInfomation extends DiameterParameter {

	@Override
	protected String getParaName() {
		return "PS-Information";
	}

}
