/*
 * Generic parameter used when no class applies, keeping the dictionary name and reporting
 * "unknown" if it is null.
 */
package com.norvilix.diameter;

class DiameterParameterImpl extends DiameterParameter {
	String paraName = "unknown"; 

	DiameterParameterImpl(DiameterParameterFactory generator,
			DiameterParameterInfo info) {
		super(generator, info);
		paraName = info.getParaName();
	}
	
	public DiameterParameterImpl(DiameterParameterFactory generator,
			DiameterParameterInfo paraInfo, DiameterData data){
		this(generator, paraInfo);
		setData(data);
	}

	@Override
	protected String getParaName() {
		if(paraName == null)
			return "unknown";
		return paraName;
	}
}
