/*
 * Runs one node's role state machine for a leader-election cluster, moving it between follower,
 * candidate and leader, and routes incoming heartbeat, vote, client and data-sync requests to the
 * handler for its current role. init makes the node a follower and then loops forever: each pass
 * blocks inside the current role's conditionStateChange until that role ends, then roleLoop picks
 * the next role. The three inner role classes share the enclosing atomics (hasLeader, leaderInfo,
 * tempCount, votedInstance) with the inherited state, term and data container, so each become call
 * resets them before the next wait begins. Request handlers hand results to the loop through
 * futures and two Optional leader-info references.
 */
package com.huawei.raft.server.context;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.bean.State;
import com.huawei.raft.bean.etcdbean.exception.EtcdErrorMessages;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;
import com.huawei.raft.bean.message.LeaderInfo;
import com.huawei.raft.bean.message.request.DataLog;
import com.huawei.raft.bean.message.request.HeartbeatRequest;
import com.huawei.raft.bean.message.request.VoteRequest;
import com.huawei.raft.bean.message.response.RaftResponse;
import com.huawei.raft.bean.message.response.VoteResponse;
import com.huawei.raft.client.clientutils.AbstractArbiterSocketClient;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;
import com.huawei.raft.client.clientutils.ClientBuilder;
import com.huawei.raft.client.inner.TransferSenderClient;
import com.huawei.raft.client.inner.VoteSenderClients;
import com.huawei.raft.server.core.service.impl.DataHandleServiceImpl;
import com.huawei.raft.server.core.service.impl.HeartbeatMonitorServiceImpl;
import com.huawei.raft.server.core.service.impl.HeartbeatSenderServiceImpl;
import com.huawei.raft.server.core.service.impl.PersistenceServiceImpl;
import com.huawei.raft.server.core.service.impl.ServicesInitializer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.internal.StringUtil;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalContext extends ClusterContext {
    private final static Logger LOGGER = LoggerFactory.getLogger(LocalContext.class);
    /**
     * One instance per role, reused across every transition; all three are inner classes and
     * mutate this node's shared fields directly.
     */
    private final FollowerAffairs followerAffairs = new FollowerAffairs();
    private final LeaderAffairs leaderAffairs = new LeaderAffairs();
    private final CandidateAffairs candidateAffairs = new CandidateAffairs();

    /**
     * Set by heartbeats and by LeaderAffairs.become, cleared by CandidateAffairs.become; while
     * true, vote requests from non-leaders are refused.
     */
    private final AtomicBoolean hasLeader = new AtomicBoolean(false);
    /*  leader info */
    private final AtomicReference<LeaderInfo> leaderInfo = new AtomicReference<>();
    /*  local info */
    // heartbeat count
    private final AtomicInteger tempCount = new AtomicInteger(0);
    // vote result
    private final AtomicReference<String> votedInstance = new AtomicReference<>("");
    // candidate common use
    private final AtomicBoolean voteSuccessful = new AtomicBoolean(false);
    /**
     * Written by the candidate heartbeat handler and read by roleLoop after a voting round; a
     * present value makes the candidate follow that leader instead of counting votes.
     */
    private final AtomicReference<Optional<LeaderInfo>>
            candidateNewLeaderInfo = new AtomicReference<>(Optional.empty());
    /**
     * Filled with the value that ends the leader's wait in LeaderAffairs.conditionStateChange;
     * roleLoop passes its content, or null, to the follower transition.
     */
    private final AtomicReference<Optional<LeaderInfo>>
            leaderNewLeaderInfo = new AtomicReference<>(Optional.empty());

    public LocalContext(final String localInstanceId,
                        final int heartbeatPort,
                        final int outerPort,
                        final Map<String, String> clusterMaps) {
        super(localInstanceId, heartbeatPort, outerPort, clusterMaps);
    }

    /**
     * Never returns under normal operation, because roleLoop has no exit besides the exception for
     * an unknown state; call it on a thread dedicated to the state machine.
     */
    public void init() {
        LOGGER.info("init to become follower.");
        followerAffairs.become();
        roleLoop();
    }

    /**
     * Callers get role-specific behaviour by dispatching on the current state, so a request
     * arriving mid-transition is handled by whichever role state holds at that instant.
     */
    public RoleAffairs findLocalRoleAffairs() {
        switch (state.get()) {
            case CANDIDATE:
                return candidateAffairs;
            case FOLLOWER:
                return followerAffairs;
            case LEADER:
                return leaderAffairs;
            default:
                throw new IllegalStateException("Unexpected localState: " + state.get());
        }
    }

    /**
     * Each pass first blocks in the current role until it ends, then chooses the next role from
     * the state still in force: leader goes to follower, follower goes to candidate, candidate
     * goes to follower or leader.
     */
    private void roleLoop() {
        // state loop
        while (true) {
            LOGGER.info("state monitor is running, local state : [{}]", state.get());
            findLocalRoleAffairs().conditionStateChange();
            switch (state.get()) {
                case LEADER:
                    // If the leader's wait ended by exception, leaderNewLeaderInfo is not
                    // rewritten and whatever it held before is used here.
                    followerAffairs.becomeAndRenew(leaderNewLeaderInfo.get().orElse(null));
                    break;
                case FOLLOWER:
                    candidateAffairs.become();
                    break;
                case CANDIDATE:
                    // A heartbeat received during the voting round takes priority over the vote
                    // count, so the candidate follows that leader even if it also won a majority.
                    if (candidateNewLeaderInfo.get().isPresent()) {
                        followerAffairs.becomeAndRenew(candidateNewLeaderInfo.get().get());
                    } else {
                        (voteSuccessful.get() ? leaderAffairs : followerAffairs).become();
                    }
                    break;
                default:
                    throw new IllegalStateException("Unexpected state: " + state.get());
            }
            LOGGER.info("state has changed, new state : [{}]", state.get());
        }

    }

    public void logLocalVars(String prefix) {
        // Locale.ROOT keeps the formatting independent of the host locale; the fixed widths only
        // pad the columns in the log.
        String allLocalInfo = String.format(Locale.ROOT,
                "[%-10s] state: %-10s, hasLeader: %-5s, tempCount: %-2s, votedInstance: %-2s, leader: %-2s", prefix,
                state.toString(),
                hasLeader.get(),
                tempCount.get(),
                votedInstance.get(),
                leaderInfo.get());
        LOGGER.info(allLocalInfo);
    }

    /**
     * Shared by follower and candidate. Terms are only logged; the decision rests on three checks
     * in order: no known leader, sender's committed log index not behind ours, and no vote already
     * given.
     */
    private Boolean nonLeaderReceiveVoteRequestHandle(VoteRequest voteRequest) {
        String senderInstanceId = voteRequest.getSenderInstanceId();
        int localLogIndex = dataContainer.getLastCommittedLog().getLogIndex();
        int senderLogIndex = voteRequest.getLastCommittedLogIndex();
        LOGGER.info("sender::self  term:[{}]::[{}] log index:[{}]:[{}]",
                voteRequest.getRequesterTerm(), term.get(), senderLogIndex, localLogIndex);
        if (hasLeader.get()) {
            LOGGER.info("[vote refused] local node has leader [{}], refused vote request from [{}]",
                    leaderInfo.get().getLeaderInstanceId(), senderInstanceId);
            return FALSE;
        }

        // log index check
        if (localLogIndex > senderLogIndex) {
            LOGGER.info("[vote refused] sender[{}] logIndex [{}] less than local [{}]",
                    senderInstanceId, senderLogIndex, localLogIndex);
            return FALSE;
        }

        String votedTo = votedInstance.get();
        if (!StringUtil.isNullOrEmpty(votedTo)) {
            LOGGER.info("[vote refused] to [{}], already voted to [{}]", senderInstanceId, votedTo);
            return FALSE;
        }
        // The compare-and-set guards against two requests passing the empty check at the same
        // time: only one can change "" to its id, the other gets false.
        Boolean res = votedInstance.compareAndSet("", senderInstanceId);
        LOGGER.info("voted [{}] to [{}], local voteInfo: [{}] ", res, senderInstanceId, votedTo);
        if (res) {
            // A granted vote restarts the heartbeat count, the same reset a heartbeat performs.
            tempCount.getAndSet(0);
        }
        return res;
    }

    /**
     * These getters return the live atomic objects, so any change made through them is seen by the
     * role handlers and the loop.
     */
    public AtomicBoolean getHasLeader() {
        return hasLeader;
    }

    public AtomicReference<LeaderInfo> getLeaderInfo() {
        return leaderInfo;
    }

    public AtomicInteger getTempCount() {
        return tempCount;
    }

    public AtomicReference<String> getVotedInstance() {
        return votedInstance;
    }

    /**
     * become sets state and the shared fields for a role; conditionStateChange blocks until that
     * role should end; the receive methods answer requests while the role is active.
     */
    public abstract static class RoleAffairs {
        abstract void become();

        abstract void conditionStateChange();

        public abstract Boolean receiveHeartbeatRequestHandle(HeartbeatRequest heartbeatRequest);

        public abstract RaftResponse receiveOuterRequestHandle(RaftRequest raftRequest, ChannelHandlerContext ctx);

        public abstract Boolean receiveVoteRequestHandle(VoteRequest voteRequest);

        public abstract Boolean receiveDataSyncRequestHandle(DataLog dataLog);
    }

    public class LeaderAffairs extends RoleAffairs {
        /**
         * Replaced on each leadership period because a CompletableFuture completes only once; a
         * future left over from an earlier period would make get return at once.
         */
        private CompletableFuture<Optional<LeaderInfo>>
                leaderChangeFuture = new CompletableFuture<>();

        @Override
        public void become() {
            LOGGER.info("start to do leader handle.");
            state.set(State.LEADER);
            tempCount.set(0);
            hasLeader.set(true);
            // Leader address comes from clusterMaps under our own id, so the map must contain the
            // local instance; the current term is recorded as the leader term.
            leaderInfo.set(new LeaderInfo(localInstanceId, clusterMaps.get(localInstanceId), term.get()));
            votedInstance.set("");
        }

        @Override
        void conditionStateChange() {
            // The fresh future must be handed to the heartbeat sender before the services start,
            // so that anything completing it targets this period's future.
            leaderChangeFuture = new CompletableFuture<>();
            HeartbeatSenderServiceImpl.INSTANCE.setQuitCompletableFuture(leaderChangeFuture);
            ServicesInitializer.INSTANCE.start();
            try {
                // Blocks until the future completes, for example from
                // receiveHeartbeatRequestHandle below when a leader with an equal or higher term
                // appears.
                leaderNewLeaderInfo.getAndSet(leaderChangeFuture.get());
            } catch (InterruptedException | ExecutionException e) {
                LOGGER.error("state change future interrupted !!");
            } finally {
                // Services are stopped in finally so they halt even when the wait is interrupted
                // or fails.
                ServicesInitializer.INSTANCE.stop();
                LOGGER.info("during leader period, state changed to [{}], turning to follower.",
                        leaderNewLeaderInfo);
            }
        }

        @Override
        public Boolean receiveHeartbeatRequestHandle(HeartbeatRequest heartbeatRequest) {
            // Only strictly lower terms are refused; with local term 5, a heartbeat at term 5 or 6
            // makes this leader adopt that term and step down.
            if (heartbeatRequest.getLeaderInfo().getLeaderTerm() < term.get()) {
                LOGGER.warn("another lower term leader is asking for heartbeat:[{}]",
                        heartbeatRequest.getLeaderInfo());
                return FALSE;
            }
            LOGGER.info("higher term leader appears(new term:{}, local term:{}), local node is turing to follower",
                    heartbeatRequest.getLeaderInfo().getLeaderTerm(), term);
            term.set(heartbeatRequest.getLeaderInfo().getLeaderTerm());
            // Completing the future releases conditionStateChange, and the carried leader info
            // becomes the leader the node follows in roleLoop.
            leaderChangeFuture.complete(Optional.of(heartbeatRequest.getLeaderInfo()));
            return TRUE;
        }

        @Override
        public RaftResponse receiveOuterRequestHandle(RaftRequest raftRequest, ChannelHandlerContext ctx) {
            // Only the leader serves client requests itself; other roles forward or refuse them.
            return DataHandleServiceImpl.INSTANCE.solveRequest(raftRequest, ctx);
        }

        @Override
        public Boolean receiveVoteRequestHandle(VoteRequest voteRequest) {
            LOGGER.warn("voted failed because self state is leader");
            return FALSE;
        }

        @Override
        public Boolean receiveDataSyncRequestHandle(DataLog dataLog) {
            LOGGER.warn("date sync failed because self state is leader");
            return FALSE;
        }
    }

    public class FollowerAffairs extends RoleAffairs {

        @Override
        public void become() {
            LOGGER.info("start to do follower handle.");
            state.set(State.FOLLOWER);
            votedInstance.set("");
            tempCount.set(0);
        }

        @Override
        void conditionStateChange() {
            // Blocks until the heartbeat monitor service completes this future; the value is
            // ignored because roleLoop always moves a follower to candidate afterwards.
            CompletableFuture<State> stateChangeFuture = new CompletableFuture<>();
            HeartbeatMonitorServiceImpl.INSTANCE.setQuitCompletableFuture(stateChangeFuture);
            HeartbeatMonitorServiceImpl.INSTANCE.start();
            try {
                stateChangeFuture.get();
                LOGGER.info("Heartbeat timeout is completed.");
            } catch (InterruptedException | ExecutionException e) {
                LOGGER.error("state change future interrupted !!");
            } finally {
                // Stopping in finally keeps the monitor from running into the candidate phase even
                // after an interrupted wait.
                HeartbeatMonitorServiceImpl.INSTANCE.stop();
            }
        }

        /*  take over the given leader info and become follower */
        public void becomeAndRenew(LeaderInfo newLeaderInfo) {
            // Passing null, possible from the leader path, leaves the follower with no known
            // leader, which later makes it reject normal data syncs.
            hasLeader.set(newLeaderInfo != null);
            leaderInfo.set(newLeaderInfo);
            become();
        }

        @Override
        public Boolean receiveHeartbeatRequestHandle(HeartbeatRequest heartbeatRequest) {
            // Each heartbeat restarts the count; the order matters because the leader info and
            // term are overwritten before the old leader is compared.
            hasLeader.set(true);
            logLocalVars("follower heartbeat");
            tempCount.getAndSet(0);
            LeaderInfo remoteLeaderInfo = heartbeatRequest.getLeaderInfo();
            LeaderInfo localLeaderInfo = leaderInfo.get();
            leaderInfo.set(remoteLeaderInfo);
            term.set(remoteLeaderInfo.getLeaderTerm());
            // A first heartbeat after having no leader is accepted outright. A differing leader is
            // still adopted, along with its term, yet the call answers false.
            if (localLeaderInfo != null) {
                if (!remoteLeaderInfo.equals(localLeaderInfo)) {
                    LOGGER.error("suspiciously head split!! local:remote = [{}]:[{}]", localLeaderInfo,
                            remoteLeaderInfo);
                    return FALSE;
                }
            }
            return TRUE;
        }

        private Optional<RaftResponse> askForLeaderHandle(RaftRequest raftRequest) {
            return initLeaderClient().transferOuterRequestToLeader(raftRequest);
        }

        /**
         * Builds a client only for the cluster entry whose id equals the leader id and differs
         * from ours; it falls back to a null client when no leader is known or the match count is
         * not exactly one.
         */
        private TransferSenderClient initLeaderClient() {
            LeaderInfo localLeaderInfo = leaderInfo.get();
            if (Objects.isNull(localLeaderInfo)) {
                LOGGER.warn("init leader client failed because local leader info is null.");
                return new TransferSenderClient(null);
            }

            Map<String, ArbiterBlockSocketClient<RaftResponse>> clientInfos = clusterMaps
                    .entrySet()
                    .parallelStream()
                    .filter(entry -> !localInstanceId.equals(entry.getKey()))
                    .filter(entry -> entry.getKey().equals(localLeaderInfo.getLeaderInstanceId()))
                    .map(entry -> ClientBuilder.builder(RaftResponse.class, entry.getValue(),
                                    outerPort, entry.getKey()))
                    .collect(Collectors.toMap(AbstractArbiterSocketClient::getInstanceId, client -> client));
            // Zero matches happen when the leader id is missing from clusterMaps or equals the
            // local id; more than one cannot occur with unique map keys.
            if (clientInfos.size() != 1) {
                LOGGER.error("init leader client failed because local leader info is abnormal.[{}]",
                        localLeaderInfo);
                return new TransferSenderClient(null);
            }
            return new TransferSenderClient(clientInfos.entrySet().stream().findFirst().orElse(null));
        }

        @Override
        public RaftResponse receiveOuterRequestHandle(RaftRequest raftRequest
                , ChannelHandlerContext ctx) {
            Optional<RaftResponse> response = askForLeaderHandle(raftRequest);
            // When forwarding yields no response, the client gets a failure carrying an
            // EtcdException with code 400 and a sync-lost message built from the request.
            return response.orElseGet(() -> new RaftResponse(FALSE,
                    new EtcdException(EtcdErrorMessages.generateSyncLostMsg(raftRequest), 400)));
        }

        @Override
        public Boolean receiveVoteRequestHandle(VoteRequest voteRequest) {
            return nonLeaderReceiveVoteRequestHandle(voteRequest);
        }

        @Override
        public Boolean receiveDataSyncRequestHandle(DataLog dataLog) {
            String senderInstanceId = dataLog.getSenderInstanceId();
            int senderLogIndex = dataLog.getLogIndex();

            /*  commit perm log immediately */
            if (DataOperation.PERM.equals(dataLog.getOperation())) {
                LOGGER.info("trying to commit perm DataLog [{}] from [{}]", senderLogIndex
                        , senderInstanceId);
                boolean persisted = PersistenceServiceImpl.INSTANCE.persistKv(dataLog.getChangeNode());
                return dataContainer.commit(dataLog) && persisted;
            }

            if (!hasLeader.get()) {
                LOGGER.warn("[no leader warn] Receiving DataLog from unknown leader [{}]",
                        senderInstanceId);
                return FALSE;
            }

            // Data from any node other than the recorded leader is refused, which keeps a stale
            // leader from writing after a change.
            if (!leaderInfo.get().getLeaderInstanceId().equals(senderInstanceId)) {
                LOGGER.warn("[leader change warn] Receiving DataLog from [{}], local leader[{}]!",
                        senderInstanceId, leaderInfo.get().getLeaderInstanceId());
                return FALSE;
            }

            // Equal indexes are accepted: with last committed index 7, an incoming 7 commits and
            // an incoming 6 is refused.
            if (senderLogIndex < dataContainer.getLastCommittedLog().getLogIndex()) {
                LOGGER.error("[data order warn] Receiving out-of-date DataLog from [{}]", senderInstanceId);
                return FALSE;
            }

            return dataContainer.commit(dataLog);
        }
    }

    public class CandidateAffairs extends RoleAffairs {

        @Override
        public void become() {
            LOGGER.info("start to do candidate handle.");
            // Starting a new election clears the known leader and any vote, and raises the term by
            // one, so each candidacy runs at a fresh term.
            state.set(State.CANDIDATE);
            hasLeader.set(false);
            leaderInfo.set(null);
            votedInstance.set("");
            term.getAndIncrement();
        }

        @Override
        void conditionStateChange() {
            // Clears a leader seen in a previous round before voting, so only heartbeats arriving
            // during this round redirect the node.
            candidateNewLeaderInfo.getAndSet(Optional.empty());
            // Needs a strict majority of all cluster entries, ourselves included: with 5 nodes 5 /
            // 2 is 2, so at least 3 votes are needed; with 4 nodes at least 3 as well.
            voteSuccessful.getAndSet(askForVotes() > clusterMaps.size() / 2);
        }

        @Override
        public Boolean receiveHeartbeatRequestHandle(HeartbeatRequest heartbeatRequest) {
            LeaderInfo remoteLeaderInfo = heartbeatRequest.getLeaderInfo();
            LOGGER.info("candidate receives leader heartbeat from [{}]-[{}] with term [{}], turning to follower.",
                    remoteLeaderInfo.getLeaderInstanceId(),
                    remoteLeaderInfo.getLeaderInstanceIp(),
                    remoteLeaderInfo.getLeaderTerm());
            // Does not change state directly; roleLoop reads this after the voting round and turns
            // the node into a follower of this leader.
            candidateNewLeaderInfo.getAndSet(Optional.of(remoteLeaderInfo));
            return TRUE;
        }

        private int askForVotes() {
            // Carries our id, the incremented term and our last committed index, which receivers
            // compare against their own index.
            VoteRequest voteRequest = new VoteRequest(
                    localInstanceId,
                    term.get(),
                    dataContainer.getLastCommittedLog().getLogIndex()
            );
            VoteSenderClients voteSenderClients = new VoteSenderClients(generateClients(VoteResponse.class));
            // Peer votes are collected before the self-vote, so if a peer's vote request claims
            // votedInstance during sending, the self-vote fails and the count is one lower.
            return voteSenderClients.sendRequest(voteRequest) + (voteSelf() ? 1 : 0);
        }

        private boolean voteSelf() {
            // Succeeds only while votedInstance is still empty, the same guard used when granting
            // votes to peers, so a node votes at most once per candidacy.
            boolean setSuccessful = votedInstance.compareAndSet("", localInstanceId);
            LOGGER.info("vote [{}] to self. votedInstance is {}", setSuccessful, votedInstance.get());
            return setSuccessful;
        }

        @Override
        public RaftResponse receiveOuterRequestHandle(RaftRequest raftRequest, ChannelHandlerContext ctx) {
            LOGGER.warn("receiving outer request when local node is candidate.");
            // Candidates neither forward nor serve client requests; the caller gets an immediate
            // failure with code 400.
            return new RaftResponse(FALSE,
                    new EtcdException("receiving outer request when local node is candidate.", 400));
        }

        @Override
        public Boolean receiveVoteRequestHandle(VoteRequest voteRequest) {
            return nonLeaderReceiveVoteRequestHandle(voteRequest);
        }

        @Override
        public Boolean receiveDataSyncRequestHandle(DataLog dataLog) {
            // Candidates refuse all data syncs, PERM logs included, until a leader is established.
            return FALSE;
        }
    }
}
