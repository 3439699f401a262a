/*
 * Builds and reads a Credit-Control AVP tree through the DiameterParameter accessors get, add and
 * set. Most getters are get-or-create: they look up a child by name and add it when the lookup
 * gives null, so reading a missing branch changes the tree. getCsInformation, getPsInformation and
 * getSmsInformation all share one Service-Information child and create it first if needed. The
 * casts to dcca classes rely on register having run on the factory that builds these AVPs.
 */
package com.norvilix.diameter.dcca;

import com.norvilix.diameter.DiameterParameter;
import com.norvilix.diameter.DiameterParameterFactory;

import java.util.Date;

public class CreditControl extends DiameterParameter {
	
	/**
	 * Values for CC-Request-Type, passed to the one-argument constructor or to setCcRequestType.
	 */
	public static final int CC_INITIAL_REQUEST = 1;
	public static final int CC_UPDATE_REQUEST = 2;
	public static final int CC_TERMINATE_REQUEST = 3;
	public static final int CC_EVENT_REQUEST = 4;
	
	public CreditControl() {
	}
	
	/**
	 * Registers the dcca classes with a factory, which then builds and decodes these AVPs as them;
	 * the getters that cast their children need it.
	 */
	public static void register(DiameterParameterFactory factory) {
		factory.registerDiameterType("Credit-Control", CreditControl.class);
		factory.registerDiameterType("CS-Information", CsInformation.class);
		factory.registerDiameterType("PS-Information", PsInfomation.class);
		factory.registerDiameterType("Multiple-Services-Credit-Control", MultipleServicesCreditControl.class);
		factory.registerDiameterType("Granted-Service-Unit", GrantedServiceUnit.class);
		factory.registerDiameterType("Requested-Service-Unit", RequestServiceUnit.class);
		factory.registerDiameterType("Used-Service-Unit", UsedServiceUnit.class);
		factory.registerDiameterType("Subscription-Id", SubscriptionId.class);
	}
	public CreditControl(Integer ccRequestType) {
		set("CC-Request-Type", ccRequestType);
	}
	
	@Override
	protected String getParaName() {
		return "Credit-Control";
	}
	/**
	 * Reads CC-Request-Type as a number; getCcRequestTypeStr reads the same child as text.
	 */
	public Integer getCcRequestTypeInt() {
		return getInt("CC-Request-Type");
	}
	public String getCcRequestTypeStr() {
		return getString("CC-Request-Type");
	}
	
	public Integer getRequestedActionInt() {
		return getInt("Requested-Action");
	}
	public String getRequestedActionStr() {
		return getString("Requested-Action");
	}
	
	public Date getEventTimStamp() {
		return getDate("Event-Timestamp");
	}
	
	/**
	 * The CsInformation child is built with new and attached to Service-Information, unlike
	 * getPsInformation, which adds its child by name and casts.
	 */
	public CsInformation getCsInformation() {
		// Service-Information.CS-Information
		DiameterParameter svcInf = get("Service-Information");
		if	(svcInf == null)	{
			svcInf = add("Service-Information");
		}
		CsInformation ret = (CsInformation) svcInf.get("CS-Information");
		if	(ret == null)	{
			ret = new CsInformation();
			svcInf.add(ret);
		}
		return ret;
	}

	public DiameterParameter getMultipleServiceCreditControl()	{
		DiameterParameter parameter = get("Multiple-Services-Credit-Control");
		if	(parameter == null)	{
			parameter = add("Multiple-Services-Credit-Control");
		}
		return parameter;
	}
	/**
	 * True when parameterName has at least idx + 1 entries; with 2 entries, idx 1 passes and idx 2
	 * fails.
	 */
	public boolean isValidateGetter(String parameterName, int idx) {
		if (length(parameterName) < idx + 1)	{
			return false;
		}
		return true;
	}
	/**
	 * When idx is at or past the current count, exactly one Multiple-Services-Credit-Control entry
	 * is added before the lookup; with 1 entry, idx 1 first grows the count to 2.
	 */
	public DiameterParameter getMultipleServiceCreditControl(int idx)	{
		if	(!isValidateGetter("Multiple-Services-Credit-Control",idx))	{
			add("Multiple-Services-Credit-Control");
		}
		DiameterParameter parameter = get("Multiple-Services-Credit-Control",idx);
		return parameter;
	}
	
	public DiameterParameter getServiceInformation() {
		DiameterParameter parameter = get("Service-Information");
		if	(parameter == null)	{
			parameter = add("Service-Information");
		}
		return parameter;
	}
	
	/**
	 * Adds PS-Information by name and casts the result, relying on the mapping that register
	 * installs.
	 */
	public PsInfomation getPsInformation() {
		DiameterParameter parameter = get("Service-Information");
		if	(parameter == null)	{
			parameter = add("Service-Information");
		}
		DiameterParameter ret = parameter.get("PS-Information");
		if	(ret == null)	{
			ret = parameter.add("PS-Information");
		}
		return (PsInfomation)ret;
	}
	
	/**
	 * register gives SMS-Information no dcca class, so it is returned as a plain
	 * DiameterParameter.
	 */
	public DiameterParameter getSmsInformation() {
		DiameterParameter parameter = get("Service-Information");
		if	(parameter == null)	{
			parameter = add("Service-Information");
		}
		DiameterParameter ret = parameter.get("SMS-Information");
		if	(ret == null)	{
			ret = parameter.add("SMS-Information");
		}
		return ret;
	}
	
	public DiameterParameter getSubscriptionId()	{
		DiameterParameter parameter = get("Subscription-Id");
		if	(parameter == null)	{
			parameter = add("Subscription-Id");
		}
		return parameter;		
	}
	
	public DiameterParameter getCostInformation() {
		DiameterParameter parameter = get("Cost-Information");
		if	(parameter == null)	{
			parameter = add("Cost-Information");
		}
		return parameter;
	}
	
	public void setCcRequestNumber(Integer number) {
		set("CC-Request-Number",number);	
		
	}
	public void setCcRequestType(Integer type) {
		set("CC-Request-Type", type);
	}
	
}
