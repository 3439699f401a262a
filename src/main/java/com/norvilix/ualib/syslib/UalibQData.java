/*
 * Defines the parameter-indexed access shared by queue message bodies and the message wrapper. It
 * covers typed get and set by index, parameter count, length, serialization into a ByteBuffer and
 * user data. The type codes match the low nibble of a parameter flag, and PARA_USED is the flag's
 * 0x10 bit.
 */
package com.norvilix.ualib.syslib;

import com.norvilix.ualib.exceptions.InvalidParameterException;

import java.nio.ByteBuffer;

public interface UalibQData
{
    public static final int PARA_USED = 0x10;

    public static final int TYPE_NULL = 0x00;
    public static final int TYPE_INT = 0x01;
    public static final int TYPE_REG_PTR = 0x02;
    public static final int PRIMITIVE_TYPE_NUMBER = 0x03;
    public static final int TYPE_STRING = 0x04;
    public static final int TYPE_BCD = 0x05;
    public static final int TYPE_NBCD = 0x06;
    public static final int TYPE_OCTET = 0x07;
    
    public int getType(int paraIdx) throws InvalidParameterException;
    public void setInt(int paraIdx, int value) throws InvalidParameterException;
    public int getInt(int paraIdx) throws InvalidParameterException;
    public String getStr(int paraIdx) throws InvalidParameterException;
    public Object getObject(int paraIdx) throws InvalidParameterException;
    public void setStr(int paraIdx, String value) throws InvalidParameterException;
    public byte[] getOctet(int paraIdx) throws InvalidParameterException;
    public void setOctet(int paraIdx, byte[] value) throws InvalidParameterException;
    public int getNPara();
    public int getLength();
    public void toBytes(ByteBuffer buf);
    public int getUserData();
    
    public void init(int nFixedPara, int nExtendedPara);
    
}
