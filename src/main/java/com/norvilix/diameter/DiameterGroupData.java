/*
 * Holds the members of a Diameter grouped AVP as a name-keyed map and moves them between the wire
 * form, lookups by name or path, and string and property-tree output. Each map value is a single
 * DiameterData, a DiameterParameter, or a DiameterParameterList, which the add methods build when
 * a name is added again; the readers dispatch on which of these they find. The map starts as an
 * ArrayMap, and checkMemberMapSize swaps it for a HashMap when called on eight or more entries.
 * decode parses a byte slice into members through the add overloads, and encode writes
 * dictionary-ordered members first, then the rest, returning the bytes written.
 */
package com.norvilix.diameter;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.ualib.util.PropertyTree;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DiameterData for DiameterType.DIAMETER_TYPE_GROUP
 *
 */
public class DiameterGroupData implements DiameterData {

	
	/*
	 * DIAMETER_TYPE_GROUP的Java映射是MAP,
	 * Key为该GROUP类型AVP下挂的AVP的名称,Value是该AVP的DiameterData
	 * 如果在一个group下有多个相同的AVP,则Value是一个DiameterParameter列表
	 */
	Map<String, Object> members = new ArrayMap<String, Object>();
	
	/**
	 * Returns the current member map itself, not a copy; a later conversion to a HashMap replaces
	 * the field, so a map obtained earlier stops reflecting changes.
	 */
	@Override
	public Object getData() {
		return members;
	}
	
	/**
	 * Swaps the ArrayMap for a HashMap once it holds eight or more entries: 7 entries leave it
	 * alone, while 8 copy all eight pairs by index into a new HashMap. Callers on the HashMap side
	 * invoke it before each put, where it returns at once.
	 */
	private void checkMemberMapSize() {
		
		if (!(members instanceof ArrayMap) || members.size() < 8)
			return;
		
		ArrayMap<String, Object> arrMap = (ArrayMap<String, Object>) members;
		
		// The old ArrayMap stays in arrMap so its keys and values arrays can still be read while
		// members already points at the new map.
		members = new HashMap<String, Object>();
		for (int i = 0; i < arrMap.size(); i++) {
			members.put((String) arrMap.keys[i], arrMap.values[i]);
		}
	}
	
	/**
	 * Returns one DiameterData for a name, as used by the path walkers: element 0 for a list, the
	 * data of a parameter, otherwise the stored data itself, and null for an absent name.
	 */
	DiameterData get(String paraName) {
		if (members == null)
			return null;
		
		Object obj = members.get(paraName);
		if (obj instanceof DiameterParameterList)
			return ((DiameterParameterList) obj).getDiameterData(0);
		else if (obj instanceof DiameterParameter)
			return ((DiameterParameter) obj).getData();
		else if (obj instanceof DiameterData)
			return ((DiameterData) obj);
		else
			return null;
	}
	/**
	 * 通过指定的PATH路径获取DiameterData
	 */
	public DiameterData getDiameterDataByPath(String ... path) {
		
		if (members == null)
			return null;
		
		if (path.length == 0)
			return null;
		
		DiameterGroupData group = this;
		DiameterData ret = null;
		
		// Each step looks up the current name in the current group; a non-group result sets group
		// to null, so any further name ends the walk with null. Example: for ("A","B") with A a
		// group holding B, the result is B's data; if A is an integer AVP, the second step returns
		// null. Repeated AVPs are followed through their first instance only, because get takes
		// element 0.
		for (int i = 0; i < path.length; i++) {
			
			if (group == null)
				return null;
			
			DiameterData data = group.get(path[i]);
			if (data == null)
				return null;
			
			if (data instanceof DiameterGroupData) {
				group = (DiameterGroupData) data;
			}
			else {
				group = null;
			}
			
			ret = data;
		}
			
		return ret;
	}
	
	/**
	 * 通过指定的PATH路径获取DiameterParameter
	 */
	public DiameterParameter getDiameterParameterByPath(int appId, DiameterParameterFactory generator, String ... path) {
		if (members == null)
			return null;
		
		if (path.length == 0)
			return null;
		
		DiameterGroupData group = this;
		DiameterData ret = null;
		
		// Walks every name but the last to reach the owning group, then asks that group for the
		// last name's parameter at index 0.
		for (int i = 0; i < path.length - 1; i++) {
			
			if (group == null)
				return null;
			
			DiameterData data = group.get(path[i]);
			if (data == null)
				return null;
			
			if (data instanceof DiameterGroupData) {
				group = (DiameterGroupData) data;
			}
			else {
				group = null;
			}
		}
		
		if (group == null)
			return null;
		
		return group.getDiameterParameter(appId, generator, path[path.length - 1], 0);
	}
	
