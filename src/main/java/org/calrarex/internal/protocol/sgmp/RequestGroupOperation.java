package org.calrarex.internal.protocol.sgmp;

import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.core.OALNode;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.OperationSource;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.internal.core.SharedServer;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFPacket;

/**
 * SGMP REQUEST_GROUP: a node asks the group's manager for the group key.
 * <p>
 * The command carries the requester's group priority (latest version and desire) and, when the requester manages
 * a group itself, its group key. A manager answers with its priority, its group key and the key state the key is
 * installed under. Group keys travel masked with the KEK (as in REKEY_EPOCH), so only holders of the group's KEK
 * can read them; the exchange needs no group key, since the requester has none yet, and is sent over the group's
 * related connection or related server rather than the group connection, whose mode seals every packet.
 * <p>
 * A manager that receives a request from a stronger manager does not answer, but asks that manager for its group
 * instead; a manager that gets an answer from a stronger manager merges its group into that one.
 */
public class RequestGroupOperation extends SGMPOperation implements Marshallable {
    public static final short OPCODE = 3;

    /**
     * The requester has no group key yet, so neither command nor response can be secured by it.
     */
    public static final OALOperation.State.RequiredSecurity REQUIRED_SECURITY = OALOperation.State.RequiredSecurity.NONE;

    private static final int KEY_LENGTH = 32;

    private final OperationProcessor target;
    private final short latestVersion;
    private final short desire;
    /** The masked group key, or null when the requester has none. */
    private final byte[] groupKey;
    /** The key state of the group key; responses only. */
    private final byte[] keyState;

    /**
     * Outgoing command.
     */
    RequestGroupOperation(final OALOperation.State state, final DefaultSGMP sgmp, final OperationProcessor target,
                          final short latestVersion, final short desire, final byte[] groupKey) {
        super(state, sgmp);
        this.target = target;
        this.latestVersion = latestVersion;
        this.desire = desire;
        this.groupKey = groupKey;
        this.keyState = null;
    }

    /**
     * Response of a manager.
     */
    RequestGroupOperation(final OALOperation.State state, final DefaultSGMP sgmp, final short latestVersion,
                          final short desire, final byte[] groupKey, final byte[] keyState) {
        super(state, sgmp);
        this.target = null;
        this.latestVersion = latestVersion;
        this.desire = desire;
        this.groupKey = groupKey;
        this.keyState = keyState;
    }

    /**
     * Reads opcode, compressed latest version, desire, the compressed length of the group key and the key and,
     * in a response, the compressed length of the key state and the key state. An empty key reads as null.
     */
    public RequestGroupOperation(final OALOperation.State state, final DefaultSGMP sgmp, final DOFMarshalContext context,
                                 final Object extensions, final BufferedPacket packet) throws DOFMarshalException {
        super(state, sgmp);
        this.target = null;
        if (context != DOFMarshalContext.COMMAND && context != DOFMarshalContext.RESPONSE) {
            throw new DOFMarshalException("RequestGroupOperation unmarshal failed: context is neither COMMAND nor RESPONSE", null);
        }
        try {
            packet.getByte(); // skip the opcode
            this.latestVersion = packet.getCompressedShort();
            this.desire = (short) packet.getByte();
            final int keyLength = packet.getCompressedShort();
            this.groupKey = (keyLength == 0) ? null : packet.getByteArray(keyLength);
            if (context == DOFMarshalContext.RESPONSE) {
                this.keyState = packet.getByteArray(packet.getCompressedShort());
            } else {
                this.keyState = null;
            }
        } catch (final ArrayIndexOutOfBoundsException e) {
            throw new DOFMarshalException("RequestGroupOperation unmarshal failed: packet too short", e);
        }
    }

    @Override
    public OALOperation.State.RequiredSecurity getRequiredSecurity() {
        return REQUIRED_SECURITY;
    }

