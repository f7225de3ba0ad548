package me.obtebex.zh.telemetry.net;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import me.obtebex.zh.telemetry.core.GxSession;

/**
 * Upload sweep over the telemetry records left by previous sessions.
 *
 * The sweep runs on a background daemon thread and never touches the
 * current session's directory. When uploading is off it is a dry run:
 * bodies are built and signed, what would be sent is logged, and the
 * records stay queued.
 */
public final class GxUploader
{
  private static final String TAG = "GxTel/Up";

  static final String RECORD = "session.json";

  private static final Object START_LOCK = new Object();
  /**
   * Set once under START_LOCK and never cleared, so a later onLaunch in the same process returns
   * at once even if the first worker never started.
   */
  private static volatile boolean started;
  private static volatile String lastSummary = "not run";

  /** Abnormal (not clean-exit) records first, then oldest first. */
  private static final Comparator<Item> ORDER = new Comparator<Item>()
  {public int
  compare(final Item a, final Item b){
    // Abnormal records sort ahead of clean exits, so with a budget of five per sweep the crash and
    // kill reports go out first.
    if(a.abnormal != b.abnormal){
      return a.abnormal? -1 : 1;
    }
    return Long.compare(a.entry.firstSeenMs, b.entry.firstSeenMs);
  }};

  private static final Comparator<Item> OLDEST_FIRST = new Comparator<Item>()
  {public int compare(final Item a, final Item b){
    return Long.compare(a.entry.firstSeenMs, b.entry.firstSeenMs);
  }};

  private GxUploader()
  {}

  /**
   * Runs a sweep on a background daemon thread when a session ends.
   * Complements {@link #onLaunch}, which sweeps once per process.
   */
  public static void onSessionEnd(final Context context)
  {
    if(context == null)
    {
      return;
    }
    try
    {final Context app = context.getApplicationContext() != null? context.getApplicationContext() : context;

      final Thread end = new Thread(new Runnable()
      {public void run()
      {try
      {android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      }catch(Throwable ignored){}

        try
        {sweep(app);
        }catch(Throwable ex)
        {Log.w(TAG, "session-end upload failed", ex); }}}, "gxtel-upload-end");
      end.setDaemon(true);
      end.start();
    }catch(Throwable ex)
    {Log.w(TAG, "onSessionEnd failed", ex);
    }}

  /**
   * Once per process: on a background daemon thread, primes the remote
   * config, waits five seconds, then runs one sweep.
   */
  public static void onLaunch(final Context context)
  {
    if(context == null)
    {
      return;
    }
    try
    {final Context app = context.getApplicationContext() != null? context.getApplicationContext() : context;

      // The flag is claimed before the thread is built, so two concurrent launches cannot both
      // start a worker.
      synchronized(START_LOCK)
      {
        if(started)
        {
          return;
        }
        started = true;
      }
    final Thread worker = new Thread(new Runnable()
      {public void run()
      {try
      {android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        }catch(Throwable ignored){}
        // The remote config is primed before the delay, so the sweep's RemoteConfigStore.active
        // sees it.
        RemoteConfigStore.prime(app);
        try
        {Thread.sleep(GxNet.START_DELAY_MS);
        }catch(InterruptedException interrupted)
        {Thread.currentThread().interrupt();
          // An interrupted wait skips the sweep and keeps the interrupt flag set.
          return;
        }

        sweep(app);}}, "gxtel-upload");

      worker.setDaemon(true);
      worker.start();
    }catch(Throwable ex)
    {
      GxNetLog.internal("uploader could not start; telemetry stays local", ex);
    }}

  /** Summary of the last sweep, kept in memory only. */
  public static String lastSummary()
  {return lastSummary;}

