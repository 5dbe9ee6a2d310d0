/*
 * Declares the single-key operations a caller can queue into a batch, with signatures that largely
 * match the Jedis pipeline methods of the same names. Each queuing method returns a Jedis
 * Response. In Jedis, a Response is filled only when its pipeline is read back, so callers queue
 * commands first, then call one of the sync methods, and only then read values with get. Every
 * method declares BatchException, and most also declare NullPointerException. Operations that span
 * several independent keys are declared in MultiKeyBatch.
 */
package com.huawei.medis;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.BitPosParams;
import redis.clients.jedis.ListPosition;
import redis.clients.jedis.Response;
import redis.clients.jedis.SortingParams;
import redis.clients.jedis.Tuple;

public interface Batch {
	/**
	 * Same shape as set(key, value, nxxx, expx, time) further down, but the expire time is a long,
	 * so values beyond Integer.MAX_VALUE fit. Like set(key, value) and linsert, it declares only
	 * BatchException.
	 */
	Response<String> set(String key, String value,
			String existPattern, String expirePattern, long expireTime) throws BatchException;
	Response<Long> append(String key, String value) throws NullPointerException, BatchException;

	/**
	 * Takes one key string and a timeout. In Redis the timeout is in seconds and 0 blocks
	 * indefinitely. The reply list holds the key name followed by the popped value.
	 */
	Response<List<String>> blpop(int timeout,String keys) throws NullPointerException, BatchException;

	Response<List<String>> brpop(int timeout, String keys) throws NullPointerException, BatchException;

	Response<Long> decr(String key) throws NullPointerException, BatchException;

	/**
	 * The decrement is subtracted, so a negative value raises the counter: decrBy(k, -3) on 5
	 * yields 8.
	 */
	Response<Long> decrBy(String key, long decrement) throws NullPointerException, BatchException;
	Response<Long> del(String key) throws NullPointerException, BatchException;

	Response<String> echo(String string) throws NullPointerException, BatchException;

	Response<Boolean> exists(String key)throws NullPointerException, BatchException;

	/**
	 * Relative TTL in seconds. pexpire takes milliseconds, so 1500 means 1.5 s, which expire
	 * cannot express.
	 */
	Response<Long> expire(String key, int seconds)	throws NullPointerException, BatchException;

	Response<Long> pexpire(String key, long milliseconds)	throws NullPointerException, BatchException;
	
	/**
	 * expireAt takes an absolute Unix time in seconds and pexpireAt one in milliseconds. Passing a
	 * millisecond value to expireAt sets an expiry far in the future.
	 */
	Response<Long> expireAt(String key, long unixTime) throws NullPointerException, BatchException;

	Response<Long> pexpireAt(String key, long millisecondsTimestamp) throws NullPointerException, BatchException;
	Response<String> get(String key) throws NullPointerException, BatchException;

	Response<Boolean> getbit(String key,long offset) throws NullPointerException, BatchException;

	/**
	 * Both offsets are inclusive and may be negative to count from the end: getrange(k, 0, 2) on
	 * "hello" gives "hel", and (k, 0, -1) gives the whole string.
	 */
	Response<String> getrange(String key, long startOffset, long endOffset) throws NullPointerException, BatchException;

	Response<String> getSet(String key, String value) throws NullPointerException, BatchException;
	
