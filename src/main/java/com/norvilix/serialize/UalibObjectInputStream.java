/*
 * Reads objects written by UalibObjectOutputStream, and in resolveObject turns its compact records
 * back into live objects. JP and JS names are looked up in the Rhino scope, NSR and RR keys in the
 * runtime object pool, and DR and DRR through a container found in that pool. RR and DRR records
 * whose object is missing are rebuilt by reflection from a stored class name and recovery hint.
 * The pool and scope are given at construction and are used for every record in the stream.
 * compressedToObject wraps a gunzip and a single readObject, and main is a manual round-trip
 * exercise.
 */
package com.norvilix.serialize;

import com.norvilix.dbRuleEngine.DBRuleEngine;
import com.norvilix.dbRuleEngine.MatchedDistinctRule;
import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.dbif.DBInterface;
import com.norvilix.javascript.ScriptFramework;
import com.norvilix.runtimeobject.RecoverableDependantRuntimeObject;
import com.norvilix.runtimeobject.RecoverableRuntimeObject;
import com.norvilix.runtimeobject.RuntimeObject;
import com.norvilix.runtimeobject.RuntimeObjectContainer;
import com.norvilix.runtimeobject.RuntimeObjectPool;
import com.norvilix.ualib.exceptions.InitializeFailed;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.parser.ParseException;
import com.norvilix.ualib.syslib.uaLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.serialize.ScriptableInputStream;

public class UalibObjectInputStream extends ScriptableInputStream {
	/**
	 * Supplies live objects for NSR, RR, DR and DRR records, and RR resolution may add rebuilt
	 * objects to it.
	 */
	RuntimeObjectPool runtimeObjectPool;
	/**
	 * Scope for JP and JS records; when it is null those records resolve to null.
	 */
	Scriptable scope;
	
	
	/**
	 * JP and JS records are resolved against the scope returned by
	 * ScriptFramework.getNewModuleScope() instead of a scope from the caller.
	 */
	public UalibObjectInputStream(RuntimeObjectPool roPool, InputStream in) throws IOException {
		this(roPool, ScriptFramework.getNewModuleScope(), in);
	}
	
	public UalibObjectInputStream(RuntimeObjectPool roPool, Scriptable scope, InputStream in) throws IOException {
		super(in, scope);
		this.runtimeObjectPool = roPool;
		this.scope = scope;
	}
	
	/**
	 * Reads from an in-memory buffer; otherwise behaves like the stream constructor.
	 */
	public UalibObjectInputStream(RuntimeObjectPool roPool, Scriptable scope, byte[] buf) throws IOException {
		super(new ByteArrayInputStream(buf), scope);
		this.runtimeObjectPool = roPool;
		this.scope = scope;
	}
	
