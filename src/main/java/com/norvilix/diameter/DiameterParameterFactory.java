/*
 * Builds DiameterParameter objects, parameter lists and commands from one DiameterDictionary,
 * looking entries up by name, by AvpCode, by command code or by application id plus name. Most
 * builders choose the concrete class by one rule: a class in the caller's expectedSubClasses map
 * wins, then a class registered on this factory under the dictionary name, and otherwise the
 * generic DiameterParameterImpl. List builders use the same rule only to choose between
 * DiameterParameterUserClassList and DiameterParameterImplList. Static maps, shared by all
 * instances, track installed factories by application id, which application id each command name
 * belongs to, and the factory installed last. Unknown names or codes raise
 * InvalidParameterException, except newUserDiameterParameter, which returns null when no class
 * applies.
 */
package com.norvilix.diameter;

import com.norvilix.ualib.exceptions.InvalidParameterException;

import java.util.HashMap;

public class DiameterParameterFactory {
	/**
	 * Maps a parameter name to the class registered through registerDiameterType; it is consulted
	 * after any caller-supplied map.
	 */
	private HashMap<String, Class> avpClass = new HashMap<String, Class>();
	/**
	 * This is the key under which installFactory stores this factory in the static factories map.
	 */
	private int app_id = 0;
	private DiameterDictionary dict;
	
	private static HashMap<Integer, DiameterParameterFactory> factories = new HashMap<Integer, DiameterParameterFactory>(); /*app_id --> factory*/
	private static HashMap<String, Integer> commandMap = new HashMap<String, Integer>(); /*command --> app_id*/
	/**
	 * getFactory() returns this field, and getFactory(int) uses it as the last fallback.
	 */
	private static DiameterParameterFactory lastInstalledFactory = null;

	
	public static DiameterParameterFactory getFactory(){
		return lastInstalledFactory;
	}
	
	/**
	 * The lookup falls back in order: the exact id, then id 0, then the last installed factory.
	 * For example, with factories installed for ids 0 and 3, asking for 5 returns the id-0
	 * factory; with only id 3 installed, it returns that one, since it was installed last.
	 */
	public static DiameterParameterFactory getFactory(int app_id){
		DiameterParameterFactory ret = factories.get(app_id);
		if(ret == null){
			ret = factories.get(0);
			if(ret == null){
				ret = lastInstalledFactory;
			}
		}
		return ret;
	}
	
	/**
	 * Installing replaces any factory already stored under the same id, and reassigns any command
	 * name already mapped to this factory's id. The command list is read only once, here, so
	 * commands the dictionary gains later do not appear in commandMap.
	 */
	public static void installFactory(DiameterParameterFactory factory){
		factories.put(factory.app_id, factory);
		String[] commandList = factory.getDictionary().getCommandList();
		for(int i = 0; i < commandList.length; i++){
			commandMap.put(commandList[i], factory.app_id);
		}
		lastInstalledFactory = factory;
	}
	
	public DiameterParameterFactory(int app_id, DiameterDictionary dict){
		this.app_id = app_id;
		this.dict = dict;
	}
	
	public DiameterDictionary getDictionary(){
		return dict;
	}
	
	public DiameterParameter newDiameterCommandParameter(int avp) throws InvalidParameterException{
		return newDiameterCommandParameter(avp, null);
	}
	
	/**
	 * A class from expectedSubClasses for the command name overrides this factory's registration.
	 * An unknown code throws, and the cause's message carries the code.
	 */
	public DiameterParameter newDiameterCommandParameter(int avp, 
			HashMap<String, Class> expectedSubClasses) throws InvalidParameterException{
		DiameterParameterInfo info = dict.getCommand(avp);
		if(info != null){
			Class subClass = null;
			if(expectedSubClasses != null){
				subClass = expectedSubClasses.get(info.getParaName());
			}
			if(subClass == null){
				subClass = avpClass.get(info.getParaName());
			}
			DiameterParameter ret = newDiameterParameter(subClass, info);
			return ret;
		}
		throw new InvalidParameterException("unknown avp code = "+avp, new Throwable(""+avp));
	}
	/**
	 * A non-null class needs an accessible no-argument constructor. Any exception during creation
	 * or the cast, including a class that is not a DiameterParameter, becomes
	 * InvalidParameterException. Instances made by reflection here receive neither this factory
	 * nor info.
	 */
	public DiameterParameter newDiameterParameter(Class avpClass, DiameterParameterInfo info) throws InvalidParameterException{
		try {
			DiameterParameter para;
			if(avpClass != null)
				para = (DiameterParameter) avpClass.newInstance();
			else
				para = new DiameterParameterImpl(this, info);
			return para;
		}catch (Exception e) {
			throw new InvalidParameterException("unknown avp code = "+info.getAvp()+" , avp name %s = "+info.getParaName());
		}
	}
	