	/**
	 * The reply counts only fields that existed, so deleting two fields when just one is present
	 * yields 1.
	 */
	Response<Long> hdel(String key, String... fields) throws NullPointerException, BatchException;
	Response<Boolean> hexists(String key, String field)	throws NullPointerException, BatchException;
	Response<String> hget(String key, String field) throws NullPointerException, BatchException;
	Response<Map<String,String>> hgetAll(String key) throws NullPointerException, BatchException;
	/**
	 * A negative value decrements the field. A missing field starts at 0, so hincrBy(k, f, -2) on
	 * it yields -2.
	 */
	Response<Long> hincrBy(String key, String field, long value) throws NullPointerException, BatchException;
	Response<Set<String>> hkeys(String key) throws NullPointerException, BatchException;
	Response<Long> hlen(String key) throws NullPointerException, BatchException;
	Response<List<String>> hmget(String key, String... fields) throws NullPointerException, BatchException;
	Response<String> hmset(String key, Map<String, String> hash)	throws NullPointerException, BatchException;
	Response<Long> hset(String key, String field, String value) throws NullPointerException, BatchException;
	Response<Long> hsetnx(String key, String field, String value) throws NullPointerException, BatchException;
	Response<List<String>> hvals(String key) throws NullPointerException, BatchException;
	Response<Long> incr(String key)throws NullPointerException, BatchException;
	Response<Long> incrBy(String key, long increment) throws NullPointerException, BatchException;
	/**
	 * Negative indexes count from the tail, with -1 being the last element. An out-of-range index
	 * gives null.
	 */
	Response<String> lindex(String key, long index)	throws NullPointerException, BatchException;
	/**
	 * The value is placed before or after the first occurrence of pivot. In Redis the reply is the
	 * new length, or -1 when the pivot is absent.
	 */
	Response<Long> linsert(String key, ListPosition where, String pivot, String value) throws BatchException;
	Response<Long> llen(String key) throws NullPointerException, BatchException;
	Response<String> lpop(String key) throws NullPointerException, BatchException;
	Response<Long> lpush(String key, String... strings) throws NullPointerException, BatchException;
	/**
	 * Pushes only when the list already exists. On a missing key the reply is 0 and nothing is
	 * created.
	 */
	Response<Long> lpushx(String key, String... strings) throws NullPointerException, BatchException;
	Response<List<String>> lrange(String key, long start, long stop) throws NullPointerException, BatchException;
	/**
	 * count > 0 removes matches from the head, count < 0 from the tail, and 0 removes all of them.
	 * For example, -2 drops the last two equal elements.
	 */
	Response<Long> lrem(String key, long count, String value) throws NullPointerException, BatchException;
	Response<String> lset(String key, long index, String value)	throws NullPointerException, BatchException;
	/**
	 * start and end are inclusive and keep that range: ltrim(k, 0, 1) on [a, b, c] leaves [a, b].
	 */
	Response<String> ltrim(String key, long start, long end) throws NullPointerException, BatchException;

	Response<Long> move(String key, int dbIndex) throws NullPointerException, BatchException;

	Response<Long> persist(String key) throws NullPointerException, BatchException;
	Response<String> rpop(String key) throws NullPointerException, BatchException;
	Response<Long> rpush(String key, String... strings) throws NullPointerException, BatchException;
	Response<Long> rpushx(String key, String... strings) throws NullPointerException, BatchException;
	Response<Long> sadd(String key, String... members) throws NullPointerException, BatchException;
	Response<Set<String>> smembers(String key)	throws NullPointerException, BatchException;
	Response<Long> scard(String key) throws NullPointerException, BatchException;
	Response<Boolean> sismember(String key, String member) throws NullPointerException, BatchException;
	
	Response<String> set(String key, String value)	throws BatchException;

  /**
   * The offset is in bits, and the reply is the bit's previous value. Setting a bit past the end
   * grows the string with zero bytes.
   */
  Response<Boolean> setbit(String key, long offset, boolean value) throws NullPointerException, BatchException;

	Response<String> setex(String key, int seconds, String value) throws NullPointerException, BatchException;

  Response<Long> setnx(String key, String value) throws NullPointerException, BatchException;

  /**
   * Writing past the end pads with zero bytes. setrange(k, 4, "c") on "ab" gives a length-5 value,
   * and the reply is 5.
   */
  Response<Long> setrange(String key, long offset, String value) throws NullPointerException, BatchException;

	Response<List<String>> sort(String key) throws NullPointerException, BatchException;

	Response<List<String>> sort(String key, SortingParams sortingParameters) throws NullPointerException, BatchException;

	Response<String> spop(String key) throws NullPointerException, BatchException;

	Response<String> srandmember(String key) throws NullPointerException, BatchException;

	Response<Long> srem(String key, String... members) throws NullPointerException, BatchException;

  Response<Long> strlen(String key) throws NullPointerException, BatchException;

	/**
	 * Both ends are inclusive, as with getrange, but they are int offsets.
	 */
	Response<String> substr(String key, int start, int end) throws NullPointerException, BatchException;

	/**
	 * In Redis, -2 means the key is missing and -1 means it has no expiry.
	 */
	Response<Long> ttl(String key) throws NullPointerException, BatchException;

  Response<String> type(String key) throws NullPointerException, BatchException;

	Response<Long> zadd(String key, double score, String member)
			throws NullPointerException, BatchException;

	Response<Long> zcard(String key) throws NullPointerException, BatchException;

	Response<Long> zcount(String key, double min, double max)
			throws NullPointerException, BatchException;

	Response<Double> zincrby(String key, double score, String member)
			throws NullPointerException, BatchException;

	Response<Set<String>> zrange(String key, long start, long end)
			throws NullPointerException, BatchException;

	Response<Set<String>> zrangeByScore(String key, double min, double max)
			throws NullPointerException, BatchException;