  // One sweep at a time, so a session-end sweep reads the queue state the launch sweep left.
  static synchronized void sweep(final Context context)
  {
    final long now = System.currentTimeMillis();
    try
    {Log.i(GxNet.TAG, "sweep starting: " + GxNet.describe());
      final RemoteConfig config = RemoteConfigStore.active(context);
      final List<Item> items = scan(context, now, config);
      // Order matters: age cleanup runs first, so the caps only count what survived it. Each step
      // skips items already marked deleted.
      final int dropped = retain(items, now) + capPending(items) + capKept(items);
      // Split the scanned records into due uploads and the counts for the summary.
      final List<Item> due = new ArrayList<Item>();
      int skipped = 0;
      int waiting = 0;
      for(int i = 0; i < items.size(); i++)
      {final Item item = items.get(i);

        // Deleted items count towards nothing except dropped.
        if(item.deleted)
        {}
        else if(!item.uploadable)
        {
          // Records that are not uploadable, including those whose scan threw, are only skipped if
          // still pending. Terminal records are not counted here.
          if(item.entry.isPending())
          {skipped++;
          // Pending records without a state, or still running, are waiting.
          if(item.state == null || "running".equals(item.state))
          {waiting++;
          }}
        }else if(item.entry.isDue(now))
        {due.add(item); }
        else if(item.entry.isPending())
        {skipped++;
        }}
      Collections.sort(due, ORDER);

      // With uploading on and no connectivity, everything due stays queued.
      final boolean upload = GxNet.uploadEnabled();
      // A dry run counts as online without checking the network, so bodies are still built and
      // logged.
      final boolean online = !upload || GxHttp.online(context);
      if(upload && !online)
      {GxNetLog.nonfatal(GxNetLog.KIND_DEFERRED, "offline; " + due.size() + " record(s) stay queued");
      }
      // Offline, due records get no entry change and no backoff; they are only reported as
      // deferred.
      final int deferredAll = upload && !online? due.size() : 0;

      // At most five records are posted or dry-run per sweep. Zero when offline, so the loop does
      // not run.
      int budget = online? GxNet.MAX_UPLOADS_PER_LAUNCH : 0;
      int sent = 0;
      int deferred = deferredAll;
      int dead = 0;

      // Unsendable and unreadable bodies do not use up the budget; only dry runs and POSTs do.
      for(int i = 0; i < due.size() && budget > 0; i++)
      {final Item item = due.get(i);

        final Body.Prepared prepared = Body.gzip(new File(item.dir, RECORD));

        if(prepared.isFatal())
        {
          // The body cannot be sent: marked dead, but kept on disk.
          item.entry.dead(now, 0, prepared.fatalReason);
          QueueStore.save(item.entry);
          GxNetLog.nonfatal(GxNetLog.KIND_REJECTED,
              "record unsendable and kept: " + prepared.fatalReason);
          dead++;
        }
        else if(!prepared.isOk())
        {
          item.entry.deferred(now, "record unreadable this launch");
          QueueStore.save(item.entry);
          deferred++;
        }
        else if(!upload)
        {
          // Dry run: the body is built and signed and only logged, no POST.
          final String mac = Sig.hmacHex(prepared.bytes, GxNet.hmacKey());

          Log.i(GxNet.TAG,
              "DRY RUN would POST " + item.dir.getName()
                    + " state=" + item.state + " " + prepared.bytes.length + " B"
                    + " sig=" + (mac == null? "<no key>" : mac.substring(0, 8) + "…"));
          // A dry run counts as skipped and uses budget, so at most five records are logged per
          // sweep.
          skipped++;
          budget--;
        }
        else{budget--;
          final GxHttp.Response response = GxHttp.postReport(prepared.bytes, item.installId);

          if(response.outcome == GxHttp.Outcome.ACCEPTED)
          {item.entry.uploaded(now, response.code);
            QueueStore.save(item.entry);
            sent++;
            // A 200 with a body carries a config update.
            if(response.code == 200 && response.body != null)
            {RemoteConfigStore.store(context, RemoteConfig.parse(response.body, now));
            }}else if(response.outcome == GxHttp.Outcome.REJECTED)
          {item.entry.dead(now, response.code, response.detail);
            QueueStore.save(item.entry);
            // Permanent rejection: the record stays on disk.
            GxNetLog.nonfatal(GxNetLog.KIND_REJECTED,
                "permanent reject (" + response.detail + "); record kept on disk");
            dead++;
          }else{item.entry.deferred(now, response.detail, response.retryAfterMs);
            QueueStore.save(item.entry);
            GxNetLog.nonfatal(GxNetLog.KIND_DEFERRED, response.detail + "; retry after "
                    + ((item.entry.nextAttemptMs - now) / 60000) + " min");
            deferred++;
            // A retryable failure ends this sweep; the rest stays queued.
            break;
          }}}

      int held = 0;
      // Counted after scan and caps, so records held during this sweep are included.
      for(int i = 0; i < items.size(); i++)
      {if(!items.get(i).deleted && QueueEntry.HELD.equals(items.get(i).entry.status))
      {held++;
      }}

      // Runs after uploads, so a config stored from an accepted 200 response can make this one
      // fresh.
      refreshConfig(context, config, now);

      lastSummary = "sent=" + sent + " deferred=" + deferred + " dead=" + dead
              + " held=" + held + " skipped=" + skipped + " waiting=" + waiting
              + " dropped=" + dropped
              + (GxNet.uploadEnabled()? "" : " (dry-run)");
      Log.i(GxNet.TAG, "sweep done: " + lastSummary);
    }catch(Throwable ex)
    {
      // On failure only the exception class name reaches the summary.
      lastSummary = "failed: " + ex.getClass().getSimpleName();
      GxNetLog.internal("sweep failed; records stay on disk", ex);
    }}

