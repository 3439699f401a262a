/*
 * Wraps a driver PreparedStatement so the rest of dbif can work with one statement type that is
 * tied to its DBConnection. Only the three execute methods catch SQLException and rethrow the
 * result of translate, which comes from MyStatement. Every other method hands its arguments to the
 * wrapped statement unchanged and lets any exception pass as it is. getMetaData wraps the driver's
 * metadata together with the connection's DB kind. PreparedStatementUtils.setParameterValue reads
 * conn through this class to decide how a null is bound.
 */
package com.norvilix.dbif;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Cached per SQL by DBConnection; callers do not close it, DBConnection does on reconnect.
 * Errors are translated as in MyStatement.
 */
public class MyPreparedStatement extends MyStatement implements PreparedStatement {

  /**
   * This is the same object passed to super, kept with its PreparedStatement type so the bind and
   * execute methods need no cast.
   */
  private PreparedStatement pstmt;

  /**
   * The driver statement goes both to MyStatement, for the plain Statement methods and translate,
   * and to pstmt for the prepared-only methods.
   */
  public MyPreparedStatement(DBConnection conn,PreparedStatement pstmt,String sql) {
    super(conn,pstmt);
    this.pstmt=pstmt;
  }

  /**
   * RuntimeExceptions from the driver are not caught, so only SQLException goes through translate.
   */
  @Override
  public boolean execute() throws SQLException {
    try {
      return pstmt.execute();
    } catch(SQLException e) {
      throw translate(e);
    }
  }

  /**
   * The driver's row count comes back as it is. For example, an UPDATE that touches 3 rows returns
   * 3.
   */
  @Override
  public int executeUpdate() throws SQLException {
    try {
      return pstmt.executeUpdate();
    } catch(SQLException e) {
      throw translate(e);
    }
  }

  /**
   * Unlike getMetaData, this returns the driver's object without wrapping, and its errors are not
   * translated.
   */
  @Override
  public ParameterMetaData getParameterMetaData() throws SQLException {
    return pstmt.getParameterMetaData();
  }

