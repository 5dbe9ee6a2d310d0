/*
 * Request message sent between raft client and server, holding an operation, content, two flags
 * and a request index. Each constructor with arguments leads into the four-argument one, which
 * defaults content to empty and flags to false and assigns a new index. encode and decode handle
 * the fields in one fixed order that both sides must share.
 */
package com.huawei.controller.dr.core.raft.bean.message;

import com.huawei.aamonitor.server.config.LocalConfigs;
import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.raft.serialization.DRSerializable;
import com.huawei.raft.serialization.help.DRCustomSerializeHelp;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 内部包含了请求体应该具备的属性，包括序列化和本质操作类别
 */
@NoArgsConstructor
@Getter
@Setter
@ToString
public class RaftRequest implements DRSerializable {

    /**
     * 用于RaftRequest在客户端到服务端之间的序列化
     */
    private static final long serialVersionUID = -3184902228058063054L;

    /**
     * 本机IP
     */
    private static String localIp = LocalConfigs.getIp();

    /**
     * 请求索引生成器
     */
    private static AtomicInteger guestIndexGenerator = new AtomicInteger(0);

    /**
     * 请求内容
     */
    private String content;

    /**
     * 操作
     */
    private DataOperation operation;

    /**
     * 是否递归以及是否预先存在
     * 默认为否
     */
    private Boolean recursiveOrPreExist;

    /**
     * 请求索引
     */
    private String guestIndex;

    /**
     * 是否为权限请求
     */
    private Boolean isPerm;

    public RaftRequest(DataOperation operation) {
        this("", operation);
    }

    public RaftRequest(String content, DataOperation operation) {
        this(content, operation, false);
    }

    public RaftRequest(String content, DataOperation operation, Boolean recursiveOrPreExist) {
        this(content, operation, recursiveOrPreExist, false);
    }

    public RaftRequest(String content, DataOperation operation, Boolean recursiveOrPreExist, Boolean isPerm) {
        this.content = content;
        this.operation = operation;
        this.recursiveOrPreExist = recursiveOrPreExist;
        this.isPerm = isPerm;
        // Each constructed request takes the next value of a counter shared by all instances in
        // the JVM, so indexes stay distinct even across threads.
        this.guestIndex = generateRequestIndex();
    }

    /**
     * 获取唯一请求ID
     *
     * @return 请求ID
     */
    private String generateRequestIndex() {
        return localIp + " : " + guestIndexGenerator.incrementAndGet();
    }

    @Override
    public byte[] encode() throws IOException {
        // The field order (operation, content, flag, index, permission flag) must match decode
        // exactly, or values land in the wrong fields.
        return DRCustomSerializeHelp.encoder()
                .enumObject(operation)
                .string(content)
                .bool(recursiveOrPreExist)
                .string(guestIndex)
                .bool(isPerm)
                .finishAndGet();
    }

    @Override
    public void decode(byte[] data) throws Exception {
        // Fills this instance through its setters, overwriting any index assigned at construction.
        DRCustomSerializeHelp.decoder(data)
                .enumObject(this::setOperation, DataOperation.class)
                .string(this::setContent)
                .bool(this::setRecursiveOrPreExist)
                .string(this::setGuestIndex)
                .bool(this::setIsPerm)
                .finish();
    }
}
