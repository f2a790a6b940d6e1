/*
 * The security-context contract that a mechanism implements for the GSS framework. Its methods
 * mirror those of org.ietf.jgss.GSSContext, with names and credentials passed as GSSNameSpi and
 * GSSCredentialSpi. The request methods take the wanted services and lifetime, and the matching
 * get...State and getLifetime methods report them. initSecContext and acceptSecContext each take
 * an input token from a stream with its length and return a token as bytes, and isEstablished
 * tells when the exchange is done. Per-message protection comes in byte-array, buffer-to-buffer
 * and stream forms, each with a MessageProp.
 */
package com.ibm.security.jgss.spi;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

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

    /**
     * The byte-array message methods act on len bytes of inBuff starting at offset. The
     * MessageProp argument carries the quality of protection and the privacy state, as in
     * org.ietf.jgss.
     */
    public byte[] wrap(byte[] inBuff, int offset, int len, MessageProp msgProp) throws GSSException;

    public byte[] unwrap(byte[] inBuff, int offset, int len, MessageProp msgProp) throws GSSException;

    public byte[] getMIC(byte[] inBuff, int offset, int len, MessageProp msgProp) throws GSSException;

    public void verifyMIC(byte[] inToken, int tOffset, int tLen, byte[] inBuff, int mOffset, int mLen,
            MessageProp msgProp) throws GSSException;

    public void dispose() throws GSSException;

    public void requestReplayDet(boolean state) throws GSSException;

    public void requestSequenceDet(boolean state) throws GSSException;

    public void requestCredDeleg(boolean state) throws GSSException;

    public void requestAnonymity(boolean state) throws GSSException;

    public void requestLifetime(int lifetime) throws GSSException;

    public void setChannelBinding(ChannelBinding channelBinding) throws GSSException;

    public boolean getCredDelegState();

    public boolean getMutualAuthState();

    public boolean getReplayDetState();

    public boolean getSequenceDetState();

    public boolean getAnonymityState();

    public boolean getConfState();

    public boolean getIntegState();

    public int getLifetime();

    public boolean isTransferable() throws GSSException;

    public boolean isProtReady();

    public boolean isInitiator() throws GSSException;

    public GSSNameSpi getSrcName() throws GSSException;

    public GSSNameSpi getTargName() throws GSSException;

    public Oid getMech() throws GSSException;

    public GSSCredentialSpi getDelegCred() throws GSSException;

    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException;

    public void wrap(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException;

    /**
     * The buffer-to-buffer forms write into outBuf at outOffset and return an int. The stream
     * forms read from an InputStream and write to an OutputStream.
     */
    public int wrap(byte[] inBuf, int inOffset, int len, byte[] outBuf, int outOffset, MessageProp msgProp) throws GSSException;

    public void wrap(byte[] inBuf, int offset, int len, OutputStream os, MessageProp msgProp) throws GSSException;

    public void unwrap(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException;

    public int unwrap(byte[] inBuf, int inOffset, int len, byte[] outBuf, int outOffset, MessageProp msgProp) throws GSSException;

    public int unwrap(InputStream is, byte[] outBuf, int outOffset, MessageProp msgProp) throws GSSException;

    public void getMIC(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException;

    public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp) throws GSSException;

    public byte[] export() throws GSSException;

    /**
     * The only member that takes a public org.ietf.jgss GSSCredential rather than a
     * GSSCredentialSpi, together with an array of mechanism Oids.
     */
    public void setNegMechs(Oid[] mechs, GSSCredential cred) throws GSSException;

    public Provider getProvider();
}
