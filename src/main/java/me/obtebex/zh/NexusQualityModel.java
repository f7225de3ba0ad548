/*
 * Measures link quality to up to eight peer slots with request and reply probe packets. reset sets
 * the local slot, session and enabled flag and clears all peers, and peer registers their
 * addresses. tick, called with a monotonic clock, sends one request per peer when none is in
 * flight and counts timeouts as losses. receive answers requests and turns matching replies into
 * RTT, jitter and loss figures, which snapshots exposes. Every public method synchronizes on the
 * model, so tick and receive may run on different threads.
 */
package me.obtebex.zh;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class NexusQualityModel {
  /**
   * Returns whether the packet was handed off; on false, tick records no outcome and tries again
   * after INTERVAL.
   */
  public interface Sender { boolean send(String address, byte[] packet); }

  public static final int PORT = 18081;
  public static final int SIZE = 32;
  public static final int MAGIC = 1514688817;
  public static final long INTERVAL = 1_000L;
  public static final long TIMEOUT = 2_000L;
  /**
   * A last reply at least this old makes a snapshot UNCERTAIN.
   */
  public static final long STALE = 5_000L;
  public enum Confidence { NO_DATA, WARMING, MEASURED, UNCERTAIN, UNAVAILABLE }

  public static final class Snapshot {
    public final String source = "LOCAL_PROBE";
    public final long sessionId;
    public final long observedAtMonotonicMs;
    public final int peerId, reporterId, samples;
    public final String name;
    public final long lastResponseAgeMs;
    public final double rttMs, jitterMs, lossPercent;
    public final Confidence confidence;
    Snapshot(Peer p, int self, long session, long now, boolean applied) {
      sessionId = session;
      observedAtMonotonicMs = now;
      peerId = p.id;
      reporterId = self;
      name = p.name;
      samples = p.outcomes.size();
      // -1 when no reply has ever arrived; clamped to 0 if now is earlier than the last reply.
      lastResponseAgeMs = p.lastReply < 0 ? -1 : Math.max(0, now - p.lastReply);
      rttMs = p.rtt;
      // Jitter needs two successive replies, so it is -1 before the second success.
      jitterMs = p.success < 2 ? -1 : p.jitter;
      int lost = 0;
      for (boolean o : p.outcomes) if (!o) lost++;
      lossPercent = samples == 0 ? -1 : 100.0 * lost / samples;
      // The cases are checked in order. For example, three timeouts with no reply give UNCERTAIN,
      // while one reply within the last 5 s gives WARMING.
      confidence = !applied ? Confidence.UNAVAILABLE
          : (p.lastReply >= 0 && lastResponseAgeMs >= STALE)
              || (p.lastReply < 0 && samples >= 3) ? Confidence.UNCERTAIN
              : p.success == 0 ? Confidence.NO_DATA
          : p.success < 3 ? Confidence.WARMING : Confidence.MEASURED;
    }
  }

  static final class Peer {
    final int id;
    final String address;
    String name;
    /**
     * nextSend starts at 0, so the first tick probes at once. pending holds the in-flight
     * sequence, with 0 meaning none.
     */
    long nextSend, pending = 0, sentAt, lastReply = -1, remoteSession, lastRequest = -1;
    int success;
    double rtt = -1, jitter = 0, previous = -1;
    final ArrayDeque<Boolean> outcomes = new ArrayDeque<>();
    Peer(int i, String a, String n) { id = i; address = a; name = n; }
    /**
     * Keeps only the last 20 outcomes, so loss is measured over a sliding window.
     */
    void outcome(boolean value) { if (outcomes.size() == 20) outcomes.removeFirst(); outcomes.addLast(value); }
  }

  private int local;
  private long session, sequence;
  private boolean enabled;
  private final Peer[] peers = new Peer[8];

  public synchronized void reset(int localUid, long sessionId, boolean memoryApplied) {
    local = localUid;
    session = sessionId;
    enabled = memoryApplied;
    sequence = 0;
    for (int i = 0; i < peers.length; ++i) peers[i] = null;
  }

  public synchronized void peer(int uid, String ip, String name) {
    if (uid < 0 || uid >= peers.length || uid == local) return;
    if (ip == null || ip.isEmpty()) {
      peers[uid] = null;
      return;
    }
    // A changed address starts a fresh Peer with empty statistics; the same address only updates
    // the name.
    if (peers[uid] == null || !peers[uid].address.equals(ip)) peers[uid] = new Peer(uid, ip, name);
    else peers[uid].name = name;
  }

  /**
   * Big-endian layout: magic (4 bytes), version 1, type, from and to (one byte each), then token,
   * sequence and peer session (8 bytes each), 32 bytes in all. Type 1 requests carry the sender's
   * session as token and 0 as peer session; type 2 replies echo token and sequence and add the
   * replier's session.
   */
  static byte[] packet(int type, int from, int to, long token, long seq, long peerSession) {
    return ByteBuffer.allocate(SIZE).putInt(MAGIC).put((byte) 1).put((byte) type)
        .put((byte) from).put((byte) to).putLong(token).putLong(seq).putLong(peerSession).array();
  }

  public synchronized void tick(long now, Sender sender) {
    if (!enabled) return;
    for (Peer peer : peers) {
      if (peer == null) continue;
      // A request unanswered for TIMEOUT counts as lost and frees the slot for a new probe.
      if (peer.pending != 0 && now - peer.sentAt >= TIMEOUT) { peer.outcome(false); peer.pending = 0; }
      if (peer.pending == 0 && now >= peer.nextSend) {
        // Skips 0 on wraparound, because pending == 0 means no probe is in flight.
        long next = ++sequence; if (next == 0) next = ++sequence;
        // Set before sending, so a failed send also waits a full interval.
        peer.nextSend = now + INTERVAL;
        if (sender.send(peer.address, packet(1, local, peer.id, session, next, 0))) {
          peer.pending = next; peer.sentAt = now;
        }
      }
    }
  }

  public synchronized void receive(String source, int port, byte[] data, int len,
                                   long now, Sender sender) {
    if (!enabled || port != PORT || len != SIZE) return;
    ByteBuffer b = ByteBuffer.wrap(data, 0, len);
    if (b.getInt() != MAGIC || b.get() != 1) return;
    int type = b.get() & 0xff, from = b.get() & 0xff, to = b.get() & 0xff;
    long token = b.getLong(), seq = b.getLong(), peerSession = b.getLong();
    // The header bytes are read unsigned, so only the upper bound of from needs checking.
    if (from >= peers.length || to != local || seq == 0 || token == 0) return;
    Peer peer = peers[from];
    if (peer == null || !peer.address.equals(source)) return;
    if (type == 1) {
      // A valid request carries a zero peer session. Each peer gets at most one reply per 500 ms.
      if (peerSession != 0 || peer.lastRequest >= 0 && now - peer.lastRequest < 500) return;
      peer.lastRequest = now;
      sender.send(source, packet(2, local, from, token, seq, session));
      return;
    }
    // Only a reply to this session's outstanding sequence is accepted; late or duplicate replies
    // fail because pending is cleared below.
    if (type != 2 || token != session || peerSession == 0 || seq != peer.pending || peer.pending == 0) return;
    long elapsed = now - peer.sentAt;
    if (elapsed < 0 || elapsed >= TIMEOUT) return;
    // A new remote session means the peer restarted, so its earlier history is discarded and RTT
    // restarts from this sample.
    if (peer.remoteSession != 0 && peer.remoteSession != peerSession)
      { peer.outcomes.clear(); peer.success = 0; peer.previous = -1; peer.jitter = 0; }
    peer.remoteSession = peerSession; peer.pending = 0; peer.lastReply = now; peer.success++;
    peer.outcome(true);
    // Exponential average: with rtt 100 and elapsed 150, rtt becomes 100*0.8 + 150*0.2 = 110.
    peer.rtt = peer.success == 1 ? elapsed : peer.rtt * 0.8 + elapsed * 0.2;
    // With jitter 0, a previous sample of 100 and an elapsed time of 140, jitter becomes 0*0.75 +
    // 40*0.25 = 10.
    if (peer.previous >= 0) peer.jitter = peer.jitter * 0.75 + Math.abs(elapsed - peer.previous) * 0.25;
    peer.previous = elapsed;
  }

  public synchronized List<Snapshot> snapshots(long now, boolean applied) {
    List<Snapshot> out = new ArrayList<>();
    if (!enabled) return out;
    for (Peer peer : peers) if (peer != null) out.add(new Snapshot(peer, local, session, now, applied));
    return out;
  }
}