	/**
	 * String bounds accept a "(" prefix for exclusive limits and "-inf"/"+inf". For example, "(1"
	 * and "3" select scores where 1 < score ≤ 3.
	 */
	Response<Set<String>> zrangeByScore(String key, String min, String max)
			throws NullPointerException, BatchException;

	/**
	 * offset skips that many matches and count caps how many are returned, so (k, 0, 10, 5, 5)
	 * gives the sixth to tenth matches.
	 */
	Response<Set<String>> zrangeByScore(String key, double min, double max,
			int offset, int count) throws NullPointerException, BatchException;

	Response<Set<Tuple>> zrangeByScoreWithScores(String key, double min,
			double max) throws NullPointerException, BatchException;

	Response<Set<Tuple>> zrangeByScoreWithScores(String key, double min,
			double max, int offset, int count) throws NullPointerException,
			BatchException;

	/**
	 * The reverse forms take max before min, the opposite of zrangeByScore. Swapping the two
	 * yields an empty result.
	 */
	Response<Set<String>> zrevrangeByScore(String key, double max, double min)
			throws NullPointerException, BatchException;

	Response<Set<String>> zrevrangeByScore(String key, String max, String min)
			throws NullPointerException, BatchException;

	Response<Set<String>> zrevrangeByScore(String key, double max, double min,
			int offset, int count) throws NullPointerException, BatchException;

	Response<Set<Tuple>> zrevrangeByScoreWithScores(String key, double max,
			double min) throws NullPointerException, BatchException;

	Response<Set<Tuple>> zrevrangeByScoreWithScores(String key, double max,
			double min, int offset, int count) throws NullPointerException,
			BatchException;

	Response<Set<Tuple>> zrangeWithScores(String key, long start, long end)
			throws NullPointerException, BatchException;

	Response<Long> zrank(String key, String member)
			throws NullPointerException, BatchException;

	Response<Long> zrem(String key, String... members)
			throws NullPointerException, BatchException;

	/**
	 * Ranks are inclusive and may be negative, so (k, 0, -1) removes every member.
	 */
	Response<Long> zremrangeByRank(String key, long start, long stop)
			throws NullPointerException, BatchException;

	Response<Long> zremrangeByScore(String key, double min, double max)
			throws NullPointerException, BatchException;

	Response<Set<String>> zrevrange(String key, long start, long end)
			throws NullPointerException, BatchException;

	Response<Set<Tuple>> zrevrangeWithScores(String key, long start, long end)
			throws NullPointerException, BatchException;

	Response<Long> zrevrank(String key, String member)
			throws NullPointerException, BatchException;

	Response<Double> zscore(String key, String member)
			throws NullPointerException, BatchException;

    /**
     * Lex bounds use "[" for inclusive and "(" for exclusive limits, with "-" and "+" for the
     * extremes. The ordering is meaningful only when all members share one score.
     */
    Response<Long> zlexcount(final String key, final String min, final String max)
        throws NullPointerException, BatchException;

    Response<Set<String>> zrangeByLex(final String key, final String min, final String max)
        throws NullPointerException, BatchException;

    Response<Set<String>> zrangeByLex(final String key, final String min, final String max,
                                                    final int offset, final int count)
        throws NullPointerException, BatchException;

    Response<Set<String>> zrevrangeByLex(final String key, final String max, final String min)
        throws NullPointerException, BatchException;

    Response<Set<String>> zrevrangeByLex(final String key, final String max, final String min,
                                                       final int offset, final int count)
        throws NullPointerException, BatchException;

    Response<Long> zremrangeByLex(final String key, final String min, final String max)
        throws NullPointerException, BatchException;

    Response<Long> bitcount(String key) throws NullPointerException, BatchException;

    /**
     * start and end are inclusive byte offsets, not bit offsets, and may be negative to count from
     * the end.
     */
    Response<Long> bitcount(String key, long start, long end) throws NullPointerException, BatchException;

    /**
     * The reply is 1 when the HyperLogLog's estimated cardinality changed and 0 otherwise. pfcount
     * returns an approximation.
     */
    Response<Long> pfadd(final String key, final String... elements)
        throws NullPointerException, BatchException;

    Response<Long> pfcount(final String key) throws NullPointerException, BatchException;

	/**
	 * Returns nothing. Values reach callers only through the Response objects handed out when the
	 * commands were queued.
	 */
	void sync() throws BatchException;

	/**
	 * Returns results as a plain List<Object>, so callers cast each element to the type its
	 * command replies with.
	 */
	List<Object> syncAndReturnAll() throws BatchException;

	List<Object> syncAndReturn(String[] commands) throws BatchException;
	void close() throws BatchException;

	Response<Long> pttl(String key) throws NullPointerException, BatchException;

