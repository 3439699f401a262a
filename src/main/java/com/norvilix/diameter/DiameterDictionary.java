/*
 * Loads Diameter dictionary XML files into lookup tables and answers lookups by AVP code,
 * vendor-qualified code, name or application id. loadDictionary walks every matched application,
 * avp, command, typedef, typedefn and vendor element in sequence. An application element switches
 * the target application dictionary for the elements that follow it; before any, entries go to
 * base. Each AVP and command is stored both in the global maps and in its application dictionary,
 * so the application-scoped getters try the application first and then fall back to the global
 * maps. Vendor names and typedefs are only resolved against what earlier elements or earlier loads
 * have already registered.
 */
package com.norvilix.diameter;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.IntUtil;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DiameterDictionary {
	/**
	 * Compiled once for all instances; the descendant axis matches these elements at any depth, so
	 * avp elements nested inside an application element are found too.
	 */
	static XPathExpression reportExpr;
	static {
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();
		try {
			reportExpr= xpath.compile("//application | //avp | //command | //typedef | //typedefn | //vendor");
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Target for every element that comes before the first application element of each loaded
	 * file, and the first place getBaseType(dict, name) looks.
	 */
	DiameterApplicationDictionary					base = new DiameterApplicationDictionary();
	/**
	 * Created on the first application element with a given id; later files naming the same id add
	 * to the same instance.
	 */
	HashMap<Integer, DiameterApplicationDictionary>	appDict = new HashMap<Integer, DiameterApplicationDictionary>();
	
	
	
	/**
	 * Vendor AVPs keyed by the whole AvpCode object, so the same numeric code under two vendors
	 * gives two entries.
	 */
	HashMap<AvpCode, DiameterParameterInfo>			venderSpecificAvpMap = new HashMap<AvpCode, DiameterParameterInfo>();
	/**
	 * AVPs without a vendor id keyed by the bare numeric code.
	 */
	HashMap<Integer, DiameterParameterInfo>			notVenderSpecificAvpMap = new HashMap<Integer, DiameterParameterInfo>();
	
	HashMap<Integer, DiameterParameterInfo>			commandMap = new HashMap<Integer, DiameterParameterInfo>();
	/**
	 * AVPs and commands share this one name space; the last entry loaded under a name replaces the
	 * earlier one.
	 */
	HashMap<String, DiameterParameterInfo>			paraMap = new HashMap<String, DiameterParameterInfo>();
	HashMap<String, DiameterType>					typeDef = new HashMap<String, DiameterType>();
	/**
	 * Vendor name to numeric vendor id, filled from vendor elements and read when an avp names its
	 * vendor by name.
	 */
	HashMap<String, Integer>						vendorMap = new HashMap<String, Integer>();
	DiameterEncodingScheme							encodingScheme = DiameterEncodingScheme.ROUGHLY;
	
	/**
	 * Resolution order is base dictionary, then the given application dictionary, then the global
	 * typedef map, then DiameterType.toEnum, so a base typedef hides an application typedef of the
	 * same name.
	 */
	public DiameterType getBaseType(DiameterApplicationDictionary dict, String typeName) {
		DiameterType ret = base.getBaseType(typeName);
		
		if (ret == null)
			ret = dict.getBaseType(typeName);
		if (ret == null) {
			return getBaseType(typeName);
		}
		return ret;
	}
	
	/**
	 * Routes the AVP to the vendor or non-vendor map by whether it has a vendor id. A code clash
	 * is reported only when isSameVendor holds, and a name clash is checked only when there was no
	 * code clash. Either way the new entry always replaces the old one in the global map, in
	 * paraMap and in the application dictionary, so the last file loaded wins.
	 */
	private void addAvp(DiameterApplicationDictionary dict, DiameterParameterInfo info) {
		if (info.getAvpCode().getVendorId() == null) {
			if (notVenderSpecificAvpMap.get(info.getAvpCode().getAvpCode()) != null) {
				DiameterParameterInfo existing = notVenderSpecificAvpMap.get(info.getAvpCode().getAvpCode());
				if (existing.isSameVendor(info)) {
					uaLog.info("avp %s ( %s ) avp code is duplicated", info.getParaName(), info.getAvpCode());
					uaLog.info("  file %s : name = %s , code = %s", existing.getFileName(), existing.getParaName(), existing.getAvpCode());
					uaLog.info("  file %s : name = %s , code = %s", info.getFileName(), info.getParaName(), info.getAvpCode());
				}
			} else if (paraMap.get(info.getParaName()) != null) {
				DiameterParameterInfo existing = paraMap.get(info.getParaName());
				if (existing.isSameVendor(info)) {
					uaLog.info("avp %s ( %d ) name is duplicated", info.getParaName(), info.getAvp());
					uaLog.info("  file %s : name = %s , code = %s", existing.getFileName(), existing.getParaName(), existing.getAvp());
					uaLog.info("  file %s : name = %s , code = %s", info.getFileName(), info.getParaName(), info.getAvp());
				}
			}
			notVenderSpecificAvpMap.put(info.getAvpCode().getAvpCode(), info);
			paraMap.put(info.getParaName(), info);
			dict.addAvp(info);
			// Done for the base dictionary too, unlike addCommand, which leaves base commands' app
			// id untouched.
			info.setAppId(dict.getAppId());
		} else {
			if (venderSpecificAvpMap.get(info.getAvpCode()) != null) {
				DiameterParameterInfo existing = venderSpecificAvpMap.get(info.getAvpCode());
				if (existing.isSameVendor(info)) {
					uaLog.info("avp %s ( %s ) avp code is duplicated", info.getParaName(), info.getAvpCode());
					uaLog.info("  file %s : name = %s , code = %s", existing.getFileName(), existing.getParaName(), existing.getAvpCode());
					uaLog.info("  file %s : name = %s , code = %s", info.getFileName(), info.getParaName(), info.getAvpCode());
				}
			} else if (paraMap.get(info.getParaName()) != null) {
				DiameterParameterInfo existing = paraMap.get(info.getParaName());
				if (existing.isSameVendor(info)) {
					uaLog.info("avp %s ( %d ) name is duplicated", info.getParaName(), info.getAvp());
					uaLog.info("  file %s : name = %s , code = %s", existing.getFileName(), existing.getParaName(), existing.getAvp());
					uaLog.info("  file %s : name = %s , code = %s", info.getFileName(), info.getParaName(), info.getAvp());
				}
			}
			venderSpecificAvpMap.put(info.getAvpCode(), info);
			paraMap.put(info.getParaName(), info);
			dict.addAvp(info);
			info.setAppId(dict.getAppId());
		}
	}
	
	/**
	 * No duplicate check; a command with an existing code or name silently replaces the old entry,
	 * including an AVP of the same name in paraMap.
	 */
	private void addCommand(DiameterApplicationDictionary dict, DiameterParameterInfo info) {
		commandMap.put(info.getAvp(), info);
		paraMap.put(info.getParaName(), info);
		dict.addCommand(info);
		if (!dict.isBaseDict())
			info.setAppId(dict.getAppId());
	}
	
	/**
	 * Registered globally and in the application, so getBaseType finds it through either path.
	 */
	private void addTypeDef(DiameterApplicationDictionary dict, String typeName, DiameterType baseType) {
		typeDef.put(typeName, baseType);
		dict.addTypeDef(typeName, baseType);
	}
	
	/**
	 * Parser, I/O and XPath errors propagate and abort the load; entries added before the failure
	 * stay in the maps.
	 */
	public void loadDictionary(String fileName) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
		uaLog.major("Diameter loadDictionary %s", fileName);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(new File(fileName));
		Object result = reportExpr.evaluate(doc, XPathConstants.NODESET);
		NodeList nodes = (NodeList)result;

		Integer app_id = null;
		// Reset on each call, so an application scope from one file never carries into the next.
		DiameterApplicationDictionary applicationDictionary = base;
		for (int i = 0; i < nodes.getLength(); i++) {
			if ( nodes.item(i).getNodeName().equals("application")) {
				NamedNodeMap map = nodes.item(i).getAttributes();
				// The id attribute is required; a missing one throws outside any try and stops the
				// whole load.
				String id = map.getNamedItem("id").getNodeValue();
				app_id = IntUtil.parseInt(id);
				
				applicationDictionary = appDict.get(app_id);
				if (applicationDictionary == null) {
					applicationDictionary = new DiameterApplicationDictionary(app_id);
					appDict.put(app_id, applicationDictionary);
				}
			} else if (nodes.item(i).getNodeName().equals("avp")) {
				// Guards only this avp element: a missing name or code, or a non-numeric code, is
				// logged and the avp is skipped while loading continues.
				try {
				NamedNodeMap map = nodes.item(i).getAttributes();
				String paraName = map.getNamedItem("name").getNodeValue();
				int code = Integer.parseInt(map.getNamedItem("code").getNodeValue());
				NodeList childes = nodes.item(i).getChildNodes();
				DiameterParameterInfo para = null;
				// Each recognised child rebuilds para, so if an avp has several type, enumerated
				// or grouped children only the last one counts.
				for (int j = 0; j < childes.getLength(); j++) {
					if (childes.item(j).getNodeType() == Node.ELEMENT_NODE) {
						String nodeName = childes.item(j).getNodeName();
						if (nodeName.equals("type")) {
							String type = null;
							if (childes.item(j).getAttributes().getNamedItem("name") != null)
								type = childes.item(j).getAttributes().getNamedItem("name").getNodeValue();
							else
								type = childes.item(j).getAttributes().getNamedItem("type-name").getNodeValue();
							// For an Enumerated type, the enum elements are read from the avp's
							// own children, the siblings of the type element.
							if (type.equals("Enumerated")) {
								para = new DiameterParameterInfo(paraName, code, DiameterType.Enumerated);
								loadEnum(para, childes);
							} else {
								para = new DiameterParameterInfo(paraName, code, getBaseType(applicationDictionary, type));
							}
						} else if ( nodeName.equals("enumerated")) {
							para = new DiameterParameterInfo(paraName, code, DiameterType.Enumerated);
							NodeList enumList = childes.item(j).getChildNodes();
							loadEnum(para, enumList);
						} else if (nodeName.equals("grouped")) {
							para = new DiameterParameterInfo(paraName, code, DiameterType.Grouped);
							// The whole avp node is passed on, and loadMemberParameters then looks
							// for its grouped child.
							loadMemberParameters(para, nodes.item(i));
						}
					}
				}
				// An avp with no type, enumerated or grouped child is dropped without a log line.
				if (para != null) {
					String vendor = null;
					if (map.getNamedItem("vendor_id") != null)
						vendor = map.getNamedItem("vendor_id").getNodeValue();
					else if (map.getNamedItem("vendor-id") != null)
						vendor = map.getNamedItem("vendor-id").getNodeValue();
					if (vendor != null) {
						
						// A numeric attribute is used as the id itself, e.g. "10415" gives vendor
						// 10415; otherwise the name is looked up in vendorMap. An unknown name or
						// a value of 0 leaves the AVP without a vendor id, so it lands in the
						// non-vendor map.
						if (StringUtil.isDigitString(vendor)) {
							int vendorId = IntUtil.parseInt(vendor);
							if (vendorId != 0)
								para.setVendorId(vendorId);
						} else {
							Integer vendor_id = vendorMap.get(vendor);
							if (vendor_id != null && vendor_id != 0)
								para.setVendorId(vendor_id);
						}
					}
					if (map.getNamedItem("mandatory") != null) {
						String mandatory = map.getNamedItem("mandatory").getNodeValue();
						if (mandatory != null) {
							// Only the exact value "must" sets the flag; any other value leaves
							// the default.
							if (mandatory.equals("must"))
								para.setMandatoryFlag(AVPFlagRules.MUST);
						}
					}
					// Recorded so duplicate log lines can name both files.
					para.setFileName(fileName);
					addAvp(applicationDictionary, para);
				}
				} catch (RuntimeException e) {
					uaLog.printStackTrace(e);
				}
			} else if (nodes.item(i).getNodeName().equals("command")) {
				NamedNodeMap map = nodes.item(i).getAttributes();
				String paraName = map.getNamedItem("name").getNodeValue();
				int code = Integer.parseInt(map.getNamedItem("code").getNodeValue());
				DiameterParameterInfo info = new DiameterParameterInfo(paraName, code, DiameterType.Grouped, true);
				addCommand(applicationDictionary, info);
				loadMemberParameters(info, nodes.item(i));
			} else if (nodes.item(i).getNodeName().equals("vendor")) {
				NamedNodeMap map = nodes.item(i).getAttributes();
				// A vendor element without vendor-id is ignored; with it, the code attribute is
				// then required.
				if (map.getNamedItem("vendor-id") != null) {
					String vendor_id = map.getNamedItem("vendor-id").getNodeValue();
					String code = map.getNamedItem("code").getNodeValue();
					vendorMap.put(vendor_id, IntUtil.parseInt(code));
				}
			} else if (nodes.item(i).getNodeName().equals("typedef") || nodes.item(i).getNodeName().equals("typedefn")) {
				NamedNodeMap map = nodes.item(i).getAttributes();
				String paraName = null;
				Node parentAttr = null;
				if (map.getNamedItem("name") != null)
					paraName = map.getNamedItem("name").getNodeValue();
				else
					paraName = map.getNamedItem("type-name").getNodeValue();
				parentAttr = map.getNamedItem("parent");
				if (parentAttr == null)
					parentAttr = map.getNamedItem("type-parent");
				String parent = null;
				// A typedef without parent or type-parent is ignored.
				if (parentAttr != null) {
					parent = parentAttr.getNodeValue();
					// Names that DiameterType treats as string types always map to UTF8String;
					// other built-in names are skipped so they are not redefined, and every
					// remaining name maps to its parent's enum value.
					if ( DiameterType.isStringType(paraName))
						addTypeDef(applicationDictionary, paraName, DiameterType.UTF8String);
					else if (!DiameterType.isKnownType( paraName)) {
						uaLog.info("paraName %s is type = %s", paraName, DiameterType.toEnum(parent));
						addTypeDef(applicationDictionary, paraName, DiameterType.toEnum(parent));
					}
				}
			}
		}	
	}
	/**
	 * Only element children named enum are taken; each needs both name and code, and the code is
	 * parsed with IntUtil.
	 */
	private void loadEnum(DiameterParameterInfo para, NodeList enumList) {
		for (int k = 0; k < enumList.getLength(); k++) {
			if (enumList.item(k).getNodeType() == Node.ELEMENT_NODE) {
				if (  enumList.item(k).getNodeName().equals("enum")) {
					String enumName = enumList.item(k).getAttributes().getNamedItem("name").getNodeValue();
					int enumCode = IntUtil.parseInt(enumList.item(k).getAttributes().getNamedItem("code").getNodeValue());
					para.addEnum(enumName, enumCode);
				}
			}
		} 
	}
	/**
	 * Returns null when the attribute is absent so callers can apply their own default.
	 */
	private static Integer getAttrIntValue(Node node, String name) {
		Node attr = node.getAttributes().getNamedItem(name);
		if (attr != null)
			return IntUtil.parseInt(attr.getNodeValue());
		return null;
	}
	/**
	 * requestrules and answerrules children fill the request and response rules; a grouped child
	 * fills the members. In each, an element child's tag name is used as the member category and
	 * its element children give the member names. Missing bounds default to 0 and
	 * Integer.MAX_VALUE, so <optional><avp name="X"/></optional> records X as optional with 0 to
	 * MAX_VALUE occurrences.
	 */
	private void loadMemberParameters(DiameterParameterInfo group, Node groupNode) {
		NodeList groupTypes = groupNode.getChildNodes();
		for (Node rule = groupNode.getFirstChild(); rule != null; rule = rule.getNextSibling()) {
			if ( rule.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = rule.getNodeName();
				if ( nodeName.equals("requestrules")) {
					for (Node memberType = rule.getFirstChild(); memberType != null; memberType = memberType.getNextSibling()) {
						if (memberType.getNodeType() == Node.ELEMENT_NODE) {
							for (Node member = memberType.getFirstChild(); member != null; member = member.getNextSibling()) {
								if (member.getNodeType() == Node.ELEMENT_NODE) {
									String paraName = member.getAttributes().getNamedItem("name").getNodeValue();
									group.getRequestRules().addMember(memberType.getNodeName(), paraName);
									Integer minimum = getAttrIntValue(member, "minimum");
									Integer maximum = getAttrIntValue(member, "maximum");
									if (minimum == null)
										minimum = 0;
									if (maximum == null)
										maximum = Integer.MAX_VALUE;
									group.getRequestRules().setMemberNumber(paraName, (Integer) minimum, (Integer) maximum);
								}
							}
						}
					}
				} else if (nodeName.equals("answerrules")) {
					for (Node memberType = rule.getFirstChild(); memberType != null; memberType = memberType.getNextSibling()) {
						if (memberType.getNodeType() == Node.ELEMENT_NODE) {
							for (Node member = memberType.getFirstChild(); member != null; member = member.getNextSibling()) {
								if (member.getNodeType() == Node.ELEMENT_NODE) {
									String paraName = member.getAttributes().getNamedItem("name").getNodeValue();
									group.getResponseRules().addMember(memberType.getNodeName(), paraName);
									Integer minimum = getAttrIntValue(member, "minimum");
									Integer maximum = getAttrIntValue(member, "maximum");
									if (minimum == null)
										minimum = 0;
									if (maximum == null)
										maximum = Integer.MAX_VALUE;
									group.getResponseRules().setMemberNumber(paraName, (Integer) minimum, (Integer) maximum);
								}
							}
						}
					}
				} else if (nodeName.equals("grouped")) {
					for (Node memberType = rule.getFirstChild(); memberType != null; memberType = memberType.getNextSibling()) {
						if (memberType.getNodeType() == Node.ELEMENT_NODE) {
							// Inside grouped only optional and required categories are read; gavp
							// adds an optional member by name directly and other tags are ignored.
							if (memberType.getNodeName().equals("optional") || memberType.getNodeName().equals("required")) {
								for (Node member = memberType.getFirstChild(); member != null; member = member.getNextSibling()) {
									if (member.getNodeType() == Node.ELEMENT_NODE) {
										String paraName = member.getAttributes().getNamedItem("name").getNodeValue();
										group.getMembers().addMember(memberType.getNodeName(), paraName);
										Integer minimum = getAttrIntValue(member, "minimum");
										Integer maximum = getAttrIntValue(member, "maximum");
										if (minimum == null)
											minimum = 0;
										if (maximum == null)
											maximum = Integer.MAX_VALUE;
										group.getMembers().setMemberNumber(paraName, (Integer) minimum, (Integer) maximum);
									}
								}
							} else if (memberType.getNodeName().equals("gavp")) {
								group.getMembers().addOptionalMember(memberType.getAttributes().getNamedItem("name").getNodeValue());
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Global lookup by command code alone, ignoring the application.
	 */
	public DiameterParameterInfo getCommand(int avp) {
		return commandMap.get(avp);
	}
	/**
	 * Application-specific command first, falling back to the global map when the application or
	 * command is unknown.
	 */
	public DiameterParameterInfo getCommand(int app_id, Integer avp) {
		DiameterApplicationDictionary dict = appDict.get(app_id);
		if (dict != null) {
			DiameterParameterInfo ret = dict.getCommand(avp);
			if (ret != null)
				return ret;
		}
		return getCommand((int)avp);
	}
	
	/**
	 * Finds only AVPs without a vendor id.
	 */
	public DiameterParameterInfo getParameter(int avpCode) {
		return notVenderSpecificAvpMap.get(avpCode);
	}
	public DiameterParameterInfo getParameter(AvpCode avpCode) {
		if (avpCode.getVendorId() == null)
			return notVenderSpecificAvpMap.get(avpCode.getAvpCode());
		return venderSpecificAvpMap.get(avpCode);
	}
	/**
	 * Application-specific AVP first, then the global vendor or non-vendor map.
	 */
	public DiameterParameterInfo getParameter(int app_id, AvpCode avpCode) {
		DiameterApplicationDictionary dict = appDict.get(app_id);
		if (dict != null) {
			DiameterParameterInfo ret = dict.getParameter(avpCode);
			if (ret != null)
				return ret;
		}
		return getParameter(avpCode);
	}
	/**
	 * May return a command as well as an AVP, since both share paraMap.
	 */
	public DiameterParameterInfo getParameter(String para) {
		return paraMap.get(para);
	}
	public DiameterParameterInfo getParameterThrowException(String para) throws InvalidParameterException {
		DiameterParameterInfo ret = getParameter(para);
		if (ret == null) throw new InvalidParameterException("unknown avp name " + para);
		return ret;
	}
	public DiameterParameterInfo getParameterThrowException(int appId, String para) throws InvalidParameterException {
		DiameterParameterInfo ret = getParameter(appId, para);
		if (ret == null) throw new InvalidParameterException("unknown avp name " + para);
		return ret;
		
	}
	/**
	 * Application-specific name first, then the global name map.
	 */
	public DiameterParameterInfo getParameter(int app_id, String para) {
		DiameterApplicationDictionary dict = appDict.get(app_id);
		if (dict != null) {
			DiameterParameterInfo ret = dict.getParameter(para);
			if (ret != null)
				return ret;
		}
		return getParameter(para);
	}
	
	/**
	 * The AvpCode built here has no vendor id, so only non-vendor AVPs can be found.
	 */
	public String getEnumString(int avp, int enumValue) {
		return getEnumString(new AvpCode(avp), enumValue);
	}
	
	/**
	 * Returns "unknown" when the AVP itself is not defined; an unknown value of a known AVP is
	 * left to DiameterParameterInfo.getEnumString.
	 */
	public String getEnumString(AvpCode avpCode, int enumValue) {
		if (avpCode.getVendorId() == null) {
			DiameterParameterInfo paraInfo = notVenderSpecificAvpMap.get(avpCode.getAvpCode());
			if (paraInfo != null)
				return paraInfo.getEnumString(enumValue);
			else
				return "unknown";
		} else {
			DiameterParameterInfo paraInfo = venderSpecificAvpMap.get(avpCode);
			if (paraInfo != null)
				return paraInfo.getEnumString(enumValue);
			else
				return "unknown";
		}
	}
	
	public Integer getEnum(int avp, String enumString) {
		return getEnum( new AvpCode(avp), enumString);
	}
	
	/**
	 * Returns null when the AVP is not defined, the same result as when the name is not found.
	 */
	public  Integer getEnum(AvpCode avpCode, String enumString) {
		if (avpCode.getVendorId() == null) {
			DiameterParameterInfo paraInfo = notVenderSpecificAvpMap.get(avpCode.getAvpCode());
			if (paraInfo != null)
				return paraInfo.getEnum(enumString);
			else
				return null;
		} else {
			DiameterParameterInfo paraInfo = venderSpecificAvpMap.get(avpCode);
			if (paraInfo != null)
				return paraInfo.getEnum(enumString);
			else
				return null;
		}
	}
	
	/**
	 * Order follows HashMap iteration over commandMap and is not specified.
	 */
	public String[] getCommandList() {
		ArrayList<String> ret = new ArrayList<String>();
		for (DiameterParameterInfo command : commandMap.values()) {
			ret.add(command.getParaName());
		}
		return ret.toArray(new String[0]);
	}
	/**
	 * Global typedefs take priority over the names DiameterType.toEnum knows.
	 */
	public DiameterType getBaseType(String typeName) {
		DiameterType	ret = typeDef.get(typeName);
		if (ret == null)
		 ret = DiameterType.toEnum(typeName);
		return ret;
	}
	
	/**
	 * Searches paraMap, so an AVP with this name is returned too.
	 */
	public DiameterParameterInfo getCommand(String name) {
		return paraMap.get(name);
	}
	public boolean isAvpDefined(String paraName) {
		return paraMap.containsKey(paraName);
	}
	/**
	 * The name must be defined: the looked-up info is used without a null check. The entry is
	 * removed from paraMap, the matching code map and the dictionary of its app id, if there is
	 * one.
	 */
	public void removeParameter(String paraName) {
		DiameterParameterInfo info = getParameter(paraName);
		paraMap.remove(paraName);
		if (info.getVendorId() == null) {
			notVenderSpecificAvpMap.remove((Integer)info.getAvpCode().getAvpCode());
		} else {
			venderSpecificAvpMap.remove(info.getAvpCode());
		}
		DiameterApplicationDictionary app = appDict.get(info.getAppId());
		if (app != null) {
			app.removeParameter(info);
		}
	}
}
