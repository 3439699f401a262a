/*
 * Extends Rhino's ScriptableOutputStream, and in replaceObject writes compact records in place of
 * script prototypes, module-level script functions and runtime objects, so that
 * UalibObjectInputStream can resolve them against its own scope and pool. Dependent objects are
 * written as their container's keys plus their type and id. Runtime objects are written as
 * singleton, name or id keys, with a recovery hint when they are recoverable. Writing a singleton
 * or name-unique object also registers it in the pool when its key is absent. toCompressedBytes
 * gzips one object into a byte array.
 */
package com.norvilix.serialize;

import com.norvilix.javascript.ModuleScope;
import com.norvilix.javascript.ScriptFramework;
import com.norvilix.runtimeobject.DependantRuntimeObject;
import com.norvilix.runtimeobject.RecoverableDependantRuntimeObject;
import com.norvilix.runtimeobject.RecoverableRuntimeObject;
import com.norvilix.runtimeobject.RuntimeObject;
import com.norvilix.runtimeobject.RuntimeObjectContainer;
import com.norvilix.runtimeobject.RuntimeObjectPool;
import com.norvilix.runtimeobject.SingletonRuntimeObject;
import com.norvilix.runtimeobject.UniqueRuntimeObjectByName;
import com.norvilix.ualib.syslib.uaLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeCall;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.serialize.ScriptableOutputStream;

public class UalibObjectOutputStream extends ScriptableOutputStream {
	/**
	 * The stream handed to the superclass, returned by getOutputStream(). For the constructors
	 * that take no stream it is a new ByteArrayOutputStream that the caller can read back.
	 */
	OutputStream out;
	RuntimeObjectPool pool;
	HashMap<Scriptable, JP> prototypes = new HashMap<Scriptable, JP>();	
	
	public UalibObjectOutputStream(RuntimeObjectPool pool, OutputStream out) throws IOException {
		this(pool, ScriptFramework.getNewModuleScope(), out);
	}
	
	public UalibObjectOutputStream(RuntimeObjectPool pool, Scriptable scope) throws IOException {
		this(pool, scope, new ByteArrayOutputStream());
	}
	
	public UalibObjectOutputStream(RuntimeObjectPool pool, Scriptable scope, OutputStream out) throws IOException {
		super(out, scope);
		this.pool = pool;
		this.out = out;
		// Adds these qualified names to ScriptableOutputStream's exclusion list, so the scope
		// objects they name are written by name and not by content.
		addExcludedName("global");
		addExcludedName("global.prototype");
		addExcludedName("ModuleScope");
		addExcludedName("ModuleScope.prototype");
	}
	
	public UalibObjectOutputStream(RuntimeObjectPool pool) throws IOException {
		this(pool, ScriptFramework.getNewModuleScope(), new ByteArrayOutputStream());
	}
	
	public OutputStream getOutputStream() {
		return out;
	}
	
