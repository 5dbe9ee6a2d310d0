/*
 * Converts between character and byte buffers, with UTF-8 as the default charset; each
 * charset-taking method builds a fresh encoder or decoder per call, so calls share no state.
 */
package com.huawei.baize.base.string;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public final class BufferConvertUtils {
    
    private BufferConvertUtils() {}
    
    private static final String CHARSET = "UTF-8";
    
    public static ByteBuffer charBuffer2ByteBuffer(CharBuffer charBuffer) throws CharacterCodingException {
        return charBuffer2ByteBuffer(charBuffer, CHARSET);
    }
    
    public static ByteBuffer charBuffer2ByteBuffer(CharBuffer charBuffer, String charset)
            throws CharacterCodingException {
        // An unknown or illegal charset name throws an unchecked exception from Charset.forName
        // before any coding starts.
        Charset cs = Charset.forName(charset);
        CharsetEncoder coder = cs.newEncoder();
        // Encoding consumes the buffer's remaining chars; malformed or unmappable input is
        // reported as CharacterCodingException.
        return coder.encode(charBuffer);
    }
    
    
    public static CharBuffer byteBuffer2CharBuffer(ByteBuffer byteBuffer) throws CharacterCodingException {
        return byteBuffer2CharBuffer(byteBuffer, CHARSET);
    }
    
    public static CharBuffer byteBuffer2CharBuffer(ByteBuffer byteBuffer, String charset)
            throws CharacterCodingException {
        Charset cs = Charset.forName(charset);
        CharsetDecoder coder = cs.newDecoder();
        return coder.decode(byteBuffer);
    }
}
