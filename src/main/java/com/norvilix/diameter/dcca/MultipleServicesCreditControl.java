/*
 * Get-or-create accessors for the children of one Multiple-Services-Credit-Control entry: each
 * looks up a child by name and adds it when the lookup gives null. Granted and used service units
 * are cast to their dcca classes, which works only through the factory mapping in
 * CreditControl.register. Requested-Service-Unit and Service-Identifier are returned uncast.
 */
package com.norvilix.diameter.dcca;

import com.norvilix.diameter.DiameterParameter;

public class MultipleServicesCreditControl extends DiameterParameter {

	@Override
	protected String getParaName() {
		return "Multiple-Services-Credit-Control";
	}
	
	public GrantedServiceUnit getGrantedServiceUnit()	{
		DiameterParameter parameter = get("Granted-Service-Unit");
		if	(parameter == null)	{
			parameter = add("Granted-Service-Unit");
		}
		return (GrantedServiceUnit)parameter;
	}
	
	public UsedServiceUnit getUsedServiceUnit()	{
		DiameterParameter parameter = get("Used-Service-Unit");
		if	(parameter == null)	{
			parameter = add("Used-Service-Unit");
		}
		return (UsedServiceUnit)parameter;
	}
	
	public DiameterParameter getRequestServiceUnit() {
		DiameterParameter parameter = get("Requested-Service-Unit");
		if (parameter == null)	{
			parameter = add("Requested-Service-Unit");
		}
		return parameter;
	}
	
	public DiameterParameter getServiceIdentifier()	{
		DiameterParameter parameter = get("Service-Identifier");
		if	(parameter == null)	{
			parameter = add("Service-Identifier");
		}
		return parameter;
	}
	
	
	

	

}