	/**
	 * pathAndValue holds group names followed by the value for the final AVP, and names are turned
	 * into strings with toString. A single element is rejected because it leaves no value to
	 * place.
	 */
	public void setDiameterDataByPath(int appId, DiameterParameterFactory generator, Object ... pathAndValue) throws InvalidParameterException {
		
		if (pathAndValue.length == 0)
			return;
		
		DiameterGroupData group = this;
		DiameterData last = null;
		
		if (pathAndValue.length == 1) {
			throw new InvalidParameterException("can't set value to group avp");
		}
		
		// Stops two short of the end, because the last element is the value and the one before it
		// is the leaf name. Example: ("A","B",5) visits only A, then sets B to 5 inside A; ("B",5)
		// skips the loop and sets B on this group.
		for (int i = 0; i < pathAndValue.length - 2; i++) {
			
			DiameterData data = group.get(pathAndValue[i].toString());
			// A missing group on the path is created empty and added, so later steps descend into
			// it; a name that exists but is not a group raises InvalidParameterException.
			if (data == null) {
				data = new DiameterGroupData();
				group.add(appId, generator, pathAndValue[i].toString(), data, null);
			}
			
			if (!(data instanceof DiameterGroupData)) {
				throw new InvalidParameterException(pathAndValue[i].toString() + " is not group AVP");
				
			}

			group = (DiameterGroupData) data;
			
		}

		
		// setObject replaces the leaf's first value, whereas addDiameterDataByPath ends with
		// addObject and appends another instance.
		group.setObject(appId, generator, pathAndValue[pathAndValue.length - 2].toString(), pathAndValue[pathAndValue.length - 1]);
		
	}
	
	/**
	 * Walks and creates groups exactly as setDiameterDataByPath does; only the final step differs,
	 * appending a new instance through addObject.
	 */
	public void addDiameterDataByPath(int appId, DiameterParameterFactory generator, Object ... pathAndValue) throws InvalidParameterException {
		if (pathAndValue.length == 0)
			return;
		
		DiameterGroupData group = this;
		DiameterData last = null;
		
		if (pathAndValue.length == 1) {
			throw new InvalidParameterException("can't set value to group avp");
		}
		
		for (int i = 0; i < pathAndValue.length - 2; i++) {
			
			DiameterData data = group.get(pathAndValue[i].toString());
			if (data == null) {
				data = new DiameterGroupData();
				group.add(appId, generator, pathAndValue[i].toString(), data, null);
			}
			
			if (!(data instanceof DiameterGroupData)) {
				throw new InvalidParameterException(pathAndValue[i].toString() + " is not group AVP");
				
			}

			group = (DiameterGroupData) data;
			
		}

		
		group.addObject(appId, generator, pathAndValue[pathAndValue.length - 2].toString(), pathAndValue[pathAndValue.length - 1]);
		
	}
	