    /**
     * Written in exactly the reverse of the read order.
     */
    @Override
    public void marshal(final DOFMarshalContext context, final Object extensions, final DOFPacket p)
            throws DOFMarshalException {
        final BufferedPacket packet = (BufferedPacket) p;
        if (context == DOFMarshalContext.RESPONSE) {
            final byte[] state = (keyState == null) ? new byte[0] : keyState;
            packet.putByteArray(state);
            packet.putCompressedShort((short) state.length);
        } else if (context != DOFMarshalContext.COMMAND) {
            throw new DOFMarshalException("RequestGroupOperation.marshal: context is neither COMMAND nor RESPONSE", null);
        }
        final byte[] key = (groupKey == null) ? new byte[0] : groupKey;
        packet.putByteArray(key);
        packet.putCompressedShort((short) key.length);
        packet.putByte(desire);
        packet.putCompressedShort(latestVersion);
        packet.putByte(OPCODE);
    }

    /**
     * An outgoing command goes to its target, a received command is answered, and a response is handed to the
     * command's source (the requesting SGMP). The command completes when it times out or is cancelled.
     */
    @Override
    public void update(final OALOperation.UpdateType type, final DOFOperation operation) {
        switch (type) {
            case CREATED:
            case RETRY:
                if (target != null) {
                    try {
                        target.process(this);
                    } catch (final OALOperation.ProcessException e) {
                        // nobody looks at this process result
                    }
                } else if (getState().isCommand()) {
                    process();
                }
                break;
            case RESPONSE:
                if (operation instanceof RequestGroupOperation) {
                    respond((RequestGroupOperation) operation);
                }
                break;
            case TIMEOUT:
            case CANCELLED:
                asyncSetComplete();
                break;
            default:
                break;
        }
    }

    @Override
    public String getName() {
        return "REQUEST_GROUP";
    }

    public short getLatestVersion() {
        return latestVersion;
    }

    public short getDesire() {
        return desire;
    }

    /**
     * @return the masked group key, or null.
     */
    public byte[] getGroupKey() {
        return groupKey;
    }

    public byte[] getKeyState() {
        return keyState;
    }

    /**
     * @return the address of the node this operation came from, or null when it was not received.
     */
    private DOFAddress getSourceAddress() {
        final OperationSource source = getState().getSource();
        if (source instanceof PacketData && ((PacketData) source).getNode() != null) {
            return ((PacketData) source).getNode().getAddress();
        }
        return null;
    }

    /**
     * Masks a group key with the KEK, or unmasks a masked one.
     *
     * @return null unless both are at least 32 bytes long.
     */
    static byte[] mask(final byte[] kek, final byte[] key) {
        if (kek == null || key == null || kek.length < KEY_LENGTH || key.length < KEY_LENGTH) {
            return null;
        }
        return GroupPriority.getKeyCompareVector(kek, key);
    }