	/**
	 * The registered class is looked up under the name the caller passed, and the result is marked
	 * as a request.
	 */
	public DiameterCommand newDiameterCommandRequest(String name) throws InvalidParameterException{
		DiameterParameterInfo info = dict.getCommand(name);
		
		if(info != null){
			DiameterParameter ret = newDiameterParameter(avpClass.get(name), info);
			DiameterCommand command = new DiameterCommand(ret);
			command.setRequest();
			return command;
		}
		throw new InvalidParameterException("unknown diameter command = "+name);
	}
	
	public DiameterCommand newDiameterCommandResponse(String name) throws InvalidParameterException{
		DiameterParameterInfo info = dict.getCommand(name);
		
		if(info != null){
			DiameterParameter ret = newDiameterParameter(avpClass.get(name), info);
			DiameterCommand command = new DiameterCommand(ret);
			command.setResponse();
			return command;
		}
		throw new InvalidParameterException("unknown diameter command = "+name);
	}
	
	/**
	 * With a numeric code, the registered class is looked up under the name the dictionary gives
	 * for that code.
	 */
	public DiameterCommand newDiameterCommandRequest(int code) throws InvalidParameterException{
		DiameterParameterInfo info = dict.getCommand(code);
		
		if(info != null){
			DiameterParameter ret = newDiameterParameter(avpClass.get(info.getParaName()), info);
			DiameterCommand command = new DiameterCommand(ret);
			command.setRequest();
			return command;
		}
		throw new InvalidParameterException("unknown diameter command = "+code);
	}
	
	public DiameterCommand newDiameterCommandResponse(int code) throws InvalidParameterException{
		DiameterParameterInfo info = dict.getCommand(code);
		
		if(info != null){
			DiameterParameter ret = newDiameterParameter(avpClass.get(info.getParaName()), info);
			DiameterCommand command = new DiameterCommand(ret);
			command.setResponse();
			return command;
		}
		throw new InvalidParameterException("unknown diameter command = "+code);
	}
	
	/**
	 * The registered class is looked up under the caller's name, not the dictionary's stored name;
	 * the two differ only if the dictionary resolves names loosely.
	 */
	public DiameterParameter newDiameterParameter(String para) throws InvalidParameterException{
		DiameterParameterInfo info = dict.getParameter(para);
		
		if(info != null){
			DiameterParameter ret = newDiameterParameter(avpClass.get(para), info);
			return ret;
		}
		throw new InvalidParameterException("unknown diameter parameter = "+para);
	}
	
	public DiameterParameter newDiameterParameter(String paraName, HashMap<String, Class> expectedSubClasses) throws InvalidParameterException{
		DiameterParameterInfo info = dict.getParameter(paraName);
		
		if(info != null){
			Class parameterClass = null;
			if(expectedSubClasses != null){
				parameterClass = expectedSubClasses.get(info.getParaName());
			}
			if(parameterClass == null){
				parameterClass = avpClass.get(info.getParaName());
			}
			DiameterParameter ret = newDiameterParameter(parameterClass, info);
			return ret;
		}
		throw new InvalidParameterException("unknown diameter parameter = "+paraName);
	}
	
