package com.ibm.security.jgss.spi;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A mechanism's security context, as the GSS framework holds it.
 */
public interface GSSContextSpi {

    public void requestMutualAuth(boolean state) throws GSSException;

    public void requestConf(boolean state) throws GSSException;

    public void requestInteg(boolean state) throws GSSException;

    public byte[] initSecContext(InputStream inStream, int len) throws GSSException;

    public byte[] acceptSecContext(InputStream inStream, int len) throws GSSException;

    public boolean isEstablished();

    public byte[] wrap(byte[] inBuff, int offset, int len, MessageProp msgProp) throws GSSException;

    public byte[] unwrap(byte[] inBuff, int offset, int len, MessageProp msgProp) throws GSSException;

    public byte[] getMIC(byte[] inBuff, int offset, int len, MessageProp msgProp) throws GSSException;

    public void verifyMIC(byte[] inToken, int tOffset, int tLen, byte[] inBuff, int mOffset, int mLen,
            MessageProp msgProp) throws GSSException;

    public void dispose() throws GSSException;
}