	/**
	 * Past the ArrayMap branch, an absent member is created from the dictionary, and for an
	 * existing list only element 0 is overwritten, so further instances keep their values.
	 */
	public void setObject(int appId, DiameterParameterFactory generator, String paraName, Object rawData) throws InvalidParameterException {
		/*
		 * 如果value是null,表示删除
		 */
		if (rawData == null) {
			remove(paraName);
			return;
		}
		/*
		 * 如果有重复的,会replace
		 */
		
		if (members instanceof ArrayMap) {
			// When the ArrayMap call returns true and the map has grown past eight entries, the
			// map is converted to a HashMap.
			if (((ArrayMap) members).addOrReplace(appId, generator, paraName, rawData) && members.size() > 8)
				checkMemberMapSize();
			return;
		}
		
		Object obj = members.get(paraName);
		// A new member needs the dictionary entry for paraName under appId to pick its data type;
		// an unknown name raises InvalidParameterException before anything is stored.
		if (obj == null) {
			DiameterDictionary dictionary = generator.getDictionary();
			
			checkMemberMapSize();
			
			DiameterParameterInfo paraInfo = dictionary.getParameter(appId, paraName);
			if (paraInfo == null)
				throw new InvalidParameterException("unknown diameter parameter = " +  paraName);
			
			DiameterData data = paraInfo.getType().newDiameterData();
			
			DiameterParameter.setValue(dictionary, paraInfo, data, rawData);

			members.put(paraName, data);
		}
		else if (obj instanceof DiameterParameterImplList) {
			DiameterParameter.setValue(generator.getDictionary(), 
					((DiameterParameterImplList) obj).paraInfo,
					((DiameterParameterImplList) obj).getDiameterData(0), rawData);
			
		}
		else if (obj instanceof DiameterParameter) {
			DiameterParameter.setValue(generator.getDictionary(), 
					((DiameterParameter) obj).paraInfo,
					((DiameterParameter) obj).getData(), rawData);
			
		}
		else if (obj instanceof DiameterParameterUserClassList) {
			DiameterParameter.setValue(generator.getDictionary(), 
					((DiameterParameter) ((DiameterParameterUserClassList) obj).get(0)).paraInfo,
					((DiameterParameterUserClassList) obj).get(0).getData(), rawData);
			
		}
		else if (obj instanceof DiameterPrimitiveData) {
			// A bare primitive carries no parameter info, so the dictionary entry is looked up
			// again by name to convert rawData.
			DiameterDictionary dictionary = generator.getDictionary();
			
			DiameterParameterInfo paraInfo = dictionary.getParameter(appId, paraName);
			if (paraInfo == null)
				throw new InvalidParameterException("unknown diameter parameter = " +  paraName);
			
			DiameterParameter.setValue(dictionary, paraInfo,
					(DiameterPrimitiveData) obj, rawData);
			
		}
	}
	
	public void remove(String paraName) {
		if (members == null)
			return;
		members.remove(paraName);
	}
	
	/**
	 * For a repeated member this removes one instance; List.remove throws
	 * IndexOutOfBoundsException for a bad idx, and the key stays even when the list empties. A
	 * single stored value is removed only for idx 0, and any other index does nothing.
	 */
	public void remove(String paraName, int idx) {
		if (members == null)
			return;
		
		Object list = members.get(paraName);
		if (list != null) {
			if (list instanceof List) {
				((List)list).remove(idx);
			}
			else if (idx == 0)
				members.remove(paraName);
		}
	}
	
	public boolean contains(String paraName) {
		if (members == null)
			return false;
		return members.containsKey(paraName);
	}
	
	/**
	 * Returns the instance at idx for a list, while idx is ignored for a single value. Stored bare
	 * data is wrapped in a fresh parameter from the generator on each call, and that wrapper is
	 * not put back into the map; a creation failure is logged and yields null.
	 */
	public DiameterParameter getDiameterParameter(int appId, DiameterParameterFactory generator, String paraName, int idx) {
		if (members == null)
			return null;
		
		Object obj = members.get(paraName);
		
		if (obj instanceof DiameterParameterList) {
			return ((DiameterParameterList) obj).get(idx);
		}
		else if (obj instanceof DiameterData) {
			try {
				DiameterParameter para = generator.newDiameterParameter(appId, paraName);
				para.setData((DiameterData) obj);
				return para;
			}
			catch (InvalidParameterException e) {
				uaLog.printStackTrace(e);
				return null;
			}
		}
		else if (obj instanceof DiameterParameter)
			return (DiameterParameter) obj;
		
		return null;
	}
	
	/**
	 * Walks all names but the last, like getDiameterParameterByPath, then returns the leaf's
	 * instance list.
	 */
	public List<DiameterParameter> getDiameterParameterListByPath(int appId, DiameterParameterFactory generator, String ... path) {
		
		if (members == null)
			return null;
		
		if (path.length == 0)
			return null;
		
		DiameterGroupData group = this;
		DiameterData ret = null;
		
		for (int i = 0; i < path.length - 1; i++) {
			
			if (group == null)
				return null;
			
			DiameterData data = group.get(path[i]);
			if (data == null)
				return null;
			
			if (data instanceof DiameterGroupData) {
				group = (DiameterGroupData) data;
			}
			else {
				group = null;
			}
			
			ret = data;
		}
		
		if (group == null)
			return null;
		
		return group.getDiameterParameterList(appId, generator, path[path.length - 1]);
	}
	