	/**
	 * Called for each object read. A record whose target cannot be found resolves to null, so the
	 * field that held it reads back as null and the read does not fail; objects of any other type
	 * go to the superclass.
	 */
	protected Object resolveObject(Object obj) throws IOException {
		if(obj instanceof JP) {
			JP info = (JP)obj;
			
			Object ret = null;
			// The prototype is looked up by the constructor name in pn, and a missing scope or an
			// unknown class yields null.
			if(scope != null){
				ret = ScriptableObject.getClassPrototype(scope, info.pn);
				if(ret != null)	return ret;
			}
			return null;
		} else if(obj instanceof JS) {
			JS info = (JS)obj;
			
			Object ret = null;
			if(scope != null){
				ret = ScriptableObject.getProperty(scope, info.sn);
				// Rhino returns NOT_FOUND for an absent property, so it is treated the same as
				// null.
				if(ret != null && ret != Scriptable.NOT_FOUND) {
					return ret;
				}
			}
			
			return null;
		} else if(obj instanceof NSR) {
			NSR info = (NSR)obj;
			
			Object ret = null;
			// Lookup order: singleton flag s wins (key: class name cn), then u (cn plus n),
			// otherwise the numeric id. The same order is used for RR records and for the
			// container key in DR and DRR.
			if(info.s)	ret = runtimeObjectPool.getSingleton(info.cn);
			else if(info.u)	ret = runtimeObjectPool.getRuntimeObject(info.cn, info.n);
			else ret = runtimeObjectPool.getRuntimeObject(info.id);
			
			// A missing non-recoverable object is only logged, and null goes into the object
			// graph.
			if(ret == null) {
				uaLog.major("can't find runtime object in object pool. className = %s , type = %s, uniqueId = %d", 
						info.cn, info.n, info.id);
			}
			
			return ret;
		} else if(obj instanceof RR) {
			RR info = (RR)obj;
			
			Object ret = null;
			if(info.s)	ret = runtimeObjectPool.getSingleton(info.cn);
			else if(info.u)	ret = runtimeObjectPool.getRuntimeObject(info.cn, info.n);
			else ret = runtimeObjectPool.getRuntimeObject(info.id);
			
			// The object is not in the pool, so a new instance of class cn is created with its
			// no-argument constructor and restores itself from hint h.
			if(ret == null) {
				// Any failure in loading, instantiating or recovering is logged and rethrown as
				// IOException, which aborts the whole read.
				try {
					uaLog.info("class Name = %s", info.cn);
					Class<?> clazz = loadClassOfType(info.cn, RecoverableRuntimeObject.class);
					
					ret = clazz.newInstance();
					((RecoverableRuntimeObject)ret).recoverFromHint(runtimeObjectPool, info.h);
					
					// This code adds only singleton or name-unique objects back to the pool, so a
					// later RR with the same key finds this instance; id-only objects are not
					// added here.
					if(info.s)	runtimeObjectPool.put((RuntimeObject)ret);
					else if(info.u)	runtimeObjectPool.put((RuntimeObject)ret);
				}catch(ClassNotFoundException e) {
					uaLog.printStackTrace(e);
					throw new IOException(e);
				}catch(InstantiationException e) {
					uaLog.printStackTrace(e);
					throw new IOException(e);
				}catch(IllegalAccessException e) {
					uaLog.printStackTrace(e);
					throw new IOException(e);
				}catch(InitializeFailed e) {
					uaLog.printStackTrace(e);
					throw new IOException(e);
				}
			}
			
			return ret;
		} else if(obj instanceof DR){
			DR info = (DR)obj;
			
			RuntimeObjectContainer container = null;
			// The container is located from the embedded R record c, using the same s, u, id
			// order.
			if(info.c.s)	container = (RuntimeObjectContainer)runtimeObjectPool.getSingleton(info.c.cn);
			else if(info.c.u)	container = (RuntimeObjectContainer)runtimeObjectPool.getRuntimeObject(info.c.cn, info.c.n);
			else container = (RuntimeObjectContainer)runtimeObjectPool.getRuntimeObject(info.c.id);
			
			// Without its container the dependent object cannot be located, so null is returned.
			if(container == null) {
				uaLog.major("con't find container object , container class = %s , type = %s , uniqueId = %s", info.c.cn, info.c.n, info.c.id);
				return null;
			}
			
			// Delegates to the container's own lookup by object type t and id.
			return container.getRuntimeObject(info.t, info.id);
		} else if(obj instanceof DRR) {
			DRR info = (DRR)obj;
			
			RuntimeObjectContainer container = null;
			if(info.c.s)	container = (RuntimeObjectContainer)runtimeObjectPool.getSingleton(info.c.cn);
			else if(info.c.u)	container = (RuntimeObjectContainer)runtimeObjectPool.getRuntimeObject(info.c.cn, info.c.n);
			else container = (RuntimeObjectContainer)runtimeObjectPool.getRuntimeObject(info.c.id);
			
			if(container == null) {
				uaLog.major("con't find container object , container class = %s , type = %s , uniqueId = %s", info.c.cn, info.c.n, info.c.id);
				return null;
			}
			
			RecoverableDependantRuntimeObject ret = (RecoverableDependantRuntimeObject)container.getRuntimeObject(info.t, info.id);
			// The object is missing from the container, so it is rebuilt from class cn and hint h
			// with the container passed in. Unlike the RR branch, nothing here puts it into the
			// pool or the container.
			if(ret == null) {
				try {
					Class<?> clazz = loadClassOfType(info.cn, RecoverableDependantRuntimeObject.class);
					ret = (RecoverableDependantRuntimeObject)clazz.newInstance();
					ret.recoverFromHint(runtimeObjectPool, container, info.h);
				}catch(ClassNotFoundException e) {
					uaLog.printStackTrace(e);
					throw new IOException(e);
				}catch(InstantiationException e) {
					uaLog.printStackTrace(e);
					throw new IOException(e);
				}catch(IllegalAccessException e) {
					uaLog.printStackTrace(e);
					throw new IOException(e);
				}catch(InitializeFailed e) {
					uaLog.printStackTrace(e);
					throw new IOException(e);
				}
			}
			
			return ret;
		}
		
		return super.resolveObject(obj);
	}
	
	/**
	 * Loads the class without initializing it and throws InvalidClassException unless it is
	 * assignable to type. As a result, only RecoverableRuntimeObject or
	 * RecoverableDependantRuntimeObject classes are instantiated from names in the stream.
	 */
	private static Class<?> loadClassOfType(String name, Class<?> type) throws ClassNotFoundException, InvalidClassException {
		Class<?> clazz = Class.forName(name, false, UalibObjectInputStream.class.getClassLoader());
		if(!type.isAssignableFrom(clazz)) {
			throw new InvalidClassException(name, "not a " + type.getName());
		}
		return clazz;
	}
	