  /** Walk the session directories from previous launches and classify them. */
  private static List<Item> scan(final Context context, final long now,
          final RemoteConfig config)
  {
    final List<Item> items = new ArrayList<Item>();

    // When null, the current session is still left out, because its record reads "running".
    String current = null;
    try
    {current = GxSession.get().sessionId();
    }catch(Throwable ex)
    {
      // Without the current id its directory is not skipped by name; its
      // running record is skipped further down instead.
      GxNetLog.internal("could not identify the current session; it will simply be skipped as 'running'", ex);
    }

    final File[] dirs = GxSession.sessionDirs(context);
    for(int i = 0; i < dirs.length; i++)
    {final File dir = dirs[i];

      try
      {if(current != null && current.equals(dir.getName()))
      {continue;
      }
        final QueueEntry entry = QueueStore.load(dir, now);
        final Item item = new Item(dir, entry);
        // Every loaded entry is listed before classification, so retain and the caps also see
        // records that later fail or are skipped.
        items.add(item);

        // Terminal entries need no further reading.
        if(entry.isTerminal()){continue;}

        final File record = new File(dir, RECORD);
        if(!record.isFile())
        {
          // No record file: an empty directory is removed, anything else is held.
          final File[] strays = dir.listFiles();
          // && binds before ||. The entry is held if the directory has contents, or if deleting an
          // empty one fails. A null listing still tries the delete.
          if(strays != null && strays.length != 0 || !dir.delete())
          {entry.held("no " + RECORD);
            QueueStore.save(entry);
          }else{item.deleted = true;
          }
          continue;
        }

        final java.util.Map<String, String> head = RecordPeek.read(
                record, "schema", "state", "source", "session_id", "install_id");

        item.state = str(head.get("state"));
        item.source = str(head.get("source"));
        item.sessionId = str(head.get("session_id"));
        item.installId = str(head.get("install_id"));
        // A missing state is not abnormal; such records are marked dead just below.
        item.abnormal = item.state != null && !"clean_exit".equals(item.state);

        if(item.state == null || item.sessionId == null)
        {entry.dead(now, 0, "record has no state/session_id");
          QueueStore.save(entry);
          continue;
        }
        // A running record belongs to a live session; leave it alone.
        if("running".equals(item.state))
        {continue;
        }

        // The personal flavor holds every record, whatever its source.
        if("lab".equals(item.source) || "personal".equals(GxNet.flavor()))
        {
          // Kept on disk for gxtest/gametest, never uploaded.
          entry.held("source=lab is collected by gxtest/gametest, not uploaded");
          QueueStore.save(entry);
          continue;
        }

        // Only schema 1 records can be uploaded.
        final String schema = str(head.get("schema"));
        // A missing schema passes; only a present value other than "1" is dead.
        if(schema != null && !String.valueOf(GxNet.SCHEMA_VERSION).equals(schema))
        {entry.dead(now, 0, "schema " + schema + " != 1");
          QueueStore.save(entry);
          continue;
        }

        // Both ids must pass; the install id also goes with the POST.
        if(!isUuid4(item.sessionId) || !isUuid4(item.installId))
        {
          entry.dead(now, 0, "session_id/install_id is not a lowercase uuid4");
          QueueStore.save(entry);
          continue;
        }

        // The sampling decision is stored once per record when uploading
        // is on; a dry run only reports it.
        Boolean sampled = entry.sampled;
        // Decided once: a stored decision is reused on later sweeps.
        if(sampled == null)
        {
          final boolean sample = Sampler.inSample(item.state, item.sessionId, config.sampleRate);
          sampled = Boolean.valueOf(sample);
          if(GxNet.uploadEnabled())
          {
            entry.sampled = sampled;
            if(!sample)
            {entry.notSampled("clean_exit outside the " + ((int) (config.sampleRate * 100.0)) + "% sample");
            }
            QueueStore.save(entry);
          }else if(!sample)
          {GxNetLog.note("dry run: " + dir.getName() + " would be outside the "
                      + ((int) (config.sampleRate * 100.0)) + "% clean-exit sample");
          }}

        // In a dry run the decision is not stored, so it is taken again on each sweep.
        if(!sampled.booleanValue())
        {continue;
        }

        // Uploadable only after every check above has passed.
        item.uploadable = true;
      }
      catch(Throwable ex)
      {
        // One bad directory is skipped, not fatal to the whole sweep.
        try
        {GxNetLog.internal("could not classify " + safeName(dir), ex);
        }catch(Throwable ignored){}
      }}

    return items;
  }

