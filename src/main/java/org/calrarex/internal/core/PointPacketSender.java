package org.calrarex.internal.core;

import java.util.LinkedList;

import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.EPSException;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.epp.EPPSendListener;
import org.calrarex.internal.protocol.sgmp.DefaultSGMP;
import org.calrarex.internal.protocol.sgmp.SGMP;
import org.calrarex.oal.DOF.Log;
import org.calrarex.oal.security.DOFSecurityException;

/**
 This thread distributes packets to points in chunks, and informs the SGMP
 when there has been nothing left to send for a while.
 */
public class PointPacketSender extends IndependentThread implements EPPSendListener
	{

	/**
	 * This is the idle time, in milliseconds, before run reports the send finished and exits. The
	 * empty queue is polled every 100 ms.
	 */
	private static final int EMPTY_TIME = 1000;
	
	/**
	 Context for point-oriented calls.
	 */
    public static class Context
    	{
        /** The context's application ID. */
        final public int appID;
        /** The context's operation code. */
        final public int opCode;

        /**
         Create a new Context instance.
         @param appID The context's application ID.
         @param opCode The context's operation code.
         */
        public Context(int appID, int opCode)
        	{
            // Both fields are final, so a Context attached as a packet's pointContext never
            // changes.
            this.appID = appID;
            this.opCode = opCode;
        	}
    	}
    
    /**
     Interface for distribution completion listeners.
     */
    public static interface CompletionListener
    	{
    	/**
    	 Invoked when the distribution of a packet has finished.
    	 @param context The packet context for the packet.
    	 */
    	public void complete(Context context);
    	}

    /**
     Contains the configuration settings for the PointPacketSender thread.
     */
    public static class Config
    	{
        private static final int CHUNK_GAP = 50;
        private static final int CHUNK_SIZE = 50;

        /** The chunk gap. */
        final public long chunkGap;
        /** The chunk size. */
        final public int chunkSize;
        /** <p>Number of packets to send before artificially stopping
            the queue number of packets.</p>
            <p>A nonzero setting here will pause the outgoing send
            queue thread when the number of packets is sent.</p>
         */
        final public int stopAfter;

        /**
         Create a new Config object with default settings.
         */
        public Config()
        	{
            // The defaults are a 50 ms gap, 50 packets per chunk, and a stopAfter of 0, which
            // leaves distributions unlimited.
            this(CHUNK_GAP, CHUNK_SIZE, 0);
        	}

        /**
         Create a new Config object.
         @param chunkGap The chunk gap to set.
         @param chunkSize The chunk size to set.
         @param stopAfter The stop after value to set.
         */
        public Config(int chunkGap, int chunkSize, int stopAfter)
        	{
            // No range checks are made. A chunk size of 0 or less makes every sent packet close a
            // chunk, since the test is chunkTPS >= chunkSize.
            this.chunkGap = chunkGap;
            this.chunkSize = chunkSize;
            this.stopAfter = stopAfter;
        	}
    	}

    /**
     * This config is static and shared by every sender. It is read when a Stats or a Distribution
     * is constructed, so setConfig only affects objects built afterward.
     */
    private static Config config = new Config();

    /**
     Set the PPS config information.
     @note The actual config information is set in the private variable config.
     @param overrideConfig The config to set
     */
    public static void setConfig(Config overrideConfig)
    	{
        config = overrideConfig;
    	}

    /**
     This class contains information about a distribution that is to be
     executed by the PPS.
     */
    public static class Distribution
    	{
        private final ConnectionStack stack;
        private final PacketData originalPacket;
        private final OALPointList.Iterator pointIterator;
        private final CompletionListener completionListener;
        private final int stopAfter;

        /**
         Create a new structure containing the relevent information about a
         Distribution that is to be run.
         @param stack The ConnectionStack for this distribution.
         @param originalPacket The Data object for this distribution.
         @param pointIterator The Point Iterator for tracking the progress of
         the distribution.
         @param completionListener listener to notify when applicable
         */
        public Distribution(
        		ConnectionStack stack,
                PacketData originalPacket,
                OALPointList.Iterator pointIterator,
                CompletionListener completionListener
        		)
        	{
            this.stack = stack;
            this.originalPacket = originalPacket;
            this.pointIterator = pointIterator;
            this.completionListener = completionListener;

            // Check whether the config info wants to stop this distribution
            // early.
            Context pointContext = (Context) originalPacket.pointContext;
            // Only a point context with appID 130 and opCode 2 or 5 picks up config.stopAfter.
            // Every other packet, including one with no pointContext, gets 0 and is never cut
            // short. The value is read now, so a later setConfig does not change this
            // distribution.
            if ((pointContext != null) &&
                (pointContext.appID == 130) &&
                ((pointContext.opCode == 2) ||
                (pointContext.opCode == 5))
                )
                stopAfter = config.stopAfter;
            else
                stopAfter = 0;
        	}

        /**
         Gets the ConnectionStack for the distribution.
         @return The ConnectionStack for the distribution.
         */
        public ConnectionStack getStack()
        	{
            return stack;
        	}

        /**
         Gets the original packet for the distribution.
         @return The original packet for the distribution.
         */
        public PacketData getOriginalPacket()
        	{
        	return originalPacket;
        	}

        /**
         Gets the Point iterator for the distribution.
         @return The Point iterator for the distribution.
         */
        public OALPointList.Iterator getPointIterator()
        	{
            return pointIterator;
        	}

        /**
         Gets the completion listener for the distribution.
         @return The completion listener for the distribution.
         */
        public CompletionListener getCompletionListener()
        	{
            return completionListener;
        	}

        /**
         Gets the stopAfter value for the distribution.
         @return The stopAfter value for the distribution.
         */
        public int getStopAfter()
        	{
            return stopAfter;
        	}
    	}

    /**
     Encapsulates statistics collected by PPS, as well as time tracking used
     to obtain these statistics.
     */
    private static final class Stats
    	{

        private static final int SUMMARY_INTERVAL = 500;

        final Timer timerBusy;
        final Timer timerGap;
        private final Timer timerRun;
        private final Timer timerSummary = new Timer();

        // Packet information.

        private final Object incMonitor = new Object();
        /**
         * packetsEnqueued is raised by callers of addDistribution while the sender thread reads
         * it, so access goes through incMonitor.
         */
        private int packetsEnqueued;
        private int packetsSent;

        // Chunking information.

        private long chunkGap = 0;
        private int chunkSize = 0;
        private int chunksSent;
        /**
         * This is the busy time accumulated since the last full chunk. optimize reads it, then
         * incChunksSent clears it.
         */
        long lastChunkTime = 0;

        /**
         Create a new instance of Stats.
         */
        public Stats()
        	{
            packetsEnqueued = 0;
            packetsSent = 0;
            chunksSent = 0;

            timerBusy = new Timer();
            timerGap = new Timer();
            timerRun = new Timer();

            // The chunk size is fixed here and never changed later. The gap set here is replaced
            // by optimize before the first pause, so it only appears in statistics until then.
            setChunkSize(config.chunkSize);
            setChunkGap(config.chunkGap);

            timerSummary.start();
        	}

        /**
         Gets the number of packets enqueued during the distribution.
         @return The number of packets enqueued during the distribution.
         */
        public int getPacketsEnqueued()
        	{
        	synchronized (incMonitor)
        		{
        	    return packetsEnqueued;
        		}
        	}

        /**
         Gets the number of packets sent during the distribution.
         @return The number of packets sent during the distribution.
         */
        public int getPacketsSent()
        	{
            return packetsSent;
        	}

        /**
         Gets the current chunk gap for the distribution.
         @return The current chunk gap for the distribution.
         */
        public long getChunkGap()
        	{
            return chunkGap;
        	}

        /**
         Gets the current chunk size for the distribution.
         @return The current chunk size for the distribution.
         */
        public int getChunkSize()
        	{
            return chunkSize;
        	}

        /**
         Gets the accumulated send time of the current chunk, in milliseconds.
         @return The accumulated send time of the current chunk, in milliseconds.
         */
        public long getLastChunkTime()
        	{
        	synchronized (incMonitor)
        		{
                return lastChunkTime;
        		}
        	}

        /**
         Increments the number of packets enqueued during the distribution.
         */
        void incPacketsEnqueued()
        	{
        	synchronized (incMonitor)
        		{
                ++packetsEnqueued;
        		}
        	}

        /**
         Increments the number of packets sent during the distribution.
         */
        void incPacketsSent()
        	{
            ++packetsSent;
        	}

        /**
         Sets the chunk size for the distribution.
         @param value The chunk size to set.
         */
        void setChunkSize(int value)
        	{
        	if (chunkSize == value)
        		return;

            chunkSize = value;
        	}

        /**
         Sets the chunk gap for the distribution.
         @param value The chunk gap to set.
         */
        void setChunkGap(long value)
        	{
        	if (chunkGap == value)
        		return;

            chunkGap = value;
        	}

        /**
         Increments the chunk time.
         */
        public void incLastChunkTime()
        	{
        	synchronized (incMonitor)
        		{
                if (timerBusy.getCurr() != 0)
                    lastChunkTime += timerBusy.last();
        		}
        	}

        /**
         Increments the chunks sent, and resets the chunk time.
         @param queueSize The current size of the send queue.
         */
        public void incChunksSent(int queueSize)
        	{
            ++chunksSent;
            synchronized (incMonitor)
            	{
                lastChunkTime = 0;
            	}
        	}

        /**
         Starts the distribution run timer.
         */
        public void startDistribution()
        	{
            timerRun.start();
        	}

        /**
         Stops all the timers in the stats for the distribution.
         */
        public void endDistribution()
        	{
            timerBusy.stop();
            timerGap.stop();
            timerRun.stop();
        	}

        /**
         Prints a snapshot of the stats during the distribution.
         @param queueSize The size of the queue at the time the stats are to
         be printed.
         */
        private void printSnapshot(int queueSize)
        	{
            if (timerSummary.isElapsed(SUMMARY_INTERVAL))
            	{
                timerSummary.stop();
                timerSummary.start();

            	System.out.println();
            	System.out.print(
            			new StringBuilder()
            			.append("PointPacketSender: snapshot\n")
            			.append("  Queue size:                  ")
            			.append(queueSize).append("\n")
            			.append("  Requests enqueued:           ")
            			.append(packetsEnqueued).append("\n")
            			.append("  Packets sent:                ")
            			.append(packetsSent).append("\n")
            			.append("  Chunks sent:                 ")
            			.append(chunksSent).append("\n")
            			.append("  Chunk:\n")
            			.append("    Last config.chunkGap:      ")
            			.append(chunkGap).append(" ms\n")
            			.append("    Last config.chunkSize:     ")
            			.append(chunkSize).append("\n")
            			.append("    Last chunk time:           ")
            			.append(lastChunkTime).append(" ms\n")
            			.append("")
            			.toString()
            			);
            	}
        	}

        /**
         Prints a final summary of the stats.
         */
        private void printSummary()
        	{
            long timeRun = timerRun.getTotal();
            long timeBusy = timerBusy.getTotal();
            long timeGap = timerGap.getTotal();

        	System.out.println();
        	System.out.print(
        			new StringBuilder()
        			.append("PointPacketSender: final\n")
        			.append("  Requests enqueued:           ")
        			.append(packetsEnqueued).append("\n")
        			.append("  Packets sent:                ")
        			.append(packetsSent).append("\n")
        			.append("  Chunks sent:                 ")
        			.append(chunksSent).append("\n")
        			.append("  Chunk:\n")
        			.append("    Last config.chunkGap:      ")
        			.append(chunkGap).append(" ms\n")
        			.append("    Last config.chunkSize:     ")
        			.append(chunkSize).append("\n")
        			.append("    Ave chunk time:            ")
        			.append((chunksSent < 1
        					? "N/A"
							: String.format("%.2f",1.0 * timeBusy / chunksSent)
        					)
        					)
        					.append(" ms\n")
        			.append("    Ave chunk gap:             ")
        			.append((chunksSent < 2
        					? "N/A"
							: String.format("%.2f", 1.0 * timeGap / (chunksSent - 1))
        					))
            				.append(" ms\n")
            		.append("  Efficiency:\n")
            		.append("    Run time:                  ")
                    .append(timeRun).append(" ms\n")
                    .append("    Busy time:                 ")
                    .append(timeBusy).append(" ms\n")
                    .append("    Idle time:                 ")
                    .append(timeRun - timeBusy).append(" ms\n")
                    .append("    Gap time:                  ")
                    .append(timeGap).append(" ms\n")
                    .append("    Busy throughput:           ")
                    .append((timeBusy == 0
                    		? "N/A"
							: "" + 1000 * packetsSent / timeBusy
							))
                    		.append(" packets/second\n")
                    		.append("    Actual throughput:         ")
                    		.append((timeRun == 0
                    				? "N/A"
									: "" + 1000 * packetsSent / timeRun
									))
                    				.append(" packets/second\n")
                    				.append("    Resource usage:            ")
                    				.append((timeRun == 0
                    						? "N/A"
											: "" + (100 * timeBusy / timeRun)
											))
                    						.append(" %\n")
                    						.append("")
                    						.toString()
                    						);
        	}

    	}

    private final SGMP sgmp;

    /**
     * Stats is built during field initialization, before the constructor body starts the thread.
     */
    private final Stats stats = new Stats();

    /**
     Linked list of distribution to be run.
     */
    private final LinkedList<Distribution> distributions =
        new LinkedList<Distribution>();

    /**
     True if the packet sender thread is running; volatile so that it can be
     shared without synchronization.
     */
    private volatile boolean isRunning = true;

    /** Monitor guarding the last secure packet sent. */
    private final Object sentPacketMonitor = new Object();
    /**
     * This field is set by securePacketSent and reused for later points whose mode accepts its
     * multipoint seal. It is always read and written under sentPacketMonitor.
     */
    private PacketData sentPacket;

    /**
     Create a new instance of PointPacketSender.
     @param sgmp The SGMP instance.
     */
    public PointPacketSender(SGMP sgmp)
    	{
        // The thread starts in the constructor, so every field run uses is assigned before start:
        // sgmp here, the rest by field initializers. run casts sgmp to DefaultSGMP when a
        // completion listener fires. The thread is a daemon so it does not keep the JVM alive.
        this.sgmp  = sgmp;
        setName("PointPacketSender");
        setDaemon(true);
        start();
    	}

    /**
     Adds a distribution to the packet sender.
     @param dist The Distribution to add.
     */
    public void addDistribution(Distribution dist)
    	{
        // This lock is the same one run uses when taking from the head of the list.
        synchronized (this.distributions)
        	{
        	this.distributions.add(dist);
        	}

        stats.incPacketsEnqueued();

		if (Log.isLogTrace())
		    Log.message("PointPacketSender", Log.Level.TRACE, "Enqueued packet for distribution");
    	}

    /** Halts the packet sender. */
    public void halt()
    	{
        // run sees this volatile write at its next check, which happens between points and on each
        // outer pass. A sleep in progress finishes first, and the distribution in hand still gets
        // its completion callback.
        this.isRunning = false;
    	}

    /** Runs the packet sender thread. */
    @Override
    public void run()
    	{
        // The idle timer measures how long the queue stays empty. It is stopped as soon as a
        // distribution is taken.
        Timer idleTimer = new Timer();

        // Chunk info.
        int chunkTPS = 0;

        // Stats timers.
        stats.startDistribution();

        // Start of main loop.
        while (this.isRunning)
        	{
            // Send any packets in the distributions list.
            Distribution dist;

            synchronized (this.distributions)
            	{
                if (!this.distributions.isEmpty())
                	{
                    // Taking from the head makes distributions run in the order they were added.
                    dist = (Distribution) this.distributions.get(0);
                    this.distributions.remove(0);
                	}
                else
                	{
                    dist = null;
                	}
            	}

            if (dist != null)
            	{
                idleTimer.stop();

                if (Log.isLogDebug())
                    Log.message("PointPacketSender", Log.Level.TRACE,
                            "started distribution of " +
                            ((dist.getStopAfter() != 0) ? ": stopAfter=" +
                            dist.getStopAfter() : "")
                    );

                int numPackets = 0;

                // sentPacket is cleared at the start of each distribution so a seal from an
                // earlier packet is never offered to this packet's points.
                synchronized (sentPacketMonitor)
                	{
                    sentPacket = null;
                	}

                while (this.isRunning && dist.getPointIterator().hasNext())
                	{
                    OALPoint objPoint = dist.getPointIterator().next();

                    // If the current point is null or if the packet's scope is
                    // not global and the point's scope is not compatible with
                    // the packet scope, don't send to that point.
                    if ((objPoint == null) ||
                		((dist.getOriginalPacket().pointScope != OALCore.getGlobalPointScope()) &&
                        !objPoint.getSecurityScope().isCompatible(
                        		   dist.getOriginalPacket().pointScope
                        		   ))
                        )
                    	{
                        // Skipped points count toward neither numPackets nor the chunk, and touch
                        // no timers.
                        continue;
                    	}

                    // Busy time covers only the per-point work up to the finally block. The gap
                    // timer started at the last chunk boundary stops here, so it includes the
                    // pause and any time spent selecting the next point.
                    stats.timerGap.stop();
                    stats.timerBusy.start();

                    String logType = "";

                    PacketData currPacket = dist.getOriginalPacket();
                    boolean usingCachedPacket = false;

                    synchronized (this.sentPacketMonitor)
                    	{
                        if (sentPacket != null)
                        	{
                            try
                            	{
                                // When the point accepts the seal, the earlier secured packet is
                                // reused and sent with sendEnp instead of sendEpp. Otherwise
                                // sentPacket is dropped, and later points stop trying it until
                                // securePacketSent supplies another.
                                usingCachedPacket = objPoint.getMode().isMultipointSealValid(sentPacket);

                                // If the seal from sentPacket is valid for objPoint...
                                if (usingCachedPacket)
                                	{
                                    logType = "cached ";
                                    currPacket = sentPacket;
                                	}
                                else
                                	{
                                    sentPacket = null;
                                	}
                            	}
                            catch (DOFSecurityException dsx)
                            	{
                                // On a seal-check failure, usingCachedPacket stays false and
                                // sentPacket is kept. This point gets a fresh sendEpp, and the
                                // next point tries the cached packet again.
                                if (Log.isLogError())
                                    Log.message("PointPacketSender",
                                            Log.Level.ERROR, "Encryption problem", dsx
                                    );
                            	}
                        	}
                    	}

                    PacketData packet = new PacketData(currPacket,
                            objPoint.getAddress());

                    // Set the data object's sendListener = to this thread
                    // so that the data object will be saved if the
                    // listener is called.
                    packet.sendListener = this;

                    // Use the point's mode for the packet.
                    packet.pointMode = objPoint.getMode();

                    // Apply the original packet's point mode to the point, if given.
                    if (dist.getOriginalPacket().pointMode != null)
                    	{
                        // This runs after packet.pointMode was taken from the point, so this
                        // packet goes out with the point's previous mode. The override only
                        // affects later reads of the point's mode.
                        objPoint.setMode(dist.getOriginalPacket().pointMode);
                    	}

                    if (dist.getOriginalPacket().pointScope != OALCore.getGlobalPointScope())
                    	{
                        // Associate the new packet with the intersection of
                        // its scope and the point's scope.
                        packet.scope = dist.getOriginalPacket().pointScope.
                                                    getCompatibleScope(objPoint.getSecurityScope());
                    	}

                    // Per-point trace lines are limited to the first five points sent in each
                    // distribution.
                    if (Log.isLogTrace() && (numPackets < 5))
                    	{
                        Log.message("PointPacketSender", Log.Level.TRACE,
                                "Distributing " + logType + "packet to " + objPoint.toString());
                    	}

                    try
                    	{
                        // The packet is counted before the send, so a send that throws is still
                        // included in packetsSent.
                        this.stats.incPacketsSent();
                        if (usingCachedPacket)
                        	dist.getStack().sendEnp(packet);
                        else
                            dist.getStack().sendEpp(packet);
                    	}
                    catch (EPSException x)
                    	{
                        // Any EPSException abandons the rest of this distribution's points after a
                        // 250 ms pause. The finally block still runs on either break, and the
                        // completion listener below is still invoked.
                        if (Log.isLogDebug())
                            Log.message("PointPacketSender",
                            		Log.Level.DEBUG,
                                    "Distribution failure: " +
                                    x.getMessage());
                        // Give it some time to recover...
                        try
                        	{
                            Thread.sleep(250);
                        	}
                        catch (InterruptedException x2)
                        	{
                        	// An interrupt during the pause ends the distribution the same way as
                        	// a send failure.
                        	break;
                        	}
                        break; // Whoa there, something broke!
                    	}
                    finally
                    	{
                        // This runs on success and on both failure breaks, so busy time and chunk
                        // time include failed sends.
                        stats.timerBusy.stop();
                        // Save the time it took to send over the packet
                        // for use with chunking.
                        stats.incLastChunkTime();
                    	}

                    // Only sends that did not throw reach this line, so numPackets counts those.
                    numPackets ++;

                    // If stopAfter is set, return now.
                    if (dist.getStopAfter() > 0 && numPackets >=
                    		dist.getStopAfter())
                    	{
                        if (Log.isLogTrace())
                            Log.message("PointPacketSender",
                                    Log.Level.TRACE,
                                    "Pausing distribution artificially, " +
                                    "stopAfter=" + config.stopAfter
                            );
                        // Stopping here leaves the remaining points unsent. The iterator is not
                        // reset and the distribution is not put back on the queue, yet the
                        // completion listener below still fires.
                        break;
                    	}

                    // Check to see if another chunk should be sent.
                    chunkTPS++;
                    // chunkTPS is declared outside the distribution loop, so a chunk can span
                    // distributions. With a chunk size of 50, a 30-point distribution followed by
                    // a 40-point one pauses after the 20th packet of the second. Skipped points
                    // never count.
                    if (chunkTPS >= stats.getChunkSize())
                    	{
                        // The gap timer runs from here until the next packet starts, covering the
                        // sleep below.
                        stats.timerGap.start();

                        // Improve optimization based on last chunk time.
                        optimize();

                        int queueSize;
                        synchronized (this.distributions)
                        	{
                            queueSize = this.distributions.size();
                        	}
                        // This must come after optimize, because incChunksSent zeroes the chunk
                        // time that optimize has just read to size the gap.
                        this.stats.incChunksSent(queueSize);
                        chunkTPS = 0;

                        if (!dist.getPointIterator().hasNext())
                            // Prevent waiting if there are no more packets.
                            continue;

                        // Print "gap" message.
                        if (Log.isLogDebug())
                            Log.message("PointPacketSender",
                                    Log.Level.TRACE,
                                    "gap: enqueued=" +
                                    this.stats.getPacketsEnqueued() +
                                    ", sent=" + this.stats.getPacketsSent()
                            );
                        try
                        	{
                            // Because optimize has already run, this sleeps for four times the
                            // busy time of the chunk just sent. For example, 50 packets taking 12
                            // ms busy give a 48 ms pause. An interrupt cuts the pause short and
                            // sending resumes.
                            Thread.sleep(stats.getChunkGap());
                        	}
                        catch (InterruptedException x)
                            {
                            }
                        // Next chunk.
                        continue;
                    	}
                }

                if (Log.isLogTrace())
                	{
                    if (!dist.getPointIterator().hasNext())
                        Log.message("PointPacketSender",
                                Log.Level.TRACE, "Pausing: done");
                    else if (!this.isRunning)
                        Log.message("PointPacketSender",
                                Log.Level.TRACE,
                                "Stopping: forced early stop");
                	}

                // Call complete listener when applicable.
                if (dist.getCompletionListener() != null &&
                    dist.getOriginalPacket().pointContext != null)
                    new CallbackHandling.CallbackInvoker(((DefaultSGMP)sgmp).getCore(),
                            "PointPacketSender.CompletionListener.complete")
                    //catch and mask exception from user callback to
                    //ensure core is not interrupted.
                        {
                            public void invoke()throws Exception
                            {
                                // This is only reached when both a listener and a pointContext
                                // exist. The cast assumes pointContext is a Context, as the
                                // Distribution constructor also does.
                                dist.getCompletionListener().
                                        complete((Context)dist.getOriginalPacket().pointContext);

                            }
                        }.
                                tryCallback();
                continue;
            	}
            else
            	{
                idleTimer.start();
                // After 1000 ms with nothing queued, the SGMP is told the send finished, under the
                // SGMP's own monitor, and run ends.
                if (idleTimer.isElapsed(EMPTY_TIME))
                	{
                    // Print "quitting" message.
                    if (Log.isLogDebug())
                        Log.message("PointPacketSender", Log.Level.TRACE,
                                "quitting: enqueued=" +
                                        this.stats.getPacketsEnqueued() +
                                        ", sent=" +
                                        this.stats.getPacketsSent()
                        );
                    // Inform the SGMP that the send finished.
                    synchronized (this.sgmp.getMonitor())
                    	{
                        this.sgmp.hubSendFinished();
                    	}
                    break;
                	}
                // Print "idle" message.
                if (Log.isLogDebug())
                    Log.message("PointPacketSender", Log.Level.TRACE,
                            "idle: enqueued=" +
                            this.stats.getPacketsEnqueued() +
                            ", sent=" + this.stats.getPacketsSent()
                    );

                try
                	{
                    // This is the poll interval while the queue is empty. An interrupt just starts
                    // the next poll early.
                    Thread.sleep(100);
                	}
                catch (InterruptedException x)
                	{
                	continue;
                	}
                // Next block.
                continue;
            	}
        	}

        // The timers stop only when the loop exits, either through halt or through the idle quit.
        stats.endDistribution();
    	}

    /**
     Sets the chunk gap to four times the last chunk time, using at least
     1 ms as the last chunk time.
     */
    private void optimize()
    	{
        long lastTime = this.stats.getLastChunkTime();

        // A chunk whose busy time measured 0 is treated as 1 ms, so the gap is at least 4 ms. A 12
        // ms chunk gives 48 ms.
        if (lastTime <= 0)
            lastTime = 1;

        this.stats.setChunkGap(lastTime * 4);
    	}

    @Override
    public void securePacketSent(PacketData packet)
    	{
        synchronized (sentPacketMonitor)
        	{
            // This is reached through packet.sendListener, which run sets on every packet it
            // sends. It is held under the same monitor run uses to read or clear sentPacket.
            sentPacket = new PacketData(packet,
                    packet.getNode().getAddress());
        	}
    	}
	}
