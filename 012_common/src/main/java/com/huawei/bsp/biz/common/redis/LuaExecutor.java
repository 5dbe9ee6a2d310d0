/*
 * Runs a Lua script on Redis through a Jedis connection, either by sending the whole text with
 * EVAL or by calling EVALSHA with the SHA1 digest that SCRIPT LOAD returns. The script text is
 * fixed at construction, from a string or from a file. A file that cannot be read leaves the text
 * empty, and every later call then fails with a ServiceException. All callers of one instance
 * share the cached digest, which is dropped and loaded again when the server replies NOSCRIPT.
 */
package com.huawei.bsp.biz.common.redis;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Entity used for executing lua script in redis.
 */
public class LuaExecutor {

    private static final OssLog LOGGER = OssLogFactory.getLogger(LuaExecutor.class);

    private static final int FILE_LENGTH_LIMIT = 16384;

    private String luaScript;

    /**
     * SHA1 of the script as returned by SCRIPT LOAD; it is null until the first load and again
     * after a NOSCRIPT reply, and volatile so that a digest stored by one thread is seen by
     * others.
     */
    private volatile String loadedScriptSha;

    public LuaExecutor(String luaScript) {
        this.luaScript = luaScript;
    }

    public LuaExecutor(File luaFile) {
        this.luaScript = loadLuaFile(luaFile);
    }

    /**
     * Returns the file decoded as UTF-8, or an empty string when the file is missing, not a
     * regular file, unreadable, over 16384 bytes or fails to read, so the constructor does not
     * throw for a bad file.
     */
    private String loadLuaFile(File file) {
        try {
            if (!file.exists() || !file.isFile() || !file.canRead() || file.length() > FILE_LENGTH_LIMIT) {
                String msgFormat = "can not read lua file, exist:{}, isFile:{}, readable:{}, length:{}";
                LOGGER.error(msgFormat, file.exists(), file.isFile(), file.canRead(), file.length());
                return StringUtils.EMPTY;
            }
            Path path = file.toPath();
            byte[] fileData = Files.readAllBytes(path);
            return new String(fileData, StandardCharsets.UTF_8);
        } catch (IOException ioe) {
            LOGGER.error("load lua file failed", ioe);
            return StringUtils.EMPTY;
        }
    }

    /**
     * Execute lua script once directly.
     * 
     * @param conn
     *            Jedis connection
     * @param keyCount
     *            key count in keyAndParams
     * @param keyAndParams
     *            keys following with params
     * @return result Object from script execute
     * @throws ServiceException if anything unexpected happen
     */
    public Object executeOnce(Jedis conn, int keyCount, String... keyAndParams) throws ServiceException {
        if (StringUtils.isEmpty(luaScript)) {
            throw new ServiceException("lua script is null");
        }
        try {
            return conn.eval(luaScript, keyCount, keyAndParams);
        } catch (Exception ex) {
            LOGGER.error("Lua script execute failed.", ex);
            throw new ServiceException("Lua script execute failed");
        }
    }

    /**
     * Execute lua script with high efficiency.
     * 
     * @param conn
     *            Jedis connection
     * @param keyCount
     *            key count in keyAndParams
     * @param keyAndParams
     *            keys following with params
     * @return result Object from script execute
     * @throws ServiceException if anything unexpected happen
     */
    public Object execute(Jedis conn, int keyCount, String... keyAndParams) throws ServiceException {
        try {
            // A load failure inside getScriptSha is also caught by the handlers below, so its
            // ServiceException is rethrown with the generic execute message.
            return conn.evalsha(getScriptSha(conn), keyCount, keyAndParams);
        } catch (JedisDataException ex) {
            String msg = ex.getMessage();
            // Upper-casing with Locale.ROOT makes the NOSCRIPT match independent of the message
            // case and the default locale; this reply means the server no longer holds the cached
            // digest.
            if (msg != null && msg.toUpperCase(Locale.ROOT).contains("NOSCRIPT")) {
                LOGGER.error("NO SCRIPT error for execute lua script");
                return reExecute(conn, keyCount, keyAndParams);
            }
            LOGGER.error("Lua script execute failed", ex);
            throw new ServiceException("Lua script execute failed");
        } catch (Exception ex) {
            LOGGER.error("Lua script execute failed.", ex);
            throw new ServiceException("Lua script execute failed");
        }
    }

    /**
     * Retries exactly once: it clears the cached digest so that getScriptSha loads the script
     * again, then calls evalsha with the new digest, and a second failure is not retried.
     */
    private Object reExecute(Jedis conn, int keyCount, String[] keyAndParams) throws ServiceException {
        loadedScriptSha = null;
        String scriptSha = getScriptSha(conn);
        try {
            return conn.evalsha(scriptSha, keyCount, keyAndParams);
        } catch (JedisException jex) {
            LOGGER.error("Lua script re-execute failed", jex);
            throw new ServiceException("Lua script re-execute failed");
        }
    }

    private String getScriptSha(Jedis conn) throws ServiceException {
        // The field is read once into a local so the check and the return see the same value; two
        // threads may both load, but loading the same text gives the same digest.
        String scriptSHA = this.loadedScriptSha;
        if (scriptSHA != null) {
            return scriptSHA;
        }
        scriptSHA = loadScriptSha(conn);
        this.loadedScriptSha = scriptSHA;
        return scriptSHA;
    }

    private String loadScriptSha(Jedis conn) throws ServiceException {
        if (StringUtils.isEmpty(luaScript)) {
            throw new ServiceException("lua script is null");
        }
        try {
            return conn.scriptLoad(luaScript);
        } catch (JedisException jex) {
            LOGGER.error("Lua script load failed", jex);
            throw new ServiceException("Lua script load failed");
        }
    }
}
