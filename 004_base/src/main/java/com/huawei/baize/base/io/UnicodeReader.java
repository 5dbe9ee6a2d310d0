/*
 * Reader that detects a byte-order mark at the start of a stream, drops it, and decodes the rest
 * with the charset the mark names. If no mark matches, it uses a caller-supplied default, or UTF-8
 * when none is given. Detection is lazy: the first read or close reads up to four bytes, picks the
 * charset and pushes back any bytes that are not part of the mark. It then wraps the pushback
 * stream in an InputStreamReader, which every later call uses.
 */
package com.huawei.baize.base.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * 封装了一个Reader用于解析Bom标记，在实际解析内容时默认会跳过Bom头；有Bom头时按Bom对应的编码解析，没有时按外部指定的charset来解析.
 */
public class UnicodeReader extends Reader {
    private static final byte B_00 = (byte) 0x00;
    private static final byte B_FE = (byte) 0xFE;
    private static final byte B_FF = (byte) 0xFF;
    private static final byte B_EF = (byte) 0xEF;
    private static final byte B_BB = (byte) 0xBB;
    private static final byte B_BF = (byte) 0xBF;

    // 按顺序匹配：先比较较长的UTF-32标记，避免前2个byte相同的UTF-32LE被误判为UTF-16LE
    private static final List<BomType> BOM_TYPES =  Arrays.asList(
            new BomType("UTF-32BE", new byte[] {B_00,B_00, B_FE,B_FF}),
            new BomType("UTF-32LE", new byte[] {B_FF,B_FE, B_00,B_00}),
            new BomType("UTF-8", new byte[] {B_EF,B_BB, B_BF}),
            new BomType("UTF-16BE", new byte[] {B_FE,B_FF}),
            new BomType("UTF-16LE", new byte[] {B_FF,B_FE})
    );
    /**
     * Equals the longest mark and is also the pushback capacity, so every byte read during
     * detection can be returned.
     */
    private static final int BOM_SIZE = 4;

    private PushbackInputStream pbStream;

    private InputStreamReader reader;

    private String defaultCharset;

    public UnicodeReader(InputStream ins) {
        this(ins, StandardCharsets.UTF_8.name());
        // 以UTF-8作为默认编码
    }

    public UnicodeReader(InputStream ins, String defaultCharset) {
        this.defaultCharset = defaultCharset;
        this.pbStream = new PushbackInputStream(ins, BOM_SIZE);
    }

    // 用于外部解析本UnicodeReader的编码
    public String getCharset() {
        // Null until the first read or close has fixed the charset.
        if(reader == null) { return null; }
        return reader.getEncoding();
    }

    @Override
    public void close() throws IOException {
        tryInitReader(); // 若流未被读取，则此时reader尚未初始化，会在这里先处理bom确定编码后才执行close。
        reader.close();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        tryInitReader();
        return reader.read(cbuf, off, len);
    }

    private void tryInitReader() throws IOException {
        if(reader != null) { return; }

        byte[] bomBuf = new byte[BOM_SIZE];
        // read can return fewer than four bytes; on an empty stream it returns -1, no mark
        // matches, pushBack becomes -1 and nothing is unread.
        BomInfo bomInfo = bomInfoCheck(bomBuf, pbStream.read(bomBuf, 0, BOM_SIZE));
        if(bomInfo.pushBack > 0) {
            // Only bytes after the mark go back; e.g. four bytes read with the three-byte UTF-8
            // mark give offset 3 and pushBack 1, so the fourth byte is read again as content.
            pbStream.unread(bomBuf, bomInfo.offset, bomInfo.pushBack);
        }

        reader = new InputStreamReader(pbStream, bomInfo.charset);
    }

    private BomInfo bomInfoCheck(byte[] bomBuf, int size) {
        // The first matching entry wins, which is why BOM_TYPES lists longer marks first.
        for(BomType bom : BOM_TYPES) {
            // The size check keeps unfilled zero slots of bomBuf from completing a mark that was
            // never read.
            if(size >= bom.tags.length &&
                    Arrays.equals(bom.tags, Arrays.copyOf(bomBuf, bom.tags.length))) {
                return new BomInfo(bom.charset, bom.tags.length, size - bom.tags.length);
            }
        }

        // With no mark, everything read is pushed back from offset 0 and decoded with the default
        // charset.
        return new BomInfo(defaultCharset, 0, size);
    }

    private static class BomInfo {
        private String charset;
        private int offset; // 标签起始位置的偏移量
        private int pushBack; // 需要回退给流的字节数

        public BomInfo(String charset, int offset, int pushBack) {
            this.charset = charset;
            this.offset = offset;
            this.pushBack = pushBack;
        }
    }

    private static class BomType {
        private String charset;
        private byte[] tags;

        public BomType(String charset, byte[] tags) {
            this.charset = charset;
            this.tags = tags;
        }
    }
}