	/**
	 * Returns the named member as a list, changing the map as needed so later adds go into the
	 * same list object.
	 */
	public List<DiameterParameter> getDiameterParameterList(int appId, DiameterParameterFactory generator, String paraName) {
		if (members instanceof ArrayMap) {
			List<DiameterParameter> ret = ((ArrayMap) members).addListOrConvertToList(appId, generator, paraName);
			if (members.size() > 8)
				checkMemberMapSize();
			return ret;
		}
		
		Object obj = members.get(paraName);
		// Past the ArrayMap branch, a stored single value is moved into a new list built for
		// paraName, and that list replaces it in the map, so the returned list is the one the map
		// holds.
		if (obj != null) {
			
			if (obj instanceof DiameterParameterList) {
				return (List<DiameterParameter>) obj;
			}
			
			try {
				DiameterParameterList list = generator.newDiameterParameterList(appId, paraName, null);
				if (obj instanceof DiameterData) {
					list.addDiameterData((DiameterData) obj);
				}
				else if (obj instanceof DiameterParameter)
					list.add((DiameterParameter) obj);
				
				members.put(paraName, list);

				return list;
			}
			catch (InvalidParameterException e) {
				uaLog.printStackTrace(e);
				return null;
			}
		}
		
		// For an absent name an empty list is created and stored, so after this call
		// contains(paraName) is true and size(paraName) is 0.
		try {
			checkMemberMapSize();
			
			DiameterParameterList list = generator.newDiameterParameterList(appId, paraName, null);
			members.put(paraName, list);
			return list;
		}
		catch (InvalidParameterException e) {
			uaLog.printStackTrace(e);
			return null;
		}
		
	}
	
	public Set<String> getMemberNames() {
		if (members == null)
			return Collections.emptySet();
		
		return members.keySet();
	}
	
	public void clear() {
		if (members != null)
			members.clear();
	}
	
	public int size() {
		if (members == null)
			return 0;

		return members.size();
	}
	
	public Object[] getValuesByPath(String ... path) {
		if (members == null)
			return null;
		
		if (path.length == 0)
			return null;
		
		DiameterGroupData group = this;
		DiameterData ret = null;
		
		for (int i = 0; i < path.length - 1; i++) {
			
			if (group == null)
				return null;
			
			DiameterData data = group.get(path[i]);
			if (data == null)
				return null;
			
			if (data instanceof DiameterGroupData) {
				group = (DiameterGroupData) data;
			}
			else {
				group = null;
			}
			
			ret = data;
		}
		
		if (group == null)
			return null;
		
		return group.getValues(path[path.length - 1]);
	}
	
	/**
	 * Returns the plain values of every instance of a member: one per list element, one for a
	 * single data or parameter, and an empty array for an absent name or a null map.
	 */
	public Object[] getValues(String paraName) {
		if (members != null) {
			Object obj = members.get(paraName);
			if (obj == null)
				return new Object[0];
			
			if (obj instanceof DiameterParameterList) {
				Object[] ret = new Object[((DiameterParameterList) obj).size()];
				for (int i = 0; i < ((DiameterParameterList) obj).size(); i++) {
					ret[i] = ((DiameterParameterList) obj).getDiameterData(i).getData();
				}
				return ret;
			}
			else if (obj instanceof DiameterData) {
				return new Object[] { ((DiameterData) obj).getData() };
			}
			else if (obj instanceof DiameterParameter) {
				return new Object[] { ((DiameterParameter) obj).getValue() };
			}
		}
			
		return new Object[0];
	}

	/**
	 * Counts instances: the list's size, 1 for any other stored value, and 0 when absent.
	 */
	public int size(String paraName) {
		if (members != null) {
			Object obj = members.get(paraName);
			if (obj == null)
				return 0;
			
			if (obj instanceof DiameterParameterList) {
				return ((DiameterParameterList) obj).size();
			}
			else {
				return 1;
			}
		}
		return 0;	
	}

	/**
	 * Builds a new value from the dictionary type of paraName, fills it from rawData and appends
	 * it through add, so an existing member becomes or grows a list instead of being replaced.
	 */
	public void addObject(int appId, DiameterParameterFactory generator, String paraName, Object rawData) throws InvalidParameterException {
		DiameterParameterInfo paraInfo = generator.getDictionary().getParameter(appId, paraName);
		if (paraInfo == null)
			throw new InvalidParameterException("unknown diameter parameter = " +  paraName);

		DiameterData data = paraInfo.getType().newDiameterData();
		
		DiameterParameter.setValue(generator.getDictionary(), paraInfo,
				data, rawData);

		add(generator, paraInfo, data, null);
	}
	
