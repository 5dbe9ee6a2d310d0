package com.huawei.aamonitor.util.consts;

import java.io.File;
import java.nio.charset.Charset;

/**
 * 类或函数功能描述：AAM平台相关常量。
 *
 */
public class AAMConst {
    /**
     * 根目录
     */
    public static final String BASE_DIR = System.getProperty("base.dir");

    /**
     * etcd 目录
     */
    public static final String ETCD_HOME = System.getenv("ETCD_ROOT");

    /**
     * etcd目录
     */
    public static final String PREFIX_ETCD = "/opt/arbitration-etcd";

    /**
     * 本计算机（监控）目录
     */
    public static final String PREFIX_MONITOR = "/opt/arbitration-monitor";

    /**
     * 由监控定义的证书一些公共路径
     */
    public static final String PREFIX_COMMON = "/opt/arbitration-common";

    /**
     * KeyStore 默认路径
     */
    public static final String DEFAULT_KEYSTORE_PATH =
            BASE_DIR + File.separator + "keystore/" + "clientKeyStore.keystore";

    /**
     * TrustStore 默认路径
     */
    public static final String DEFAULT_TRUSTSTORE_PATH =
            BASE_DIR + File.separator + "/keystore/" + "clientTrustStore.keystore";

    /**
     * 读取持久化文件的
     */
    public static final String PERSIST_KV_FILE_PATH = BASE_DIR + File.separator + "conf";

    /**
     * 持久化文件名称
     */
    public static final String PERSIST_KV_FILE_NAME = "persistkv.conf";

    /**
     * http 服务的默认端口号
     */
    public static final int DEFAULT_PORT = 8099;

    /**
     * etcd 访问的重试次数
     */
    public static final int DEFAULT_ETCD_RETRY_COUNT = 2;

    /**
     * 心跳检测的频率（秒）
     */
    public static final int DEFAULT_HEARTBEAT_RATE = 10;

    /**
     * 判定ETCD 集群不正常时，重试多少次
     */
    public static final int DEFAULT_HEARTBEAT_RETRY = 3;

    /**
     * 集群允许的最大DC数目
     */
    public static final int MAX_DC_COUNT = 6;

    /**
     * 监控状态-启动中
     */
    public static final String MONITOR_STATUS_BOOTING = "booting";

    /**
     * 监控状态-初始化FAIL
     */
    public static final String MONITOR_STATUS_FAIL = "fail";

    /**
     * 监控状态-初始化准备好
     */
    public static final String MONITOR_STATUS_READY = "ready";

    /**
     * 监控状态-初始化成功并启动并正常运行
     */
    public static final String MONITOR_STATUS_RUNNING = "running";

    /**
     * 监控状态-未知
     */
    public static final String MONITOR_STATUS_UNKNOW = "unknow";

    /**
     * 监控根路径
     */
    public static final String PATH_MONITOR_ROOT = "/monitor";

    /**
     * 集群路径
     */
    public static final String PATH_CLUSTER_ROOT = PATH_MONITOR_ROOT.concat("/cluster");

    /**
     * 状态路径
     */
    public static final String PATH_STATUS_ROOT = PATH_MONITOR_ROOT.concat("/status");

    /**
     * key-详细信息
     */
    public static final String KEY_DC_DETAIL_STATUS = "/detail_status";

    /**
     * 存放于 monitor_role
     */
    public static final String PRIMARY = "primary";

    /**
     * 存放于 monitor_role
     */
    public static final String SECONDARY = "secondary";

    /**
     * 默认编码
     */
    public static final String DEFAULT_ENCODING = "UTF-8";

    /** 默认的编码字符集合 常量定义 */
    public static final Charset DEFAULT_CHARSET = Charset.forName(DEFAULT_ENCODING);

    /**
     * 默认的配置路径
     */
    public static final String DEFAULT_CONF_PATH = BASE_DIR + File.separator + "conf/aam.properties";

    /**
     * 默认的etcdparams.properties配置路径
     */
    public static final String DEFAULT_ETCD_PARAMS_PATH =
            ETCD_HOME + File.separator + "conf/etcdparams.properties";
}
