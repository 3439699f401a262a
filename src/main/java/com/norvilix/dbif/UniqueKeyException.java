/*
 * SQLException subtype that can also carry a sequence value, which stays -1 until setSequenceValue
 * is called.
 */
package com.norvilix.dbif;

import java.sql.SQLException;

public class UniqueKeyException extends SQLException {

  long seqVaule=-1;

  public UniqueKeyException() {
    super();
  }

  public UniqueKeyException(String reason,String SQLState,int vendorCode) {
    super(reason,SQLState,vendorCode);
  }

  public UniqueKeyException(String reason,String SQLState) {
    super(reason,SQLState);
  }

  public UniqueKeyException(String reason) {
    super(reason);
  }

  /**
   * Copies the message, SQL state, vendor code and stack trace of e.
   */
  public UniqueKeyException (SQLException e) {
    super(e.getMessage(),e.getSQLState(),e.getErrorCode());
    setStackTrace(e.getStackTrace());
  }

  public void setSequenceValue(long value) {
    seqVaule=value;
  }

  public long getSequenceValue() {
    return seqVaule;
  }

}
