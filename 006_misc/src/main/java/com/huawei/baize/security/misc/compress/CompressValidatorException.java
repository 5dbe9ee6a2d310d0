/*
 * Thrown by DeCompressValidator when an archive, an entry or the target folder fails a check; as a
 * CompressException it is also caught by handlers of the base type.
 */
package com.huawei.baize.security.misc.compress;

/**
 * <解压校验异常类>
 */
public class CompressValidatorException extends CompressException {
    /**
     * Fixed message texts name the failed check, for example ERROR_ZIP_COUNT for too many entries,
     * ERROR_FILEPATH for an entry resolving outside the target and ERROR_PARAM for missing
     * configuration.
     */
    public static final String ERROR_FILENAME = "file name error";
    public static final String ERROR_FILETYPE = "file type error";
    public static final String ERROR_FILEPATH = "file path error";
    public static final String ERROR_DIR = "target dir error";
    public static final String ERROR_DIR_SPACE = "file space error";
    public static final String ERROR_ZIP_COUNT = "zip file count error";
    public static final String ERROR_ZIP_SIZE = "zip file size error";
    public static final String ERROR_ZIP_FILENAME = "zip file name error";
    public static final String ERROR_DECOMPRESS = "decompress error";
    public static final String ERROR_GET_CONFIG = "config get error";
    public static final String ERROR_PARAM = "param error";
    public static final String ERROR_OTHER = "other error";

    private static final long serialVersionUID = -6719300941922729514L;

    public CompressValidatorException(String msg) {
        super(msg);
    }

    /**
     * Wraps a cause, as happens when creating the target folder throws IOException; the message
     * then comes from the cause.
     */
    public CompressValidatorException(Throwable cause) {
        super(cause);
    }
}
