package com.huawei.bsp.redis;

import redis.clients.jedis.commands.JedisCommands;

/**
 * JedisCommandsEx <br/>
 *
 * RedisProxy对外提供的Redis命令接口 <br/>
 */
public interface JedisCommandsEx extends JedisCommands {
}