	/**
	 * ttl is in milliseconds, and 0 means no expiry. serialized is the payload dump returns. Redis
	 * rejects the restore when the key already exists.
	 */
	Response<String> restore(String key, int ttl, byte[] serialized)	throws NullPointerException, BatchException;

	Response<Double> incrByFloat(String key, double increment)	throws NullPointerException, BatchException;

	/**
	 * The int overload limits the duration to Integer.MAX_VALUE milliseconds. The long overload
	 * below takes the full range.
	 */
	@Deprecated
	Response<String> psetex(String key, int milliseconds, String value) throws NullPointerException, BatchException;

	@Deprecated
	Response<String> psetex(String key, long milliseconds, String value) throws NullPointerException, BatchException;

	Response<String> set(String key, String value, String nxxx)	throws NullPointerException, BatchException;

	Response<String> set(String key, String value, String nxxx, String expx,	int time) throws NullPointerException, BatchException;

	Response<Double> hincrByFloat(String key, String field, double increment) throws NullPointerException, BatchException;

	Response<Object> eval(String script) throws NullPointerException, BatchException;

	Response<Object> eval(String script, List<String> keys, List<String> args) throws NullPointerException, BatchException;

	/**
	 * The first keyCount params are keys and the rest are arguments: eval(s, 2, "a", "b", "c")
	 * gives KEYS a, b and ARGV c.
	 */
	Response<Object> eval(String script, int keyCount, String... params) throws NullPointerException, BatchException;

	/**
	 * Runs a script by its SHA1 digest. Redis answers NOSCRIPT if that script has not been loaded
	 * on the node.
	 */
	Response<Object> evalsha(String sha1) throws NullPointerException, BatchException;

	Response<Object> evalsha(String sha1, List<String> keys, List<String> args) throws NullPointerException, BatchException;

	Response<Object> evalsha(String sha1, int keyCount, String... params)	throws NullPointerException, BatchException;

	Response<byte[]> dump(String key) throws NullPointerException, BatchException;

	/**
	 * Moves key to destinationDb on host:port. In Redis the timeout is in milliseconds.
	 */
	Response<String> migrate(String host, int port, String key, int destinationDb, int timeout) throws NullPointerException, BatchException;

	/**
	 * Despite the parameter name, the string is the key whose object information is read.
	 */
	Response<Long> objectRefcount(String string) throws NullPointerException, BatchException;

	Response<String> objectEncoding(String string) throws NullPointerException, BatchException;

	Response<Long> objectIdletime(String string) throws NullPointerException, BatchException;

	@Deprecated
	Response<Long> pexpire(String key, int milliseconds) throws NullPointerException, BatchException;

	@Deprecated
	Response<Long> zremrangeByScore(String key, String start, String end) throws NullPointerException, BatchException;

	/**
	 * These String-bound variants accept the same "(" and "-inf"/"+inf" syntax as
	 * zrangeByScore(String, String, String).
	 */
	Response<Set<Tuple>> zrevrangeByScoreWithScores(String key, String max, String min, int offset, int count) throws NullPointerException, BatchException;

	Response<Set<Tuple>> zrevrangeByScoreWithScores(String key, String max, String min) throws NullPointerException, BatchException;

	Response<Set<String>> zrevrangeByScore(String key, String max, String min, int offset, int count) throws NullPointerException, BatchException;

	Response<Set<Tuple>> zrangeByScoreWithScores(String key, String min, String max, int offset, int count) throws NullPointerException, BatchException;

	Response<Set<Tuple>> zrangeByScoreWithScores(String key, String min, String max) throws NullPointerException, BatchException;

	Response<Set<String>> zrangeByScore(String key, String min, String max, int offset, int count) throws NullPointerException, BatchException;

	Response<Long> zcount(String key, String min, String max) throws NullPointerException, BatchException;

	/**
	 * The map goes from member to score. The reply counts only newly added members, not members
	 * whose score was updated.
	 */
	Response<Long> zadd(String key, Map<String, Double> scoreMembers) throws NullPointerException, BatchException;

	/**
	 * A positive count returns distinct members up to the set size. A negative count may repeat
	 * members and returns |count| of them.
	 */
	Response<List<String>> srandmember(String key, int count) throws NullPointerException, BatchException;

	/**
	 * Finds the first bit equal to value. BitPosParams narrows the search to a byte range, and
	 * when no 1 bit is found the reply is -1.
	 */
	Response<Long> bitpos(final String key, final boolean value) throws NullPointerException, BatchException;

	Response<Long> bitpos(final String key, final boolean value,	final BitPosParams params) throws NullPointerException, BatchException;

}