	/**
	 * This is the same as the name-only overload, except the dictionary lookup is scoped by appId.
	 */
	public DiameterParameter newDiameterParameter(int appId, String paraName, HashMap<String, Class> expectedSubClasses) throws InvalidParameterException{
		DiameterParameterInfo info = dict.getParameter(appId, paraName);
		
		if(info != null){
			Class parameterClass = null;
			if(expectedSubClasses != null){
				parameterClass = expectedSubClasses.get(info.getParaName());
			}
			if(parameterClass == null){
				parameterClass = avpClass.get(info.getParaName());
			}
			DiameterParameter ret = newDiameterParameter(parameterClass, info);
			return ret;
		}
		throw new InvalidParameterException("unknown diameter parameter = "+paraName);
	}
	
	/**
	 * The caller supplies info, so nothing is looked up and nothing is thrown for an unknown
	 * entry; info must not be null.
	 */
	public DiameterParameter newDiameterParameter(DiameterParameterInfo info, HashMap<String, Class> expectedSubClasses) throws InvalidParameterException{
		Class parameterClass = null;
		if(expectedSubClasses != null){
			parameterClass = expectedSubClasses.get(info.getParaName());
		}
		if(parameterClass == null){
			parameterClass = avpClass.get(info.getParaName());
		}
		DiameterParameter ret = newDiameterParameter(parameterClass, info);
		return ret;
	}
	
	/**
	 * This is an app-scoped lookup; the registered class is keyed by the name the caller passed.
	 */
	public DiameterParameter newDiameterParameter(int app_id, String para) throws InvalidParameterException{
		DiameterParameterInfo info = dict.getParameter(app_id, para);
		
		if(info != null){
			DiameterParameter ret = newDiameterParameter(avpClass.get(para), info);
			return ret;
		}
		throw new InvalidParameterException("unknown diameter parameter = "+para);
	}
	
	/**
	 * Returns null when no installed factory listed this command at install time.
	 */
	public static Integer findAppIdByCommandName(String commandName){
		Integer ret = commandMap.get(commandName);
		return ret;
	}

	/**
	 * Registering the same name again replaces the earlier class, and only this factory instance
	 * is affected.
	 */
	public void registerDiameterType(String paraName, Class clazz) {
		avpClass.put(paraName, clazz);
	}

	public boolean isRegisteredDiameterType(String paraName) {
		return avpClass.containsKey(paraName);
	}

	public DiameterParameter newDiameterParameter(AvpCode avp) throws InvalidParameterException{
		return newDiameterParameter(avp, null);
	}
	
	/**
	 * When no AVP matches, only the code part of avp is retried as a command code. If that also
	 * fails, newDiameterCommandParameter throws the unknown-code exception.
	 */
	public DiameterParameter newDiameterParameter(AvpCode avp, HashMap<String, Class> expectedSubClasses) throws InvalidParameterException{
		DiameterParameterInfo info = dict.getParameter(avp);
		if(info != null){
			Class parameterClass = null;
			if(expectedSubClasses != null){
				parameterClass = expectedSubClasses.get(info.getParaName());
			}
			if(parameterClass == null){
				parameterClass = avpClass.get(info.getParaName());
			}
			DiameterParameter ret = newDiameterParameter(parameterClass, info);
			return ret;
		}else{
			return newDiameterCommandParameter(avp.getAvpCode(), expectedSubClasses);
		}
	}

	/**
	 * The chosen class only selects the list type and is not passed to the list; the list receives
	 * this factory and info.
	 */
	public DiameterParameterList newDiameterParameterList(AvpCode avp,
			HashMap<String, Class> expectedSubClasses) throws InvalidParameterException {
			DiameterParameterInfo info = dict.getParameter(avp);
			if(info != null){
				Class parameterClass = null;
				if(expectedSubClasses != null){
					parameterClass = expectedSubClasses.get(info.getParaName());
				}
				if(parameterClass == null){
					parameterClass = avpClass.get(info.getParaName());
				}
				if(parameterClass != null){
					return new DiameterParameterUserClassList(this, info);
				}else{
					return new DiameterParameterImplList(this, info);
				}
			}else{
				throw new InvalidParameterException("no such avp in dictionary. avp = "+avp);
			}
	}