	/**
	 * On the HashMap side this appends data under paraInfo's name: an absent name stores the bare
	 * data, an existing list grows, and an existing single value is moved, together with the new
	 * data, into a list built from paraInfo and expectedSubClasses.
	 */
	public void add(DiameterParameterFactory generator, DiameterParameterInfo paraInfo, DiameterData data, HashMap<String, Class> expectedSubClasses) throws InvalidParameterException {
		if (members instanceof ArrayMap) {
			if (((ArrayMap) members).addOrAddList(generator, paraInfo, data, expectedSubClasses) && members.size() > 8)
				checkMemberMapSize();
			return;
		}
		
		Object obj = members.get(paraInfo.getParaName());
		if (obj == null) {
			checkMemberMapSize();
			// 记录下这个单独的,如果后面有同样的加上来,那么改成list再加上去
			members.put(paraInfo.getParaName(), data);
			return;
		}
		else if (obj instanceof DiameterParameterList) {
			((DiameterParameterList)obj).addDiameterData(data);
			return;
		}
		
		DiameterParameterList list = generator.newDiameterParameterList(paraInfo, expectedSubClasses);
		
		if (obj instanceof DiameterData) {
			list.addDiameterData((DiameterData) obj);
		}
		else
			list.add((DiameterParameter) obj);
		
		// A user-class list holds parameters, not bare data, so the new data is wrapped in a
		// parameter and decodeCompleted runs on it before it is added. A RuntimeException there is
		// logged with the AVP name and rethrown, and the map keeps its old entry because the put
		// has not yet run.
		if (list instanceof DiameterParameterUserClassList) {
			DiameterParameter param = generator.newDiameterParameter(paraInfo, expectedSubClasses);
			param.setData(data);
			
			try {
				param.decodeCompleted();
			}
			catch (RuntimeException e) {
            	uaLog.major("while decodeCompleted para ", paraInfo.getParaName());
            	throw e;
			}
			
			list.add(param);
		}
		else
			list.addDiameterData(data);
		
		// The list replaces the single entry only at the end, after both values are in it.
		members.put(paraInfo.getParaName(), list);
	}
	
	/**
	 * Follows the same steps as the paraInfo overload, but the parameter info and list are
	 * resolved from appId and paraName.
	 */
	public void add(int appId, DiameterParameterFactory generator, String paraName, DiameterData data, HashMap<String, Class> expectedSubClasses) throws InvalidParameterException {
		if (members instanceof ArrayMap) {
			if (((ArrayMap) members).addOrAddList(appId, generator, paraName, data, expectedSubClasses) && members.size() > 8)
				checkMemberMapSize();
			return;
		}
		
		Object obj = members.get(paraName);
		if (obj == null) {
			checkMemberMapSize();
			// 记录下这个单独的,如果后面有同样的加上来,那么改成list再加上去
			members.put(paraName, data);
			return;
		}
		else if (obj instanceof DiameterParameterList) {
			((DiameterParameterList)obj).addDiameterData(data);
			return;
		}
		
		DiameterParameterList list = generator.newDiameterParameterList(appId, paraName, expectedSubClasses);
		
		if (obj instanceof DiameterData) {
			list.addDiameterData((DiameterData) obj);
		}
		else
			list.add((DiameterParameter) obj);
		
		if (list instanceof DiameterParameterUserClassList) {
			DiameterParameter param = generator.newDiameterParameter(appId, paraName, expectedSubClasses);
			param.setData(data);
			
			try {
				param.decodeCompleted();
			}
			catch (RuntimeException e) {
            	uaLog.major("while decodeCompleted para ", paraName);
            	throw e;
			}
			
			list.add(param);
		}
		else
			list.addDiameterData(data);
		
		members.put(paraName, list);
	}
	