    /**
     * Executed by a manager that received the request; a stack that is not a group connection hands it to the
     * manager that relays through it.
     */
    private void process() {
        DefaultSGMP sgmp = getSgmp();
        if (sgmp.stackData.sharedConnection == null) {
            final DefaultSGMP manager = sgmp.getRelatedManager();
            if (manager == null) {
                if (DOF.Log.isLogTrace()) {
                    sgmp.logMessage(DOF.Log.Level.TRACE, "received REQUEST_GROUP, but no manager relays here");
                }
                asyncSetComplete();
                return;
            }
            setSgmp(manager);
            sgmp = manager;
        }
        if (!sgmp.isManager()) {
            asyncSetComplete();
            return;
        }

        final DOFAddress requester = getSourceAddress();
        final RequestGroupOperation response;
        boolean isNewPoint = false;
        synchronized (sgmp.monitor) {
            final byte[] key = mask(sgmp.kekState.getKEK(), sgmp.getModeState().getGroupKey());
            final byte[] state = sgmp.getModeState().getKeyState();
            if (key == null || state == null) {
                if (DOF.Log.isLogTrace()) {
                    sgmp.logMessage(DOF.Log.Level.TRACE, "received REQUEST_GROUP, but have no group key to give");
                }
                asyncSetComplete();
                return;
            }
            final GroupPriority priority = sgmp.getGroupPriority();
            priority.setGroupKey(key);

            if (groupKey != null) {
                // Another manager of the group. Only the stronger one answers; the weaker asks for the group.
                if (priority.compareTo(new GroupPriority(sgmp, this)) <= 0) {
                    if (DOF.Log.isLogDebug()) {
                        sgmp.logMessage(DOF.Log.Level.DEBUG, "Found a stronger manager through REQUEST_GROUP; requesting its group");
                    }
                    sgmp.stateMachine.scheduleRequestGroup();
                    asyncSetComplete();
                    return;
                }
            } else if (sgmp.stackData.isUnicastManager() && requester != null) {
                // A point joins the hub: it is served with the mode the points use.
                final ModeInfo points = (sgmp.pointModeInfo.getMode() != null) ? sgmp.pointModeInfo : sgmp.getModeState();
                isNewPoint = sgmp.stackData.pointMonitor.getPoint(requester) == null;
                sgmp.stackData.pointMonitor.addPoint(requester, sgmp.sgmpPermissions.getConnectionScope(), points.getMode());
            }

            if (DOF.Log.isLogTrace()) {
                sgmp.logMessage(DOF.Log.Level.TRACE, "received REQUEST_GROUP from " + requester + ": desire=" + desire
                        + ", latestVersion=" + latestVersion + (groupKey != null ? " (manager)" : "") + "; answering");
            }
            // The group has another node now, so the manager's heartbeats and rekeys go out.
            sgmp.stateMachine.setActive();
            response = new RequestGroupOperation(getState().asResponse(), sgmp, priority.getLatestVersion(),
                    priority.getDesire(), key, state);
        }
        respond(response);
        asyncSetComplete();

        // A GROUP's manager hears each node it answers join its group, as a hub hears a new point. It keeps no
        // list of them: once joined, a member of a multicast group sends nothing the manager could track, and
        // nothing when it leaves.
        final boolean isNewPeer = isNewPoint || (sgmp.stackData.isMulticastGroup() && requester != null);
        if (isNewPeer && sgmp.stackData.sharedConnection.getDefaultConnection() != null) {
            sgmp.stackData.sharedConnection.getDefaultConnection().notifyPeerAdded(requester,
                    sgmp.sgmpPermissions.getConnectionScope());
        }
    }

