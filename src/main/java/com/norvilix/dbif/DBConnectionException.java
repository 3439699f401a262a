package com.norvilix.dbif;

import java.sql.SQLException;
import java.sql.SQLRecoverableException;

/**
 * A lost or failed DB connection. Recoverable, so reconnect back-off and failover retries react to
 * it.
 */
public class DBConnectionException extends SQLRecoverableException {

  public DBConnectionException(SQLException e) {
    super(e.getMessage(),e.getSQLState(),e.getErrorCode(),e);
  }

}