	/**
	 * Past the ArrayMap branch, a whole parameter is stored as it is when the name is new.
	 * Otherwise it goes into the existing list, or into a new list after the old value, so
	 * instance order is kept.
	 */
	public void add(DiameterParameterFactory generator, DiameterParameter member) throws InvalidParameterException {
		if (members instanceof ArrayMap) {
			if (((ArrayMap) members).addOrAddList(generator, member) && members.size() > 8)
				checkMemberMapSize();
			return;
		}
		
		Object obj = members.get(member.getParaName());
		
		if (obj == null) {
			checkMemberMapSize();
			// 记录下这个单独的,如果后面有同样的加上来,那么改成list再加上去
			members.put(member.getParaName(), member);
			return;
		}
		else if (obj instanceof DiameterParameterList) {
			((DiameterParameterList)obj).add(member);
			return;
		}
		
		DiameterParameterList list = generator.newDiameterParameterList(member.getParameterInfo(), null);
		
		if (obj instanceof DiameterData) {
			list.addDiameterData((DiameterData) obj);
		}
		else
			list.add((DiameterParameter) obj);
		
		list.add(member);
		
		members.put(member.getParaName(), list);
	}

	/**
	 * Writes every instance of one member to buf; an absent name writes nothing, which encode
	 * relies on for dictionary members that are not set.
	 */
	public void encode(int appId, DiameterDictionary dictionary, String paraName, ByteBuffer buf) {
		if (members == null)
			return;
		
		Object obj = members.get(paraName);
		
		// User-class parameters are encoded one by one, each with its own parameter info and data.
		if (obj instanceof DiameterParameterUserClassList) {
			for (DiameterParameter param : ((DiameterParameterUserClassList) obj)) {
				DiameterParameter.encode(appId, dictionary, param.getParameterInfo(), buf, param.getData());
			}
			return;
		}
		
		if (obj instanceof DiameterParameterImplList) {
			DiameterParameterImplList list = (DiameterParameterImplList)obj;
			list.encode(appId, dictionary, buf);
			return;
		}
		else if (obj instanceof DiameterParameter) {
			DiameterParameter.encode(appId, dictionary, ((DiameterParameter) obj).getParameterInfo(), buf, ((DiameterParameter) obj).getData());
		}
		else if (obj instanceof DiameterData) {
			// Bare data carries no parameter info, so the dictionary entry for paraName under
			// appId supplies it.
			DiameterParameter.encode(appId, dictionary, dictionary.getParameter(appId, paraName), buf, (DiameterData) obj);
		}
	
	}
	
	/**
	 * Renders one member's instances in the strict form; an absent name gives an empty string.
	 */
	public String toStringStrict(int appId, DiameterDictionary dictionary, String paraName) {
		if (members == null)
			return "";
		
		StringBuffer buf = new StringBuffer();
		
		Object obj = members.get(paraName);
		
		if (obj instanceof DiameterParameterList) {
			DiameterParameterList list = (DiameterParameterList)obj;
			buf.append(list.toStringStrict(appId, dictionary));
		}
		else if (obj instanceof DiameterParameter) {
			buf.append(((DiameterParameter) obj).toStringStrict());
		}
		else if (obj instanceof DiameterData) {
			buf.append(DiameterParameter.toStringStrict(appId, dictionary, dictionary.getParameter(appId, paraName), (DiameterData) obj));
		}
		
		return buf.toString();
	}

	/**
	 * Uses the same dispatch as toStringStrict but produces the rough form.
	 */
	public String toStringRough(int appId, DiameterDictionary dictionary, String paraName) {
		if (members == null)
			return "";
		
		StringBuffer buf = new StringBuffer();
		
		Object obj = members.get(paraName);
		
		if (obj instanceof DiameterParameterList) {
			DiameterParameterList list = (DiameterParameterList)obj;
			buf.append(list.toStringRough(appId, dictionary));
		}
		else if (obj instanceof DiameterParameter) {
			buf.append(((DiameterParameter) obj).toStringRough());
		}
		else if (obj instanceof DiameterData) {
			buf.append(DiameterParameter.toStringRough(appId, dictionary, dictionary.getParameter(appId, paraName), (DiameterData) obj));
		}
		
		return buf.toString();
	}

