/*
 * Stores full DiameterParameter objects built by the factory instead of raw data; raw data is
 * wrapped on addDiameterData and setDiameterData and unwrapped by getDiameterData. Both text forms
 * ignore appId and dictionary and join each element's toString with newlines.
 */
package com.norvilix.diameter;

import com.norvilix.ualib.exceptions.InvalidParameterException;

import java.util.ArrayList;

public class DiameterParameterUserClassList extends ArrayList<DiameterParameter> implements DiameterParameterList{
	private static final long serialVersionUID = 6062387316810912634L;

	DiameterParameterInfo paraInfo;
	DiameterParameterFactory generator;
	public DiameterParameterUserClassList(
			DiameterParameterFactory generator,DiameterParameterInfo paraInfo) {
		this.paraInfo=paraInfo;
		this.generator=generator;
	}

	@Override
	public void addDiameterData(DiameterData data)  throws InvalidParameterException{
		// A new parameter is made from the factory with paraInfo and a null second argument, then
		// given the data.
		DiameterParameter para=generator.newDiameterParameter(paraInfo, null);
		para.setData(data);
		// decodeCompleted runs after setData, so it sees the data just set.
		para.decodeCompleted();
		add(para);
	}

	@Override
	public DiameterData getDiameterData(int index) {
		// ArrayList.get throws for an index out of range, so the null check only covers a stored
		// null element.
		DiameterParameter para=get(index);
		if (para != null)
			return para.getData();
		return null;
	}

	@Override
	public String toStringStrict(int appId, DiameterDictionary dictionary) {
		StringBuffer buf=new StringBuffer();
		for(int i=0; i < size();i++){ 
			buf.append(get(i).toString());
			if (i != size()-1)
				buf.append("\n");
		}
		return buf.toString();
	}

	@Override
	public String toStringRough(int appId, DiameterDictionary dictionary) {
		StringBuffer buf=new StringBuffer();
		for(int i=0; i < size();i++){
			buf.append(get(i).toString());
			if (i != size()-1)
				buf.append("\n");

		}
		return buf.toString();
	}

	@Override
	public void setDiameterData(int idx, DiameterData data)
			throws InvalidParameterException {
		DiameterParameter para=generator.newDiameterParameter(paraInfo, null);
		para.setData(data);
		this.set(idx, para);
	}
}
