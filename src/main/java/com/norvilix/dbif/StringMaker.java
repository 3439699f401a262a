/*
 * Builds a one-line description of an object by reflection from its annotated members. toString
 * starts the walk at the object's class, and the recursion climbs to the root class first, so
 * superclass members are written before subclass members. At each class level it writes annotated
 * fields first, then DBRelation fields (whose values go through the same walk), then the results
 * of ToString methods. Items are joined by " , ", and a reflection failure on one member is logged
 * and only that member is skipped.
 */
package com.norvilix.dbif;

import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public class StringMaker {

  /**
   * object must be non-null, since its class starts the walk.
   */
  public static String toString(Object object) {
    StringBuilder buf=new StringBuilder();
    makeObjectToString(object,object.getClass(),buf);
    return buf.toString();
  }

  private static void makeObjectToString(Object object,Class<?extends Object> clazz,StringBuilder buf) {
    // Recursing before reading this class's own members puts ancestor output ahead of it.
    if(clazz.getSuperclass()!=null)
      makeObjectToString(object,clazz.getSuperclass(),buf);
    Field[] fields=clazz.getDeclaredFields();
    Method[] methods=clazz.getDeclaredMethods();
    makeObjectToString(object,fields,methods,buf);
  }

  private static String objectToString(Object obj) {
    // byte arrays print their elements. Anything else uses its own toString, and null prints as
    // "null".
    if(obj instanceof byte[]) return Arrays.toString((byte[])obj);
    return String.valueOf(obj);
  }

  private static void makeObjectToString(Object object ,Field[] fields,Method[] methods,StringBuilder buf)  {
    for(Field field : fields) {
      try {
        DBField anno=field.getAnnotation(DBField.class );
        if(anno!=null) {
          // The separator is added only after earlier output, so the first item has none.
          if(buf.length()>0) {
            buf.append(" , ");
          }
          field.setAccessible(true);
          buf.append(StringUtil.sprintf("%s = %s",field.getName(),field.get(object)));
        }
        else {
          // A held DBRecord contributes its own text as is, and a null one contributes nothing.
          if( field.getAnnotation(RecordHolder.class)!=null && field.getType().equals(DBRecord.class)) {
            field.setAccessible(true);
            DBRecord record=(DBRecord)field.get(object);
            if(record!=null) {
              buf.append(record.toString());
            }
          }
          else {
            ToString strAnno=field.getAnnotation( ToString.class );
            if(strAnno!=null) {
              if(buf.length()>0) {
                buf.append(" , ");
              }
              field.setAccessible(true);
              buf.append(StringUtil.sprintf("%s = %s",field.getName(),objectToString(field.get(object))));
            }
          }
        }

      }catch(Exception e) {
        uaLog.printStackTrace( e );
      }
    }
    for(Field field : fields) {
      DBRelation anno=field.getAnnotation( DBRelation.class );

      if(anno!=null) {
        try {
          field.setAccessible(true);
          Object something=field.get( object );
          if(something!=null) {
            // Collections and arrays are written one element per line, as "\nitems[0] = ..." then
            // "\nitems[1] = ...", and each element is described by a fresh walk from its own
            // class.
            if(something instanceof Iterable) {
              Iterable<?> col=(Iterable<?>)something;
              int idx=0;
              for(Object nya : col) {
                buf.append( StringUtil.sprintf( "\n%s[%d] = %s",field.getName(),idx,toString( nya ) ) );
                idx++;
              }
            }
            else if(something.getClass().isArray()) {
              int idx=0;
              for(Object nya : (Object[])something) {
                buf.append( StringUtil.sprintf( "\n%s[%d] = %s",field.getName(),idx,toString( nya ) ) );
                idx++;
              }
            }
            else {
              if(buf.length()>0) {
                buf.append(" , ");
              }
              buf.append(StringUtil.sprintf("%s = %s",field.getName(),toString(something)));
            }
          }
        }catch(Exception e) {
          uaLog.printStackTrace( e );
        }
      }
    }
    // Each annotated method is called with no arguments, and its result is appended without a
    // field name.
    for(Method method : methods ) {
      try {
        ToString anno=method.getAnnotation(ToString.class );
        if(anno!=null) {
          if(buf.length()>0) {
            buf.append(" , ");
          }
          method.setAccessible(true);
          Object ret=method.invoke(object);
          buf.append(ret);
        }
      }catch(Exception e) {
        uaLog.printStackTrace( e );
      }
    }
  }
}
