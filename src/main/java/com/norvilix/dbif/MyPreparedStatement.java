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

  private PreparedStatement pstmt;
  String sql;

  public MyPreparedStatement(DBConnection conn,PreparedStatement pstmt,String sql) {
    super(conn,pstmt);
    this.pstmt=pstmt;
    this.sql=sql;
  }

  @Override
  public boolean execute() throws SQLException {
    try {
      return pstmt.execute();
    } catch(SQLException e) {
      throw translate(e);
    }
  }

  @Override
  public int executeUpdate() throws SQLException {
    try {
      return pstmt.executeUpdate();
    } catch(SQLException e) {
      throw translate(e);
    }
  }

  @Override
  public ParameterMetaData getParameterMetaData() throws SQLException {
    return pstmt.getParameterMetaData();
  }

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
    return new MyResultSetMetaData(conn.getDBKind(),pstmt.getMetaData());
  }

  @Override
  public void addBatch() throws SQLException {
    pstmt.addBatch();
  }

  @Override
  public void clearParameters() throws SQLException {
    pstmt.clearParameters();
  }

  @Override
  public void setArray(int a,Array b) throws SQLException {
    pstmt.setArray(a,b);
  }

  @Override
  public void setAsciiStream(int a,InputStream b) throws SQLException {
    pstmt.setAsciiStream(a,b);
  }

  @Override
  public void setAsciiStream(int a,InputStream b,int c) throws SQLException {
    pstmt.setAsciiStream(a,b,c);
  }

  @Override
  public void setAsciiStream(int a,InputStream b,long c) throws SQLException {
    pstmt.setAsciiStream(a,b,c);
  }

  @Override
  public void setBigDecimal(int a,BigDecimal b) throws SQLException {
    pstmt.setBigDecimal(a,b);
  }

  @Override
  public void setBinaryStream(int a,InputStream b) throws SQLException {
    pstmt.setBinaryStream(a,b);
  }

  @Override
  public void setBinaryStream(int a,InputStream b,int c) throws SQLException {
    pstmt.setBinaryStream(a,b,c);
  }

  @Override
  public void setBinaryStream(int a,InputStream b,long c) throws SQLException {
    pstmt.setBinaryStream(a,b,c);
  }

  @Override
  public void setBlob(int a,InputStream b) throws SQLException {
    pstmt.setBlob(a,b);
  }

  @Override
  public void setBlob(int a,InputStream b,long c) throws SQLException {
    pstmt.setBlob(a,b,c);
  }

  @Override
  public void setBlob(int a,Blob b) throws SQLException {
    pstmt.setBlob(a,b);
  }

  @Override
  public void setBoolean(int a,boolean b) throws SQLException {
    pstmt.setBoolean(a,b);
  }

  @Override
  public void setByte(int a,byte b) throws SQLException {
    pstmt.setByte(a,b);
  }

  @Override
  public void setBytes(int a,byte[] b) throws SQLException {
    pstmt.setBytes(a,b);
  }

  @Override
  public void setCharacterStream(int a,Reader b) throws SQLException {
    pstmt.setCharacterStream(a,b);
  }

  @Override
  public void setCharacterStream(int a,Reader b,int c) throws SQLException {
    pstmt.setCharacterStream(a,b,c);
  }

  @Override
  public void setCharacterStream(int a,Reader b,long c) throws SQLException {
    pstmt.setCharacterStream(a,b,c);
  }

  @Override
  public void setClob(int a,Reader b) throws SQLException {
    pstmt.setClob(a,b);
  }

  @Override
  public void setClob(int a,Reader b,long c) throws SQLException {
    pstmt.setClob(a,b,c);
  }

  @Override
  public void setClob(int a,Clob b) throws SQLException {
    pstmt.setClob(a,b);
  }

  @Override
  public void setDate(int a,Date b) throws SQLException {
    pstmt.setDate(a,b);
  }

  @Override
  public void setDate(int a,Date b,Calendar c) throws SQLException {
    pstmt.setDate(a,b,c);
  }

  @Override
  public void setDouble(int a,double b) throws SQLException {
    pstmt.setDouble(a,b);
  }

  @Override
  public void setFloat(int a,float b) throws SQLException {
    pstmt.setFloat(a,b);
  }

  @Override
  public void setInt(int a,int b) throws SQLException {
    pstmt.setInt(a,b);
  }

  @Override
  public void setLong(int a,long b) throws SQLException {
    pstmt.setLong(a,b);
  }

  @Override
  public void setNCharacterStream(int a,Reader b) throws SQLException {
    pstmt.setNCharacterStream(a,b);
  }

  @Override
  public void setNCharacterStream(int a,Reader b,long c) throws SQLException {
    pstmt.setNCharacterStream(a,b,c);
  }

  @Override
  public void setNClob(int a,Reader b) throws SQLException {
    pstmt.setNClob(a,b);
  }

  @Override
  public void setNClob(int a,Reader b,long c) throws SQLException {
    pstmt.setNClob(a,b,c);
  }

  @Override
  public void setNClob(int a,NClob b) throws SQLException {
    pstmt.setNClob(a,b);
  }

  @Override
  public void setNString(int a,String b) throws SQLException {
    pstmt.setNString(a,b);
  }

  @Override
  public void setNull(int a,int b) throws SQLException {
    pstmt.setNull(a,b);
  }

  @Override
  public void setNull(int a,int b,String c) throws SQLException {
    pstmt.setNull(a,b,c);
  }

  @Override
  public void setObject(int a,Object b) throws SQLException {
    pstmt.setObject(a,b);
  }

  @Override
  public void setObject(int a,Object b,int c) throws SQLException {
    pstmt.setObject(a,b,c);
  }

  @Override
  public void setObject(int a,Object b,int c,int d) throws SQLException {
    pstmt.setObject(a,b,c,d);
  }

  @Override
  public void setRef(int a,Ref b) throws SQLException {
    pstmt.setRef(a,b);
  }

  @Override
  public void setRowId(int a,RowId b) throws SQLException {
    pstmt.setRowId(a,b);
  }

  @Override
  public void setSQLXML(int a,SQLXML b) throws SQLException {
    pstmt.setSQLXML(a,b);
  }

  @Override
  public void setShort(int a,short b) throws SQLException {
    pstmt.setShort(a,b);
  }

  @Override
  public void setString(int a,String b) throws SQLException {
    pstmt.setString(a,b);
  }

  @Override
  public void setTime(int a,Time b) throws SQLException {
    pstmt.setTime(a,b);
  }

  @Override
  public void setTime(int a,Time b,Calendar c) throws SQLException {
    pstmt.setTime(a,b,c);
  }

  @Override
  public void setTimestamp(int a,Timestamp b) throws SQLException {
    pstmt.setTimestamp(a,b);
  }

  @Override
  public void setTimestamp(int a,Timestamp b,Calendar c) throws SQLException {
    pstmt.setTimestamp(a,b,c);
  }

  @Override
  public void setURL(int a,URL b) throws SQLException {
    pstmt.setURL(a,b);
  }

  @Override
  public void setUnicodeStream(int a,InputStream b,int c) throws SQLException {
    pstmt.setUnicodeStream(a,b,c);
  }
}
