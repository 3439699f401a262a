/*
 * Binds one Java value to a prepared statement, converting the types the driver may not take as
 * they are.
 */
package com.norvilix.dbif;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class PreparedStatementUtils {

  /**
   * Binds one argument; idx starts at 1.
   */
  public static void setParameterValue(PreparedStatement pstmt,int idx,Object value) throws SQLException {
    if(value==null) {
      // A null goes through setObject only when the statement is a MyPreparedStatement whose DB
      // kind reports isSetObectNullSupport. Any other statement gets setNull as VARCHAR.
      if(pstmt instanceof MyPreparedStatement && ((MyPreparedStatement)pstmt).conn.getDBKind().isSetObectNullSupport())
        pstmt.setObject(idx,null);
      else
        pstmt.setNull(idx,Types.VARCHAR);
    }
    else if(value instanceof CharSequence && !(value instanceof String)) {
      pstmt.setString(idx,value.toString());
    }
    else if(value instanceof java.util.Date && !(value instanceof java.sql.Date || value instanceof java.sql.Time || value instanceof Timestamp)) {
      // For example, a java.util.Date of 1500 ms binds as a Timestamp of 1500 ms. The java.sql
      // subclasses go to setObject instead.
      pstmt.setTimestamp(idx,new Timestamp(((java.util.Date)value).getTime()));
    }
    else if(value instanceof Enum) {
      pstmt.setString(idx,((Enum<?>)value).name());
    }
    else {
      pstmt.setObject(idx,value);
    }
  }

}
