/*
 * A heartbeat that carries one replicated data change: commit flag, tree content, operation, log
 * and global indexes, and the changed node. It encodes the heartbeat bytes first and then its own
 * fields, and decode reads them back in the same order. A class-wide bounded deque keeps the
 * latest 20 expired nodes across all instances.
 */
package com.huawei.raft.bean.message.request;

import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.serialization.help.DRCustomSerializeHelp;
import com.huawei.raft.server.core.dao.impl.TreeContent;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 同步消息
 */
@SuppressWarnings("squid:S1192")
@Getter
@Setter
@SuperBuilder
public final class DataLog extends HeartbeatRequest {
    private static final long serialVersionUID = -7746816601015623812L;

    /**
     * Shared by all DataLog objects and capped at 20 entries.
     */
    private static final LinkedBlockingDeque<EtcdNode> EXPIRE_LOGS =
            new LinkedBlockingDeque<>(20);

    /**
     * Lombok names the setter for this field setCommitted, which is the name decode uses.
     */
    private boolean isCommitted;

    private TreeContent content;

    private DataOperation operation;

    private int logIndex;

    private long globalIndex;

    private EtcdNode changeNode;

    // 未在构建器中指定时取构建时刻的当前时间
    @Builder.Default
    private long senderTimeLong = defaultSenderTimeLong();


    /**
     * 添加新的过期节点（最多20）
     *
     * @param etcdNode 新的过期节点
     */
    public static void addNewExpireLog(EtcdNode etcdNode) {
        // When the deque is full, the oldest entry is dropped first so that add does not throw
        // IllegalStateException; the 21st node evicts the 1st.
        if (EXPIRE_LOGS.remainingCapacity() == 0) {
            EXPIRE_LOGS.removeFirst();
        }
        EXPIRE_LOGS.add(etcdNode);
    }

    /**
     * 读取最新的过期节点（最多20）
     *
     * @return 过期节点队列
     */
    public static List<EtcdNode> readNewExpireLog() {
        // Returns a copy in insertion order, oldest first, so changes to the list do not touch the
        // deque.
        return new ArrayList<>(EXPIRE_LOGS);
    }

    @Override
    public byte[] encode() throws Exception {
        // senderTimeLong is not written, so a decoded message keeps whatever time its own
        // constructor set.
        return DRCustomSerializeHelp.encoder()
                .bytes(super.encode())
                .bool(isCommitted)
                .msg(content)
                .enumObject(operation)
                .number(logIndex)
                .number(globalIndex)
                .msg(changeNode)
                .finishAndGet();
    }

    @Override
    public void decode(byte[] data) throws Exception {
        // logIndex is read as an int and globalIndex as a long, matching their types in encode.
        DRCustomSerializeHelp.decoder(data)
                .superDecode(super::decode)
                .bool(this::setCommitted)
                .msg(this::setContent, TreeContent.class)
                .enumObject(this::setOperation, DataOperation.class)
                .numberInteger(this::setLogIndex)
                .numberLong(this::setGlobalIndex)
                .msg(this::setChangeNode, EtcdNode.class)
                .finish();
    }

    private static long defaultSenderTimeLong() {
        return new Date().getTime();
    }

    @SuppressWarnings({"squid:S2637", "squid:S3776"})
    public DataLog() {
        super();
        // @Builder.Default strips the field initializer, so this constructor sets the current time
        // itself; without this line the field would stay 0.
        this.senderTimeLong = defaultSenderTimeLong();
    }
}
