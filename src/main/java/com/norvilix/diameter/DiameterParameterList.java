/*
 * A list of Diameter parameters that also gives indexed access to their raw DiameterData and two
 * text renderings, each taking an application id and a dictionary.
 */
package com.norvilix.diameter;

import com.norvilix.ualib.exceptions.InvalidParameterException;

import java.util.List;

public interface DiameterParameterList extends List<DiameterParameter> {
	public void addDiameterData(DiameterData data) throws InvalidParameterException;
	public void setDiameterData (int idx ,DiameterData data) throws InvalidParameterException;
	public DiameterData getDiameterData(int index);
	public String toStringRough(int appId, DiameterDictionary dictionary);
    public String toStringStrict(int appId, DiameterDictionary dictionary);

}