  /**
   * Deletes uploaded and not-sampled records older than seven days,
   * counted from the upload time, or first sight when there is none.
   *
   * @return how many records were deleted
   */
  private static int retain(final List<Item> items, final long now)
  {
    int deleted = 0;
    for(int i = 0; i < items.size(); i++)
    {final Item item = items.get(i);

      final QueueEntry entry = item.entry;

      if(!QueueEntry.UPLOADED.equals(entry.status) && !QueueEntry.NOT_SAMPLED.equals(entry.status))
      {continue;
      }
      final long agedFrom = entry.uploadedMs > 0? entry.uploadedMs : entry.firstSeenMs;
      // Seven days is 604,800,000 ms; a record must be strictly older. A missing timestamp keeps
      // the record.
      if(agedFrom <= 0 || now - agedFrom <= GxNet.RETAIN_UPLOADED_MS)
      {continue;
      }
      if(delete(item))
      {deleted++;
      }}
    return deleted;
  }

  /**
   * Cap PENDING records at 50, dropping the oldest.
   *
   * @return how many were deleted
   */
  private static int capPending(final List<Item> items)
  {
    final List<Item> pending = new ArrayList<Item>();
    for(int i = 0; i < items.size(); i++)
    {final Item item = items.get(i);

      if(!item.deleted && item.entry.isPending())
      {pending.add(item);
      }}

    // Pending includes running and not-yet-due records. With 53 pending, the 3 oldest by first
    // sight go.
    if(pending.size() <= GxNet.MAX_PENDING)
    {return 0;}

    Collections.sort(pending, OLDEST_FIRST);
    final int overflow = pending.size() - GxNet.MAX_PENDING;

    int deleted = 0;
    for(int i = 0; i < overflow; i++)
    {if(delete(pending.get(i))){deleted++;}}

    if(deleted > 0)
    {GxNetLog.nonfatal(GxNetLog.KIND_OVERFLOW, "queue over 50; dropped " + deleted + " oldest pending record(s)");
    }

    // Failed deletions stay counted as pending, so the next sweep tries again.
    if(deleted < overflow)
    {GxNetLog.nonfatal(GxNetLog.KIND_OVERFLOW, "queue over 50 but " + (overflow - deleted) + " record(s) could not be deleted");
    }

    return deleted;
  }

