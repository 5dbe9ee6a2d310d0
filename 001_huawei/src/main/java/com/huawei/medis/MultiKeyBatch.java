/*
 * Declares batch operations that touch several keys at once, or none, returning Jedis Response
 * placeholders as Batch does. Every method declares only BatchException. Redis Cluster rejects a
 * multi-key command unless all its keys hash to one slot, so keys used together should share a
 * hash tag such as {order}.
 */
package com.huawei.medis;

import java.util.List;
import java.util.Set;

import redis.clients.jedis.BitOP;
import redis.clients.jedis.Response;
import redis.clients.jedis.SortingParams;
import redis.clients.jedis.ZParams;

public interface MultiKeyBatch {
	Response<Long> del(String... keys) throws BatchException;

	Response<List<String>> blpop(String... keys) throws BatchException;
	Response<List<String>> brpop(String... keys) throws BatchException;
	Response<Set<String>> keys(String pattern) throws BatchException;
	Response<List<String>> mget(String... keys) throws BatchException;
	/**
	 * Arguments alternate key and value: mset("a", "1", "b", "2") sets a=1 and b=2. An odd count
	 * leaves a key without a value, which Redis rejects.
	 */
	Response<String> mset(String... keysvalues) throws BatchException;
	/**
	 * Writes nothing unless every key is absent. The reply is 1 when it wrote and 0 otherwise.
	 */
	Response<Long> msetnx(String... keysvalues) throws BatchException;
	Response<String> rename(String oldkey, String newkey) throws BatchException;
	Response<Long> renamenx(String oldkey, String newkey) throws BatchException;

	Response<String> rpoplpush(String srckey, String dstkey) throws BatchException;
	Response<Set<String>> sdiff(String... keys) throws BatchException;


	Response<Long> sdiffstore(String dstkey, String... keys) throws BatchException;

	Response<Set<String>> sinter(String... keys) throws BatchException;

	 Response<Long> sinterstore(String dstkey, String... keys) throws BatchException;

	 Response<Long> smove(String srckey, String dstkey, String member) throws BatchException;


	 /**
	  * With dstkey the sorted result is stored rather than returned, so the reply is the stored
	  * list's length.
	  */
	 Response<Long> sort(String key, SortingParams sortingParameters, String dstkey)	throws BatchException;

	 Response<Long> sort(String key, String dstkey) throws BatchException;

	 Response<Set<String>> sunion(String... keys) throws BatchException;

	 Response<Long> sunionstore(String dstkey, String... keys) throws BatchException;

	 Response<String> watch(String... keys) throws BatchException;

	 Response<Long> zinterstore(String dstkey, String... sets) throws BatchException;

	 /**
	  * ZParams supplies per-set weights and a SUM, MIN or MAX aggregate. With SUM, weights 1 and 2
	  * on scores 3 and 4 give 11.
	  */
	 Response<Long> zinterstore(String dstkey, ZParams params, String... sets) throws BatchException;

	 Response<Long> zunionstore(String dstkey, String... sets) throws BatchException;

	 Response<Long> zunionstore(String dstkey, ZParams params, String... sets) throws BatchException;

	 /**
	  * The timeout is in seconds and 0 blocks indefinitely. In Redis a timeout yields a null
	  * reply.
	  */
	 Response<String> brpoplpush(String source, String destination, int timeout) throws BatchException;

	 Response<Long> publish(String channel, String message) throws BatchException;

	 Response<String> randomKey() throws BatchException;

	 /**
	  * The result is stored in destKey. The reply is its length in bytes, which equals the longest
	  * source.
	  */
	 Response<Long> bitop(BitOP op, final String destKey, String... srcKeys) throws BatchException;

  Response<String> pfmerge(final String destkey, final String... sourcekeys) throws BatchException;

  Response<Long> pfcount(final String... keys) throws BatchException;
}