  /**
   * The ResultSet is the driver's own object, not wrapped. Only a failure while executing goes
   * through translate.
   */
  @Override
  public ResultSet executeQuery() throws SQLException {
    try {
      return pstmt.executeQuery();
    } catch(SQLException e) {
      throw translate(e);
    }
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException {
    // A new MyResultSetMetaData is built on every call, and the DB kind is read from conn at that
    // moment.
    return new MyResultSetMetaData(conn.getDBKind(),pstmt.getMetaData());
  }

  @Override
  public void addBatch() throws SQLException {
    // This queues the parameters bound so far. A failure here reaches the caller untranslated,
    // unlike the execute methods.
    pstmt.addBatch();
  }

  @Override
  public void clearParameters() throws SQLException {
    // Under JDBC, bound values stay in force until they are overwritten or cleared. Because this
    // statement is cached per SQL, the next user inherits them.
    pstmt.clearParameters();
  }

  @Override
  public void setArray(int idx, Array value) throws SQLException {
    // From here down, idx is the JDBC 1-based parameter position and goes to the driver unchanged.
    pstmt.setArray(idx, value);
  }

  @Override
  public void setAsciiStream(int idx, InputStream value) throws SQLException {
    pstmt.setAsciiStream(idx, value);
  }

  @Override
  public void setAsciiStream(int idx, InputStream value, int length) throws SQLException {
    // The int and long length overloads both pass through, and the driver decides which of them it
    // supports.
    pstmt.setAsciiStream(idx, value, length);
  }

  @Override
  public void setAsciiStream(int idx, InputStream value, long length) throws SQLException {
    pstmt.setAsciiStream(idx, value, length);
  }

  @Override
  public void setBigDecimal(int idx, BigDecimal value) throws SQLException {
    pstmt.setBigDecimal(idx, value);
  }

  @Override
  public void setBinaryStream(int idx, InputStream value) throws SQLException {
    pstmt.setBinaryStream(idx, value);
  }

  @Override
  public void setBinaryStream(int idx, InputStream value, int length) throws SQLException {
    pstmt.setBinaryStream(idx, value, length);
  }

  @Override
  public void setBinaryStream(int idx, InputStream value, long length) throws SQLException {
    pstmt.setBinaryStream(idx, value, length);
  }

  @Override
  public void setBlob(int idx, InputStream value) throws SQLException {
    pstmt.setBlob(idx, value);
  }

  @Override
  public void setBlob(int idx, InputStream value, long length) throws SQLException {
    pstmt.setBlob(idx, value, length);
  }

  @Override
  public void setBlob(int idx, Blob value) throws SQLException {
    pstmt.setBlob(idx, value);
  }

  @Override
  public void setBoolean(int idx, boolean value) throws SQLException {
    pstmt.setBoolean(idx, value);
  }

  @Override
  public void setByte(int idx, byte value) throws SQLException {
    pstmt.setByte(idx, value);
  }

  @Override
  public void setBytes(int idx, byte[] value) throws SQLException {
    // The byte array is handed to the driver as it is, with no length check at this layer.
    pstmt.setBytes(idx, value);
  }

  @Override
  public void setCharacterStream(int idx, Reader value) throws SQLException {
    pstmt.setCharacterStream(idx, value);
  }

  @Override
  public void setCharacterStream(int idx, Reader value, int length) throws SQLException {
    pstmt.setCharacterStream(idx, value, length);
  }

  @Override
  public void setCharacterStream(int idx, Reader value, long length) throws SQLException {
    pstmt.setCharacterStream(idx, value, length);
  }

  @Override
  public void setClob(int idx, Reader value) throws SQLException {
    pstmt.setClob(idx, value);
  }

  @Override
  public void setClob(int idx, Reader value, long length) throws SQLException {
    pstmt.setClob(idx, value, length);
  }

  @Override
  public void setClob(int idx, Clob value) throws SQLException {
    pstmt.setClob(idx, value);
  }

  @Override
  public void setDate(int idx, Date value) throws SQLException {
    pstmt.setDate(idx, value);
  }

  @Override
  public void setDate(int idx, Date value, Calendar cal) throws SQLException {
    pstmt.setDate(idx, value, cal);
  }

  @Override
  public void setDouble(int idx, double value) throws SQLException {
    pstmt.setDouble(idx, value);
  }

  @Override
  public void setFloat(int idx, float value) throws SQLException {
    pstmt.setFloat(idx, value);
  }

  @Override
  public void setInt(int idx, int value) throws SQLException {
    pstmt.setInt(idx, value);
  }

  @Override
  public void setLong(int idx, long value) throws SQLException {
    pstmt.setLong(idx, value);
  }

  @Override
  public void setNCharacterStream(int idx, Reader value) throws SQLException {
    pstmt.setNCharacterStream(idx, value);
  }

  @Override
  public void setNCharacterStream(int idx, Reader value, long length) throws SQLException {
    pstmt.setNCharacterStream(idx, value, length);
  }

  @Override
  public void setNClob(int idx, Reader value) throws SQLException {
    pstmt.setNClob(idx, value);
  }

  @Override
  public void setNClob(int idx, Reader value, long length) throws SQLException {
    pstmt.setNClob(idx, value, length);
  }

  @Override
  public void setNClob(int idx, NClob value) throws SQLException {
    pstmt.setNClob(idx, value);
  }

  @Override
  public void setNString(int idx, String value) throws SQLException {
    pstmt.setNString(idx, value);
  }

  @Override
  public void setNull(int idx, int sqlType) throws SQLException {
    // sqlType is a java.sql.Types code. PreparedStatementUtils uses Types.VARCHAR here when the DB
    // kind cannot take setObject with null.
    pstmt.setNull(idx, sqlType);
  }

  @Override
  public void setNull(int idx, int sqlType, String typeName) throws SQLException {
    pstmt.setNull(idx, sqlType, typeName);
  }

  @Override
  public void setObject(int idx, Object value) throws SQLException {
    // PreparedStatementUtils falls back to this method for any value it does not map itself, and
    // for nulls when the DB kind allows it.
    pstmt.setObject(idx, value);
  }

  @Override
  public void setObject(int idx, Object value, int targetSqlType) throws SQLException {
    pstmt.setObject(idx, value, targetSqlType);
  }

  @Override
  public void setObject(int idx, Object value, int targetSqlType, int scaleOrLength) throws SQLException {
    pstmt.setObject(idx, value, targetSqlType, scaleOrLength);
  }

  @Override
  public void setRef(int idx, Ref value) throws SQLException {
    pstmt.setRef(idx, value);
  }

  @Override
  public void setRowId(int idx, RowId value) throws SQLException {
    pstmt.setRowId(idx, value);
  }

  @Override
  public void setSQLXML(int idx, SQLXML value) throws SQLException {
    pstmt.setSQLXML(idx, value);
  }

  @Override
  public void setShort(int idx, short value) throws SQLException {
    pstmt.setShort(idx, value);
  }

  @Override
  public void setString(int idx, String value) throws SQLException {
    // PreparedStatementUtils sends non-String CharSequences and enum names here as plain Strings.
    pstmt.setString(idx, value);
  }

  @Override
  public void setTime(int idx, Time value) throws SQLException {
    pstmt.setTime(idx, value);
  }

  @Override
  public void setTime(int idx, Time value, Calendar cal) throws SQLException {
    pstmt.setTime(idx, value, cal);
  }

  @Override
  public void setTimestamp(int idx, Timestamp value) throws SQLException {
    // PreparedStatementUtils turns a plain java.util.Date into a Timestamp with the same
    // millisecond value and binds it here.
    pstmt.setTimestamp(idx, value);
  }

  @Override
  public void setTimestamp(int idx, Timestamp value, Calendar cal) throws SQLException {
    pstmt.setTimestamp(idx, value, cal);
  }

  @Override
  public void setURL(int idx, URL value) throws SQLException {
    pstmt.setURL(idx, value);
  }

  @Override
  public void setUnicodeStream(int idx, InputStream value, int length) throws SQLException {
    // This overload passes through like the rest, with no conversion to another stream type.
    pstmt.setUnicodeStream(idx, value, length);
  }
}
