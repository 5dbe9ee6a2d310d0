/*
 * Holds the key a queued cluster command targets, that command and its argument list. The
 * constructor sets only the key.
 */
package com.huawei.medis;

import java.util.ArrayList;

import redis.clients.jedis.JedisClusterCommand;

public class Request<T> {
	private String key;
	JedisClusterCommand<T> requestType;
	
	public String getKey() {
		return key;
	}
	
	public Request(String key){
		this.key = key;
	}
	
	ArrayList<Object> paraArray = new ArrayList<Object>();
	
}