	/**
	 * Adds one member to tree. Each user-class parameter and each single value gets its own child
	 * named paraName, while an implementation list receives the parent tree and the name.
	 */
	public void toProperty(DiameterDictionary dictionary, String paraName, PropertyTree<String, String> tree) {
		if (members == null)
			return;
		
		Object obj = members.get(paraName);
		
		if (obj instanceof DiameterParameterUserClassList) {
			for (DiameterParameter param : ((DiameterParameterUserClassList) obj)) {
				param.toProperty(tree.newPropertyTree(paraName));
			}
			return;
		}
		
		if (obj instanceof DiameterParameterImplList) {
			DiameterParameterImplList list = (DiameterParameterImplList)obj;
			list.toProperty(dictionary, paraName, tree);
		}
		else if (obj instanceof DiameterParameter) {
			((DiameterParameter) obj).toProperty(tree.newPropertyTree(paraName));
		}
		else if (obj instanceof DiameterData) {
			// This lookup uses the name alone, without an application id.
			DiameterParameter.toProperty(dictionary, dictionary.getParameter(paraName), (DiameterData) obj, tree.newPropertyTree(paraName));
		}
	}

	/**
	 * A group has no scalar form, so each typed getter returns null; its content is read through
	 * getData or the member methods.
	 */
	@Override
	public Integer getInt() {
		return null;
	}

	@Override
	public Boolean getBoolean() {
		return null;
	}

	@Override
	public Date getDate() {
		return null;
	}

	@Override
	public Long getLong() {
		return null;
	}

	@Override
	public String getString() {
		return null;
	}

	/**
	 * A group counts as null when its map is missing or has no members.
	 */
	@Override
	public boolean isNull() {
		if (members != null && members.size() != 0)
			return false;
		return true;
	}

	/**
	 * Parses length bytes of buf as member AVPs and adds each one to this group in wire order.
	 */
	@Override
	public void decode(int appId, DiameterParameterFactory generator, DiameterParameterInfo paraInfo,
			int length, ByteBuffer buf, HashMap<String, Class> expectedSubClasses)
			throws InvalidParameterException {

		// length must fit in what buf still holds, so a group header that claims more bytes than
		// were received fails here instead of reading past them.
		if (length < 0 || length > buf.remaining())
			throw new InvalidParameterException("group avp length " + length + " exceeds remaining " + buf.remaining());

		// The slice views buf from its current position, and the limit fences member parsing to
		// this group's bytes. Advancing buf by length up front leaves it at the AVP that follows
		// the group.
		ByteBuffer byteBuf = buf.slice();
		byteBuf.limit(length);
		buf.position(buf.position() + length);
		
		// Each pass decodes one member header from the slice and consumes that member's bytes, so
		// the loop ends when the group's bytes are used up.
		while (byteBuf.remaining() > 0) {
			
			// 解码出结构体里的每一个AVP
			DiameterParameter.DiameterParameterHeader memberHeader = DiameterParameter.decodeParameterHeader(generator, byteBuf);

			// 如果出现一个AVP无法找到在DICT中的定义
			if (memberHeader.paraInfo == null) {
				// For an AVP the dictionary does not know, the header's length is taken as the
				// count of data bytes after the header; it is checked against the slice, and the
				// bytes are then read and dropped.
				if (memberHeader.length < 0 || memberHeader.length > byteBuf.remaining())
					throw new InvalidParameterException("avp : " + memberHeader.tag + " length " + memberHeader.length + " exceeds remaining " + byteBuf.remaining());
				byte[] memberData = new byte[memberHeader.length];
				byteBuf.get(memberData);
				// Data is padded to a four-byte boundary: length 5 skips 3 more bytes and length 8
				// skips none. The skip is capped at what remains, so a final member without
				// padding does not move past the limit.
				if (memberHeader.length % 4 != 0) {
					int padding = Math.min(4 - memberHeader.length % 4, byteBuf.remaining());
					byteBuf.position(byteBuf.position() + padding);
				}
				// Flag 0x40 is the Diameter AVP mandatory bit, so an unknown mandatory AVP fails
				// the whole decode while any other unknown AVP is only logged and skipped.
				if ((memberHeader.flag & 0x40) == 0x40) {
					if (memberHeader.vendorId != 0)
						throw new InvalidParameterException("vendor id : " + memberHeader.vendorId + " avp : " + memberHeader.tag + " is not defiend in dictionary");
					else
						throw new InvalidParameterException("avp : " + memberHeader.tag + " is not defiend in dictionary");
				}
				else {
					if (memberHeader.vendorId != 0)
						uaLog.info("vendor id : %d, avp : %d not defined in dictionary", memberHeader.vendorId, memberHeader.tag);
					else
						uaLog.info("avp : %d not defined in dictionary", memberHeader.tag);
				}
				continue;
			}
			
			// 通过AVP的信息建立对应的DiameterParameter
			DiameterParameter para = generator.newUserDiameterParameter(memberHeader.paraInfo, expectedSubClasses);
			
			// When the generator supplies a user parameter class, data is decoded straight into
			// that parameter's data, decodeCompleted runs, and the parameter is stored; otherwise
			// a bare value of the dictionary type is decoded and stored.
			if (para != null) {
				DiameterParameter.decodeParameterData(appId, generator, memberHeader, byteBuf, expectedSubClasses, para.getData());
				para.decodeCompleted();
				add(generator, para);
			}
			else {
				DiameterData memberData = memberHeader.paraInfo.getType().newDiameterData();
				DiameterParameter.decodeParameterData(appId, generator, memberHeader, byteBuf, expectedSubClasses, memberData);
				add(generator, memberHeader.paraInfo, memberData, expectedSubClasses);
			}
			
		}		
	}