  /**
   * Cap the dead/held store at 50, dropping the oldest. These terminal
   * records are not counted against the pending cap, so they get their own.
   *
   * @return how many records were deleted
   */
  private static int capKept(final List<Item> items)
  {
    final List<Item> kept = new ArrayList<Item>();
    for(int i = 0; i < items.size(); i++)
    {final Item item = items.get(i);
      if(!item.deleted && item.entry.isKeptForever())
      {kept.add(item);
      }}

    if(kept.size() <= GxNet.MAX_KEPT)
    {return 0;}

    Collections.sort(kept, OLDEST_FIRST);
    final int overflow = kept.size() - GxNet.MAX_KEPT;
    int deleted = 0;
    for(int i = 0; i < overflow; i++)
    {if(delete(kept.get(i)))
    {deleted++;
    }}

    if(deleted > 0)
    {GxNetLog.nonfatal(GxNetLog.KIND_OVERFLOW, "kept-record store over 50; deleted " + deleted + " oldest");
    }

    if(deleted < overflow)
    {GxNetLog.nonfatal(GxNetLog.KIND_OVERFLOW, "kept-record store over 50 but "
                    + (overflow - deleted) + " record(s) could not be deleted");
    }

    return deleted;
  }

  /**
   * Sets item.deleted only when the whole tree went, so later steps still see a partly deleted
   * directory.
   */
  private static boolean delete(final Item item)
  {try
  {final boolean deleted = deleteTree(item.dir, 0);
    item.deleted = deleted;
    if(!deleted)
    {GxNetLog.internal("could not delete " + item.dir.getName()
             + "; local cleanup is not reclaiming space", null);
    }
    return deleted;
  }catch(Throwable ex)
    {GxNetLog.internal("could not delete " + item.dir.getName(), ex); }
    return false;}

  /** Recursive delete, at most four levels below the given directory. */
  private static boolean deleteTree(final File dir, final int depth){
    if(dir == null)return false;

    // The root is depth 0; anything nested deeper than four levels stays and makes the delete
    // fail.
    if(depth > 4)return false;

    boolean ok = true;
    final File[] children = dir.listFiles();

    if(children != null)
    {for(int i = 0; i < children.length; i++)
    {ok &= children[i].isDirectory()? deleteTree(children[i], depth + 1) : children[i].delete();}}
    // The directory delete fails while any child remains.
    return dir.delete() && ok;
  }

  /** Cheap lowercase uuid4 shape test: the record header may not be trusted. */
  static boolean isUuid4(final String text)
  {
    if(text == null || text.length() != 36)
    {return false;
    }
      for(int i = 0; i < 36; i++)
      {final char c = text.charAt(i);

        // Hyphens go at 8, 13, 18 and 23, version '4' at 14, variant 8, 9, a or b at 19. Uppercase
        // hex fails.
        if(i == 8 || i == 13 || i == 18 || i == 23)
        {
          if(c != '-'){return false;}
        }else if(i == 14)
        {
          if(c != '4'){return false;}
        }else if(i == 19)
        {
          if(c != '8' && c != '9' && c != 'a' && c != 'b')
          {return false;}
        }else if((c < '0' || c > '9') && (c < 'a' || c > 'f'))
        {return false;}
      }
    return true;
  }

