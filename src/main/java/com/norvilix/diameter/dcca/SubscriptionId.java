package com.norvilix.diameter.dcca;

import com.norvilix.diameter.DiameterParameter;

public class SubscriptionId extends DiameterParameter {
	
	/**
	 * For the factory, which builds registered classes without arguments.
	 */
	public SubscriptionId() {
	}
	
	/**
	 * Type and data are both set at construction.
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