	/**
	 * Writes the members and returns the number of bytes written, measured from buf's position
	 * before and after each member; an empty group writes nothing and returns 0.
	 */
	@Override
	public int encode(int appId, DiameterDictionary dictionary, DiameterParameterInfo paraInfo, ByteBuffer buf) {
		if (size() == 0)
			return 0;

		int memberTotalLength = 0;
		DiameterGroupMembers memberInfo = null;
		
		memberInfo = paraInfo.getMembers();
		
		// Records names already written from the dictionary member definition, so the later pass
		// over the map does not write them twice.
		Set<String> addedMembers = new HashSet<String>();
		
		if (memberInfo != null) {
			
			// Fixed members go first, then required ones, each in dictionary order, and names that
			// are not set write 0 bytes. Example: fixed [A], required [B] and members {C, B, A}
			// give A, B, C on the wire.
			for (int i = 0; i < memberInfo.fixed.size(); i++) {
				int startPos = buf.position();
				String key = memberInfo.fixed.get(i);
				encode(appId, dictionary, key, buf);
				memberTotalLength += (buf.position() - startPos);
				addedMembers.add(key);
			}
			
			for (int i = 0; i < memberInfo.required.size(); i++) {
				int startPos = buf.position();
				String key = memberInfo.required.get(i);
				encode(appId, dictionary, key, buf);
				memberTotalLength += (buf.position() - startPos);
				addedMembers.add(key);
			}
		}

		
		// 将未在Message Member定义中的AVP写入
		if (members instanceof ArrayMap) {
			
			// With an ArrayMap, the keys and values arrays are read by index, and each remaining
			// entry gets the same dispatch as the single-member encode.
			ArrayMap<String, Object> memberList = (ArrayMap<String, Object>) members;
			
			for (int i = 0; i < memberList.length; i++) {
			
				String key = (String) memberList.keys[i];

				if (memberInfo != null && addedMembers.contains(key))
					continue;
				
				int startPos = buf.position();
				
				Object obj = memberList.values[i];
				if (obj instanceof DiameterParameterUserClassList) {
					for (DiameterParameter param : ((DiameterParameterUserClassList) obj)) {
						DiameterParameter.encode(appId, dictionary, param.getParameterInfo(), buf, param.getData());
					}
				}
				else if (obj instanceof DiameterParameterImplList) {
					DiameterParameterImplList list = (DiameterParameterImplList)obj;
					list.encode(appId, dictionary, buf);
				}
				else if (obj instanceof DiameterParameter) {
					DiameterParameter.encode(appId, dictionary, ((DiameterParameter) obj).getParameterInfo(), buf, ((DiameterParameter) obj).getData());
				}
				else if (obj instanceof DiameterData) {
					DiameterParameter.encode(appId, dictionary, dictionary.getParameter(appId, key), buf, (DiameterData) obj);
				}
			
				memberTotalLength += buf.position() - startPos;
			}
			
			return memberTotalLength;
		}
		
		// Once the map is a HashMap, the remaining members follow its key iteration order.
		for (String key : getMemberNames()) {
			if (memberInfo != null && addedMembers.contains(key))
				continue;
			
			int startPos = buf.position();
			encode(appId, dictionary, key, buf);
			memberTotalLength += (buf.position() - startPos);
		}

		return memberTotalLength;
	}

	
}