  /** Fetches the remote config when uploading is on, the current config is stale and the device is online. */
  private static void refreshConfig(final Context context, final RemoteConfig config, final long now)
  {try
  {if(!GxNet.uploadEnabled())
  {return;
  }

    // Only a stale config is fetched again.
    if(!config.stale(now))
    {return;}

    if(!GxHttp.online(context))
    {GxNetLog.nonfatal(GxNetLog.KIND_CONFIG, "offline; current config kept");
      return;
    }

    final GxHttp.Response response = GxHttp.getConfig(configQuery(context));

    if(response.outcome == GxHttp.Outcome.ACCEPTED && response.body != null)
    {RemoteConfigStore.store(context, RemoteConfig.parse(response.body, now));
    }
    else if(response.outcome == GxHttp.Outcome.ACCEPTED)
      {GxNetLog.note("config: empty response; defaults kept");
    }
    else GxNetLog.nonfatal(GxNetLog.KIND_CONFIG, response.detail + "; current defaults kept");
    }
    catch(Throwable ex)
    {
    // Only the exception's class name is reported.
      GxNetLog.nonfatal(GxNetLog.KIND_CONFIG, "config refresh failed ("
                        + ex.getClass().getSimpleName() + "); defaults kept");
    }}

  /**
   * Optional device params for the config GET, read from the current
   * session's session.json header. Values are URL-encoded and capped at
   * 96 characters; missing values are left out, and a failure only means
   * asking without them.
   */
  private static String configQuery(final Context context)
  {
    String versionName = null;
    String model = null;
    String gpu = null;

    try
    {
      final File dir = GxSession.get().sessionDir();
      final File record = dir == null? null : new File(dir, RECORD);

      if(record != null && record.isFile())
      {
        final java.util.Map<String, String> head = RecordPeek.read(record,
              "build.version_name", "device.model",
              "gpu.vk_driver_name", "gpu.vk_driver_version");
        versionName = str(head.get("build.version_name"));
        model = str(head.get("device.model"));
        final String driverName = str(head.get("gpu.vk_driver_name"));
        final String driverVersion = str(head.get("gpu.vk_driver_version"));
        // Either part alone is used; both are joined with a space.
        gpu = driverName == null? driverVersion
                : (driverVersion == null? driverName : driverName + " " + driverVersion);
      }
    }
    catch(Throwable ex)
    {GxNetLog.internal("config query params unavailable; asking without them", ex);
    }

    final StringBuilder query = new StringBuilder(96);
    append(query, "vn", versionName);
    append(query, "model", model);
    append(query, "gpu", gpu);

    return query.toString();
  }

  private static void append(final StringBuilder query, final String key, final String value)
  {
    if(value == null || value.isEmpty())
    {return;
    }
    try
    {
      if(query.length() > 0){query.append('&');}
      // The cap applies before encoding, so the encoded value can run longer than 96 characters.
      final String capped = value.length() > 96? value.substring(0, 96) : value;
      query.append(key).append('=').append(URLEncoder.encode(capped, "UTF-8"));
    }
    catch(Throwable ex)
    {}
  }

  private static String safeName(final File dir)
  {try
  {final String name = dir == null? null : dir.getName();
    return name == null? "?" : name;
  }catch(Throwable ex){return "?";}}

  private static String str(final String text)
  {
    // Maps the literal " null" and the empty string to null.
    if(text == null || RecordPeek.NULL.equals(text))
    {return null;
    }
    return text.isEmpty()? null : text;
  }

  private static final class Item
  {
    final File dir;
    final QueueEntry entry;

    String state;
    String source;
    String sessionId;
    String installId;
    boolean abnormal;
    boolean uploadable;
    boolean deleted;

    Item(final File dir, final QueueEntry entry)
    {
      this.dir = dir;
      this.entry = entry;
    }
  }
}