	/**
	 * Checks run in this order and the first match wins. For example, a Scriptable whose
	 * constructor property is a function becomes a JP even if it is also a RuntimeObject.
	 */
	protected Object replaceObject(Object obj) throws IOException {
		if(obj instanceof Scriptable) {
			Scriptable scriptObj = (Scriptable)obj;
			// An object whose constructor property is a function is written only as that
			// function's name.
			Object cons = scriptObj.get("constructor", scriptObj);
			if(cons instanceof BaseFunction) {				
				JP ret = new JP();
				ret.pn = ((BaseFunction)cons).getFunctionName();
				return ret;
			}
		}
		// A compiled script function whose parent scope is a ModuleScope is written by name, to be
		// looked up in the reader's scope.
		if((obj instanceof Script) && (obj instanceof BaseFunction)) {
			BaseFunction function = (BaseFunction)obj;
			if(function.getParentScope() instanceof ModuleScope) {
				JS ret = new JS();
				ret.sn = ((BaseFunction)obj).getFunctionName();
				return ret;
			}
		}
		if(obj instanceof DependantRuntimeObject) {
			// The container is looked up in the pool by the container id only, and if it is not
			// found the dependent object is written as null.
			RuntimeObjectContainer container = (RuntimeObjectContainer)pool.getRuntimeObject(((DependantRuntimeObject)obj).getContainerUniqueId());
			if(container == null) {
				uaLog.major("DependantRuntimeObject's container not found, object = %s", obj);
				return null;
			}
			
			R info = genRuntimeObjectInfo(container);
			if(obj instanceof RecoverableDependantRuntimeObject) {
				DRR ret = new DRR();
				ret.c = info;
				ret.cn = obj.getClass().getName();
				ret.t = ((DependantRuntimeObject)obj).getObjectType();
				ret.id = ((DependantRuntimeObject)obj).getUniqueId();
				ret.h = ((RecoverableDependantRuntimeObject)obj).getRecoveryHint();
				return ret;
			}else {
				DR ret = new DR();
				ret.c = info;
				ret.t = ((DependantRuntimeObject)obj).getObjectType();
				ret.id = ((DependantRuntimeObject)obj).getUniqueId();
				
				return ret;
			}				
		}
		if (obj instanceof RuntimeObject) {
			R info = genRuntimeObjectInfo((RuntimeObject)obj);
			
			// A singleton or name-unique object that is absent from the pool is added before its
			// record is written, so a read using this same pool can find it.
			if(info.s && pool.getSingleton(info.cn) == null) pool.put((RuntimeObject)obj);
			if(info.u && (pool.getRuntimeObject(info.cn, info.n) == null)) pool.put((RuntimeObject)obj);
			
			
			if(obj instanceof RecoverableRuntimeObject) {
				RR ret = new RR();
				ret.cn = info.cn;
				ret.s = info.s;
				ret.u = info.u;
				ret.n = info.n;
				ret.id = info.id; 
				ret.h = ((RecoverableRuntimeObject)obj).getRecoveryHint();
				
				return ret;
			}else {
				NSR ret = new NSR();
				ret.cn = info.cn;
				ret.s = info.s;
				ret.u = info.u;
				ret.n = info.n;
				ret.id = info.id;
				return ret;
			}
		}
		// Objects marked this way are dropped, and the reader gets null in their place.
		if(obj instanceof NotSerializable) {
			return null;
		}
		// A scope whose parent is a function activation (NativeCall) is re-parented to that
		// activation's parent, so the call frame is not written; this changes the live object.
		if((obj instanceof Scriptable) && (((Scriptable) obj).getParentScope() instanceof NativeCall)) {
			((Scriptable) obj).setParentScope(((Scriptable) obj).getParentScope().getParentScope());
		}
		// Stack traces are cut to their first frame: a 12-frame array is written as one frame, and
		// an empty array is written unchanged.
		if(obj instanceof StackTraceElement[]){
			StackTraceElement[] elems = (StackTraceElement[])obj;
			return elems.length == 0 ? elems : new StackTraceElement[] {elems[0]};
		}
		
		return super.replaceObject(obj);
	}
	
	/**
	 * Builds the pool keys: s and cn for singletons, u, n and cn for name-unique objects, cn also
	 * for recoverable objects, and the id in every case. A non-recoverable object that is neither
	 * singleton nor name-unique keeps cn null and can be found only by id.
	 */
	private R genRuntimeObjectInfo(RuntimeObject obj) {
		R info = new R();
		
		if(obj instanceof SingletonRuntimeObject) {
			info.s = true;
			info.cn = obj.getClass().getName();
		}else{
			info.s = false;
			
		}
			
		if(obj instanceof UniqueRuntimeObjectByName) {
			info.u = true;
			info.n = ((UniqueRuntimeObjectByName) obj).getRuntimeObjectName();
			if(info.cn == null)	info.cn = obj.getClass().getName();
		}else{
			info.u = false;
			
		}
		
		if((obj instanceof RecoverableRuntimeObject) && (info.cn == null)) info.cn = obj.getClass().getName();
		
		info.id = obj.getUniqueId();
		
		return info;
	}
	
	/**
	 * Uses a new module scope. Closing the object stream finishes the gzip trailer before the
	 * buffer is copied out.
	 */
	public static byte[] toCompressedBytes(RuntimeObjectPool roPool, Object obj) throws IOException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		GZIPOutputStream zout = new GZIPOutputStream(byteOut);
		UalibObjectOutputStream out = new UalibObjectOutputStream(roPool, zout);
		try {
			out.writeObject(obj);
			out.flush();
		} finally {
			out.close();
		}
		
		return byteOut.toByteArray();
	}
	
	/**
	 * Same, except script references are written relative to the caller's scope.
	 */
	public static byte[] toCompressedBytes(RuntimeObjectPool roPool, Scriptable scope, Object obj) throws IOException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		GZIPOutputStream zout = new GZIPOutputStream(byteOut);
		UalibObjectOutputStream out = new UalibObjectOutputStream(roPool, scope, zout);
		try {
			out.writeObject(obj);
			out.flush();
		} finally {
			out.close();
		}
		
		return byteOut.toByteArray();
	}
}
