package com.norvilix.diameter.dcca;

import com.norvilix.diameter.DiameterParameter;

public class SubscriptionId extends DiameterParameter {
	
	/**
	 * Type and data are both set at construction. There is no no-argument constructor.
	 */
	public SubscriptionId(Integer type, String data) {
		this.setType(type);
		this.setData(data);
	}

	@Override
	protected String getParaName() {
		return "Subscription-Id";
	}
	
	public void setType(Integer type) {
		set("Subscription-Id-Type",type);
	}
	
	public void setData(String data) {
		set("Subscription-Id-Data",data);
	}

}
