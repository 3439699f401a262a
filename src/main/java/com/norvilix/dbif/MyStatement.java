package com.norvilix.dbif;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Passes every call to the driver's statement. A duplicate-key error becomes UniqueKeyException; a
 * lost connection marks the problem on the DBConnection (which closes it, so the next check
 * reconnects) and becomes DBConnectionException, except Connector/J's CommunicationsException,
 * which DBConnection catches by type.
 */
public class MyStatement implements Statement {

  static final String[] LOST_CONNECTION_MESSAGES={"read time out","Connection are closed",
      "Cannot make TCP/IP connect","Communication link failure","java.net.SocketException",
      "Write failed","Client unable to establish connection","Read timed out","Response timeout",
      "Invalid request to process"};

  DBConnection conn;
  private Statement stmt;

  public MyStatement(DBConnection conn,Statement stmt) {
    this.conn=conn;
    this.stmt=stmt;
  }

  SQLException translate(SQLException e) {
    if(e instanceof UniqueKeyException)
      return e;
    DBKindFamily family=conn.getDBKind().getFamily();
    String state=e.getSQLState();
    if((family==DBKindFamily.MYSQL && e.getErrorCode()==1062) || "23505".equals(state)
        || (family==DBKindFamily.ORACLE && e.getErrorCode()==1))
      return new UniqueKeyException(e);
    boolean lost=state!=null && state.startsWith("08");
    for(String msg:LOST_CONNECTION_MESSAGES)
      lost|=e.getMessage()!=null && e.getMessage().contains(msg);
    if(!lost)
      return e;
    conn.markConnectionProblem();
    if(e instanceof com.mysql.jdbc.CommunicationsException
        || e instanceof com.mysql.jdbc.exceptions.jdbc4.CommunicationsException)
      return e;
    return new DBConnectionException(e);
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return stmt.unwrap(iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return stmt.isWrapperFor(iface);
  }

  @Override
  public boolean execute(String a) throws SQLException {
    try {
      return stmt.execute(a);
    } catch(SQLException e) {
      throw translate(e);
    }
  }

  @Override
  public boolean execute(String a,int b) throws SQLException {
    try {
      return stmt.execute(a,b);
    } catch(SQLException e) {
      throw translate(e);
    }
  }

  @Override
  public boolean execute(String a,int[] b) throws SQLException {
    try {
      return stmt.execute(a,b);
    } catch(SQLException e) {
      throw translate(e);
    }
  }

  @Override
  public boolean execute(String a,String[] b) throws SQLException {
    try {
      return stmt.execute(a,b);
    } catch(SQLException e) {
      throw translate(e);
    }
  }

  @Override
  public boolean getMoreResults() throws SQLException {
    return stmt.getMoreResults();
  }

  @Override
  public boolean getMoreResults(int a) throws SQLException {
    return stmt.getMoreResults(a);
  }

  @Override
  public boolean isCloseOnCompletion() throws SQLException {
    return stmt.isCloseOnCompletion();
  }

  @Override
  public boolean isClosed() throws SQLException {
    return stmt.isClosed();
  }

  @Override
  public boolean isPoolable() throws SQLException {
    return stmt.isPoolable();
  }

  @Override
  public int executeUpdate(String a) throws SQLException {
    try {
      return stmt.executeUpdate(a);
    } catch(SQLException e) {
      throw translate(e);
    }
  }

  @Override
  public int executeUpdate(String a,int b) throws SQLException {
    try {
      return stmt.executeUpdate(a,b);
    } catch(SQLException e) {
      throw translate(e);
    }
  }

  @Override
  public int executeUpdate(String a,int[] b) throws SQLException {
    try {
      return stmt.executeUpdate(a,b);
    } catch(SQLException e) {
      throw translate(e);
    }
  }

  @Override
  public int executeUpdate(String a,String[] b) throws SQLException {
    try {
      return stmt.executeUpdate(a,b);
    } catch(SQLException e) {
      throw translate(e);
    }
  }

  @Override
  public int getFetchDirection() throws SQLException {
    return stmt.getFetchDirection();
  }

  @Override
  public int getFetchSize() throws SQLException {
    return stmt.getFetchSize();
  }

  @Override
  public int getMaxFieldSize() throws SQLException {
    return stmt.getMaxFieldSize();
  }

  @Override
  public int getMaxRows() throws SQLException {
    return stmt.getMaxRows();
  }

  @Override
  public int getQueryTimeout() throws SQLException {
    return stmt.getQueryTimeout();
  }

  @Override
  public int getResultSetConcurrency() throws SQLException {
    return stmt.getResultSetConcurrency();
  }

  @Override
  public int getResultSetHoldability() throws SQLException {
    return stmt.getResultSetHoldability();
  }

  @Override
  public int getResultSetType() throws SQLException {
    return stmt.getResultSetType();
  }

  @Override
  public int getUpdateCount() throws SQLException {
    return stmt.getUpdateCount();
  }

  @Override
  public int[] executeBatch() throws SQLException {
    try {
      return stmt.executeBatch();
    } catch(SQLException e) {
      throw translate(e);
    }
  }

  @Override
  public Connection getConnection() throws SQLException {
    return stmt.getConnection();
  }

  @Override
  public ResultSet executeQuery(String a) throws SQLException {
    try {
      return stmt.executeQuery(a);
    } catch(SQLException e) {
      throw translate(e);
    }
  }

  @Override
  public ResultSet getGeneratedKeys() throws SQLException {
    return stmt.getGeneratedKeys();
  }

  @Override
  public ResultSet getResultSet() throws SQLException {
    return stmt.getResultSet();
  }

  @Override
  public SQLWarning getWarnings() throws SQLException {
    return stmt.getWarnings();
  }

  @Override
  public void addBatch(String a) throws SQLException {
    stmt.addBatch(a);
  }

  @Override
  public void cancel() throws SQLException {
    stmt.cancel();
  }

  @Override
  public void clearBatch() throws SQLException {
    stmt.clearBatch();
  }

  @Override
  public void clearWarnings() throws SQLException {
    stmt.clearWarnings();
  }

  @Override
  public void close() throws SQLException {
    stmt.close();
  }

  @Override
  public void closeOnCompletion() throws SQLException {
    stmt.closeOnCompletion();
  }

  @Override
  public void setCursorName(String a) throws SQLException {
    stmt.setCursorName(a);
  }

  @Override
  public void setEscapeProcessing(boolean a) throws SQLException {
    stmt.setEscapeProcessing(a);
  }

  @Override
  public void setFetchDirection(int a) throws SQLException {
    stmt.setFetchDirection(a);
  }

  @Override
  public void setFetchSize(int a) throws SQLException {
    stmt.setFetchSize(a);
  }

  @Override
  public void setMaxFieldSize(int a) throws SQLException {
    stmt.setMaxFieldSize(a);
  }

  @Override
  public void setMaxRows(int a) throws SQLException {
    stmt.setMaxRows(a);
  }

  @Override
  public void setPoolable(boolean a) throws SQLException {
    stmt.setPoolable(a);
  }

  @Override
  public void setQueryTimeout(int a) throws SQLException {
    stmt.setQueryTimeout(a);
  }
}