	/**
	 * Inverse of UalibObjectOutputStream.toCompressedBytes(pool, obj): gunzips the bytes and reads
	 * one object, using a new module scope.
	 */
	public static Object compressedToObject(RuntimeObjectPool roPool, byte[] bytes) throws IOException, ClassNotFoundException {
		ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
		GZIPInputStream zin = new GZIPInputStream(byteIn);
		UalibObjectInputStream in;
		try {
			in = new UalibObjectInputStream(roPool, zin);
		} catch(IOException e) {
			// The object stream constructor reads a stream header and can fail, so the gzip stream
			// is closed here because nothing else owns it yet.
			zin.close();
			throw e;
		}
		try{
			// Closing the object stream also closes the gzip and byte streams under it.
			return in.readObject();
		}finally {
			in.close();
		}
	}
	
	/**
	 * Same as the overload above, except JP and JS records resolve against the given scope.
	 */
	public static Object compressedToObject(RuntimeObjectPool roPool, Scriptable scope, byte[] bytes) throws IOException, ClassNotFoundException {
		ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
		GZIPInputStream zin = new GZIPInputStream(byteIn);
		UalibObjectInputStream in;
		try {
			in = new UalibObjectInputStream(roPool, scope, zin);
		} catch(IOException e) {
			zin.close();
			throw e;
		}
		try{
			return in.readObject();
		}finally {
			in.close();
		}
	}
	
	
	/**
	 * Manual round trip: loads rules through DBInterfaceFromSysConf, writes the engine and reads
	 * it back, compares identity, round-trips matched rules, then hex-dumps the compressed engine
	 * bytes.
	 */
	public static void main(String args[]) throws IOException, NotFoundException, ClassNotFoundException, SQLException, ParseException {
		RuntimeObjectPool roPool = new RuntimeObjectPool();
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		GZIPOutputStream zout = new GZIPOutputStream(byteOut);
		UalibObjectOutputStream out = new UalibObjectOutputStream(roPool, zout);
		
		DBRuleEngine ruleEngine = new DBRuleEngine(DBInterface.DBInterfaceFromSysConf("PCCSERV"));
		ruleEngine.reloadRuleDB();
		// With the engine in the pool before writing, the record written for it can resolve to
		// this same instance on read; the log line compares ruleEngine == clone.
		roPool.put(ruleEngine);
		out.writeObject(ruleEngine);
		out.flush();
		out.close();
		
		
		byte data[] = byteOut.toByteArray();
		uaLog.info("hello world, byte length = %d", data.length);
		ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
		GZIPInputStream zin = new GZIPInputStream(byteIn);
		UalibObjectInputStream in = new UalibObjectInputStream(roPool, zin);
		DBRuleEngine clone = (DBRuleEngine)in.readObject();
		uaLog.info("hello world, byte length = %d , clone is null = %s , ruleEngine == clone = %s", data.length, (clone == null), (ruleEngine == clone));
		
		
		HashMap<String, Object> cond = new HashMap<String, Object>();
		cond.put("charging_rule", "naver");
		cond.put("preloading", "true");
		try {
			MatchedRule rule = clone.matchRule("charging_rule", cond);
			uaLog.info("matched rule = %s", rule);
			
			byte[] bytes = UalibObjectOutputStream.toCompressedBytes(roPool, rule);
			MatchedRule ruleClone = (MatchedRule)compressedToObject(roPool, bytes);
			uaLog.info("bytes length =%d , ruleClone = %s", bytes.length, ruleClone);
			
			
			cond.put("flow_information", "WEB");
			Collection<MatchedDistinctRule> rules = clone.matchRulesDistinct("flow_information", cond);
			Iterator<MatchedDistinctRule> itr = rules.iterator();
			while(itr.hasNext()) {
				MatchedDistinctRule temp = itr.next();
				uaLog.info("rule = %s", temp);
				bytes = UalibObjectOutputStream.toCompressedBytes(roPool, temp);
				temp = (MatchedDistinctRule)compressedToObject(roPool, bytes);
				uaLog.info("bytes length = %d, after deserial = %s", bytes.length, temp);
			}
		} catch (InvalidParameterException e) {
			uaLog.printStackTrace(e);
		}
		
		
	
		// Prints 16 bytes per row: hex values, padding for a short last row, a tab, then letters
		// and digits with dots for other bytes. When the length is a multiple of 16 (for example
		// 32), the last pass, i = 2, prints an empty padded row.
		for(int i=0; i<(data.length/16+1); i++) {
			int j = 0;
			for(j=0; (j<16) && (i*16+j<data.length); j++) System.out.printf("%02x ", data[i*16+j]);
			for(; j<16; j++) System.out.printf("   ");
			System.out.printf("\t");
			for(j=0; (j<16) && (i*16+j<data.length); j++) {
				char ch = (char)data[i*16+j];
				if(Character.isLetter(ch) || Character.isDigit(ch)) System.out.printf("%c",ch);
				else System.out.printf(".");
			}
			System.out.println("");
		}
	}

	/**
	 * Gives access to the same pool that resolveObject uses.
	 */
	public RuntimeObjectPool getRuntimeObjectPool() {
		return runtimeObjectPool;
	}
}