    /**
     * Executed by the requester for each response. A requesting member joins the responder's group; a manager
     * that is not stronger than the responder merges its group into the responder's and becomes its member.
     */
    static void processResponse(final DefaultSGMP sgmp, final RequestGroupOperation response) {
        final DOFAddress responder = response.getSourceAddress();
        synchronized (sgmp.monitor) {
            final byte[] key = mask(sgmp.kekState.getKEK(), response.getGroupKey());
            final byte[] state = response.getKeyState();
            if (key == null || state == null || state.length == 0) {
                if (DOF.Log.isLogTrace()) {
                    sgmp.logMessage(DOF.Log.Level.TRACE, "received REQUEST_GROUP response without a usable key");
                }
                return;
            }

            switch (sgmp.stateMachine.getGroupRole()) {
                case JOINING:
                case MEMBER:
                    if (sgmp.stateMachine.getGroupState() != StateMachine.GroupState.REQUESTING_GROUP) {
                        // already joined through another answer
                        return;
                    }
                    if (DOF.Log.isLogDebug()) {
                        sgmp.logMessage(DOF.Log.Level.DEBUG, "Joining the group of " + responder);
                    }
                    sgmp.setMyManagerAddress(responder);
                    // answered to this node alone: the key is put in use at once
                    sgmp.getModeState().saveGroupKey(key, state, false);
                    sgmp.stateMachine.scheduleMemberPromoteKey(0);
                    if (sgmp.stackData.isUnicastMember()) {
                        // the point announces itself to the manager once the key is promoted
                        sgmp.stateMachine.setEPPHeartbeatPending(true);
                    }
                    sgmp.stateMachine.transition(DefaultSGMP.GroupRole.MEMBER, StateMachine.GroupState.ENTER_GROUP);
                    break;

                case MANAGING:
                    if (sgmp.getGroupPriority().compareTo(new GroupPriority(sgmp, response)) > 0) {
                        return;
                    }
                    merge(sgmp, responder, key, state);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The manager's members get the surviving group's key by REKEY_MERGE, which promotes the key here once it
     * is sent; without members to tell, the key is promoted at once. The manager then surrenders to the
     * surviving manager and joins as a member. Called with the monitor held.
     */
    private static void merge(final DefaultSGMP sgmp, final DOFAddress survivor, final byte[] key, final byte[] state) {
        if (DOF.Log.isLogDebug()) {
            sgmp.logMessage(DOF.Log.Level.DEBUG, "Shift: Found a stronger manager (" + survivor + ") through REQUEST_GROUP; merging");
        }
        sgmp.setSurvivingManagerAddress(survivor);
        sgmp.setMyManagerAddress(survivor);

        final ModeInfo modeState = sgmp.getModeState();
        modeState.saveGroupKey(key, state, true);

        boolean isSent = false;
        if (sgmp.stackData.isMulticastGroup() && sgmp.stateMachine.isActive()) {
            isSent = RekeyMergeOperation.send(sgmp, key);
        }
        if (!isSent && modeState.getMode() != null) {
            modeState.getMode().promoteKey(state, (short) (2 * sgmp.timing.getTHb() / 1000));
        }

        sgmp.stateMachine.scheduleSurrenderHeartbeat();
        sgmp.stateMachine.transition(DefaultSGMP.GroupRole.MEMBER, StateMachine.GroupState.ENTER_GROUP);
    }

    /**
     * The group's traffic rides on its related connection or related server; the request goes there directly,
     * without the group's mode: over the related connection, or over the related server to the server's
     * address, as the group connection's own packets do. A group connection without either sends it itself.
     */
    private static OALChannel getRequestChannel(final SharedConnection group) {
        final SharedConnection related = group.getRelatedConnection();
        if (related != null) {
            return related;
        }
        final SharedServer server = group.getRelatedServer();
        if (server != null) {
            return OALNode.createOALNodeWithServer(server, server.getConfig().getAddress()).getChannel();
        }
        return group;
    }

    /**
     * Sends a REQUEST_GROUP: a manager includes its masked group key. The request goes over the group's related
     * connection when it has one. A unicast manager has no other managers to find and sends nothing.
     *
     * @return false when a manager has no group key to include yet; true otherwise.
     */
    static boolean send(final DefaultSGMP sgmp) {
        if (sgmp.stackData.isUnicastManager()) {
            return true;
        }
        byte[] key = null;
        if (sgmp.isManager()) {
            synchronized (sgmp.monitor) {
                key = mask(sgmp.kekState.getKEK(), sgmp.getModeState().getGroupKey());
            }
            if (key == null) {
                return false;
            }
            sgmp.getGroupPriority().setGroupKey(key);
        }

        final OALChannel channel = getRequestChannel(sgmp.stackData.sharedConnection);

        final GroupPriority priority = sgmp.getGroupPriority();
        if (DOF.Log.isLogTrace()) {
            sgmp.logMessage(DOF.Log.Level.TRACE, "Sending REQUEST_GROUP: desire=" + priority.getDesire()
                    + ", latestVersion=" + priority.getLatestVersion() + (key != null ? " (manager)" : ""));
        }
        final OALOperation.State state = createState(sgmp, channel.getStack(), T_REQUEST_NO_RESPONSE_TIMEOUT, REQUIRED_SECURITY);
        sgmp.getCore().process(new RequestGroupOperation(state, sgmp, channel, priority.getLatestVersion(),
                priority.getDesire(), key));
        return true;
    }
}