	/**
	 * There is no caller map here, so only this factory's registrations decide the list type.
	 */
	public DiameterParameterList newDiameterParameterList(AvpCode avp) throws InvalidParameterException {
	    DiameterParameterInfo info = dict.getParameter(avp);
	    if(info != null){
	        Class parameterClass = null;
	        if(parameterClass == null){
	            parameterClass = avpClass.get(info.getParaName());
	        }
	        if(parameterClass != null){
	            return new DiameterParameterUserClassList(this, info);
	        }else{
	            return new DiameterParameterImplList(this, info);
	        }
	    }else{
	        throw new InvalidParameterException("no such avp in dictionary. avp = "+avp);
	    }
	}

    public DiameterParameterList newDiameterParameterList(String para) throws InvalidParameterException {
        DiameterParameterInfo info = dict.getParameter(para);
        
        if(info != null){
            Class parameterClass = null;
            if(parameterClass == null){
                parameterClass = avpClass.get(info.getParaName());
            }
            if(parameterClass != null){
                return new DiameterParameterUserClassList(this, info);
            }else{
                return new DiameterParameterImplList(this, info);
            }
        }
        throw new InvalidParameterException("unknown diameter parameter = "+para);
    }
    
	/**
	 * This never throws; info is taken as given and must not be null.
	 */
	public DiameterParameterList newDiameterParameterList(DiameterParameterInfo info, HashMap<String, Class> expectedSubClasses){
		Class parameterClass = null;
		if(expectedSubClasses != null){
			parameterClass = expectedSubClasses.get(info.getParaName());
		}
		if(parameterClass == null){
			parameterClass = avpClass.get(info.getParaName());
		}
		if(parameterClass != null){
			return new DiameterParameterUserClassList(this, info);
		}else{
			return new DiameterParameterImplList(this, info);
		}
	}

	public DiameterParameterList newDiameterParameterList(String para,
			HashMap<String, Class> expectedSubClasses) throws InvalidParameterException {
			DiameterParameterInfo info = dict.getParameter(para);

			if(info != null){
				Class parameterClass = null;
				if(expectedSubClasses != null){
					parameterClass = expectedSubClasses.get(info.getParaName());
				}
				if(parameterClass == null){
					parameterClass = avpClass.get(info.getParaName());
				}
				if(parameterClass != null){
					return new DiameterParameterUserClassList(this, info);
				}else{
					return new DiameterParameterImplList(this, info);
				}
			}
			throw new InvalidParameterException("unknown diameter parameter = "+para);
	}

	public DiameterParameterList newDiameterParameterList(int appId,
			String para, HashMap<String, Class> expectedSubClasses)
			throws InvalidParameterException {
		DiameterParameterInfo info = dict.getParameter(appId, para);
		
		if(info != null){
			Class parameterClass = null;
			if(expectedSubClasses != null){
				parameterClass = expectedSubClasses.get(info.getParaName());
			}
			if(parameterClass == null){
				parameterClass = avpClass.get(info.getParaName());
			}
			if(parameterClass != null){
				return new DiameterParameterUserClassList(this, info);
			}else{
				return new DiameterParameterImplList(this, info);
			}
		}
		throw new InvalidParameterException("unknown diameter parameter = "+para);
	}

	/**
	 * Unlike the other builders, this returns null when neither map has a class instead of falling
	 * back to the generic implementation. It also sets the new instance's generator to this
	 * factory.
	 */
	public DiameterParameter newUserDiameterParameter(DiameterParameterInfo info,
			HashMap<String, Class> expectedSubClasses)
			throws InvalidParameterException {
			Class parameterClass = null;
			if(expectedSubClasses != null){
				parameterClass = expectedSubClasses.get(info.getParaName());
			}
			if(parameterClass == null){
				parameterClass = avpClass.get(info.getParaName());
			}
			if(parameterClass != null){
				try{
					DiameterParameter parameter = (DiameterParameter)
		        		    parameterClass.newInstance();
					parameter.generator = this;
		        	return parameter;
		        }catch (Exception e) {
		        	throw new InvalidParameterException("unknown avp code = "+info.getAvp()+" , avp name %s = "+info.getParaName());
		        }
			}
			return null;
	}
}
