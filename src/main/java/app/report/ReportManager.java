/*
 * Queues analytics events and decides when to send them. Each new event goes through shouldSend,
 * which needs network and otherwise defers to the policy held by the inner PolicyScheduler. When
 * sending is not due and more than threshold events are cached, b() writes them to the store
 * helper instead. sendLogs either starts an Uploader with no message when storeHelper.h() is true,
 * or builds a LogMessage from parsed stored bytes plus cached events. The single-letter overloads
 * a, b and c also take settings that reconfigure PolicyScheduler, the monitor level and
 * encryption.
 */
package app.report;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.ReportPolicy;

public final class ReportManager
  implements EventProcessor, UploadCallback, com.umeng.analytics.onlineconfig.c
{
  private Context context;
  private EventCache eventCache = null;
  private com.umeng.analytics.h storeHelper = null;
  private SessionTracker sessionTracker = null;
  private DataMonitor dataMonitor = new DataMonitor();
  private PolicyScheduler policyScheduler = null;
  private int threshold = 10;
  private int encryptMode;

  public ReportManager(Context context) {
    this.context = context;
    this.eventCache = new EventCache(context);
    this.sessionTracker = new SessionTracker(context);
    this.storeHelper = com.umeng.analytics.h.a(context);
    this.dataMonitor.setLevel(this.storeHelper.d());
    // Must come after the storeHelper assignment, because the PolicyScheduler constructor reads
    // its settings through ReportManager.this.storeHelper.
    this.policyScheduler = new PolicyScheduler();

    this.encryptMode = this.storeHelper.d(-1);
  }

  public void a() {
    if (DeviceUtil.isNetworkAvailable(this.context))
      sendLogs();
    else if (LogUtil.DEBUG)
      LogUtil.info("MobclickAgent", "network is unavailable");
  }

  public void a(LogEvent event)
  {
    // A null event adds nothing but still runs the send check, with isSession false.
    if (event != null) {
      this.eventCache.add(event);
    }
    trySendOnCondition(event instanceof Session);
  }

  public void b(LogEvent event) {
    this.eventCache.add(event);
  }

  public void b() {
    // Runs only with cached events. A null build or serialization stores nothing, and an
    // OutOfMemoryError also calls storeHelper.g().
    if (this.eventCache.size() > 0)
      try {
        LogMessage msg = buildMessage(new int[0]);
        byte[] data = serializeMessage(msg);
        if (data != null)
          this.storeHelper.a(data);
      }
      catch (Throwable e) {
        if ((e instanceof OutOfMemoryError))
          this.storeHelper.g();
        if (e != null)
          e.printStackTrace();
      }
  }

  public void c()
  {
    LogMessage msg = buildMessage(new int[0]);
    sendMessage(msg);
  }

  private void trySendOnCondition(boolean isSession) {
    // Example: with threshold 10, an 11th cached event while sending is not due makes b() write
    // the cache to storage.
    if (shouldSend(isSession)) {
      sendLogs();
    }
    else if (overThreshold())
      b();
  }

  private void scheduleReport(int latentMillis)
  {
    // Elapsed seconds, as buildMessage turns latentMillis into seconds beside it.
    int latentSecond = (int)((System.currentTimeMillis() - this.sessionTracker.getLastReportTime()) / 1000);
    // Passing two values makes buildMessage attach latency: for example, latentMillis 90000 and 45
    // elapsed seconds give LatencyInfo(90, 45).
    LogMessage msg = buildMessage(new int[] { latentMillis, latentSecond });
    sendMessage(msg);

    com.umeng.analytics.f.a(new DelayedReportTask(this), latentMillis);
  }

  private void sendMessage(LogMessage msg) {
    if (msg != null) {
      StampManager stamp = StampManager.getInstance(this.context);
      // The stamp is prepared before it is set on the message, and finish runs only after
      // serialization succeeds and the envelope is handed to the helper.
      stamp.prepare();
      msg.setStamp(stamp.getStamp());
      byte[] headerBody = serializeMessage(msg);
      if (headerBody != null) {
        byte[] envelope = (isEncrypted() ? EnvelopeFactory.createEncrypted(this.context, AnalyticsConfig.getAppkey(this.context), headerBody) : EnvelopeFactory.create(this.context, AnalyticsConfig.getAppkey(this.context), headerBody)).toByteArray();
        com.umeng.analytics.h helper = com.umeng.analytics.h.a(this.context);

        helper.g();
        helper.b(envelope);
        stamp.finish();
      }
    }
  }

  protected LogMessage buildMessage(int... latentSeconds)
  {
    try
    {
      LogMessage msg = null;
      if (TextUtils.isEmpty(AnalyticsConfig.getAppkey(this.context))) {
        LogUtil.error("MobclickAgent", "Appkey is missing ,Please check AndroidManifest.xml");
        return null;
      }
      byte[] headerBody = com.umeng.analytics.h.a(this.context).f();
      if (headerBody != null) {
        msg = parseMessage(headerBody);
      }
      // Returns null only when there is neither parsed stored data nor any cached event; either
      // one alone is enough to build a message.
      if ((msg == null) && (this.eventCache.size() == 0)) {
        return null;
      }
      boolean hasPageViews = false;
      if (msg == null) {
        msg = new LogMessage();
      }
      this.eventCache.writeTo(msg);

      if ((LogUtil.DEBUG) && (msg.hasSessions())) {
        hasPageViews = false;
        for (Session session : msg.getSessions()) {
          if (session.getPageCount() > 0) {
            hasPageViews = true;
          }
        }
        if (!hasPageViews) {
          LogUtil.warn("MobclickAgent", "missing Activities or PageViews");
        }
      }

      // process may return a different object, so its result replaces msg.
      msg = this.dataMonitor.process(this.context, msg);

      if ((latentSeconds != null) && (latentSeconds.length == 2)) {
        ControlInfo control = new ControlInfo();
        control.setLatency(new LatencyInfo(latentSeconds[0] / 1000, latentSeconds[1]));
        msg.setControl(control);
      }

      return msg;
    }
    catch (Exception e) {
      // Any exception is logged, the store helper's g() is called, and null is returned.
      LogUtil.error("MobclickAgent", "Fail to construct message ...", e);
      com.umeng.analytics.h.a(this.context).g();
    }return null;
  }

  private LogMessage parseMessage(byte[] msgBytes)
  {
    if (msgBytes != null) {
      try {
        LogMessage msg = new LogMessage();
        new MessageDecoder().decode(msg, msgBytes);
        return msg;
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }
    return null;
  }

  private byte[] serializeMessage(LogMessage msg) {
    byte[] data = null;
    if (msg != null) {
      try {
        // On failure data stays null, and callers then skip storing or sending.
        byte[] encoded = new MessageEncoder().encode(msg);
        if (LogUtil.DEBUG) {
          LogUtil.info("MobclickAgent", msg.toString());
        }
        data = encoded;
      }
      catch (Exception e) {
        LogUtil.error("MobclickAgent", "Fail to serialize log ...", e);
      }
    }
    return data;
  }

  private boolean shouldSend(boolean isSession) {
    // The checks run in order: no network never sends, a pending activation always sends, and
    // debug builds on Wi-Fi always send. Only after these does the freshly refreshed policy
    // decide.
    if (!DeviceUtil.isNetworkAvailable(this.context)) {
      if (LogUtil.DEBUG)
        LogUtil.info("MobclickAgent", "network is unavailable");
      return false;
    }
    if (this.sessionTracker.needsActivation()) {

      return true;
    }

    if ((LogUtil.DEBUG) && (DeviceUtil.isWifiConnected(this.context))) {
      return true;
    }

    return this.policyScheduler.getPolicy().a(isSession);
  }

  private boolean overThreshold()
  {
    // The test is strictly greater: 10 cached events with threshold 10 don't trigger a store, but
    // 11 do.
    return this.eventCache.size() > this.threshold;
  }

  private void sendLogs() {
    try {
      if (this.sessionTracker.needsActivation()) {
        // The activation event is queued first, so it is in the cache before either upload branch
        // runs.
        this.eventCache.add(new ActivationEvent(this.sessionTracker.getActivationData()));
      }
      // When storeHelper.h() is true, the Uploader is sent with no message set; otherwise a
      // message is built, and an empty build ends the call with a debug log.
      if (this.storeHelper.h()) {
        Uploader uploader = new Uploader(this.context, this.sessionTracker);
        uploader.setCallback(this);
        if (this.dataMonitor.isActive()) {
          uploader.setMonitored(true);
        }
        uploader.send();
      } else {
        LogMessage msg = buildMessage(new int[0]);
        if (msg == null) {
          LogUtil.debug("MobclickAgent", "No data to report");
          return;
        }
        Uploader uploader = new Uploader(this.context, this.sessionTracker);
        uploader.setCallback(this);
        if (this.dataMonitor.isActive()) {
          uploader.setMonitored(true);
        }
        uploader.setMessage(msg);
        uploader.setEncrypt(isEncrypted());
        uploader.send();
      }
    } catch (Throwable e) {
      if ((e instanceof OutOfMemoryError))
        this.storeHelper.g();
      if (e != null)
        e.printStackTrace();
    }
  }

  private boolean isEncrypted()
  {
    boolean encrypt = false;
    // Example: mode -1 copies AnalyticsConfig.sEncrypt, mode 1 forces true, and 0 or any other
    // value gives false.
    switch (this.encryptMode) {
    case -1:
      encrypt = AnalyticsConfig.sEncrypt;
      break;
    case 1:
      encrypt = true;
    }

    return encrypt;
  }

  private void reportDelayed(int delay)
  {
    scheduleReport(delay);
  }

  public void a(int latentWindow, long delayInMillis)
  {
    // latentWindow becomes limitA and delayInMillis, cast to int, becomes limitB; createPolicy
    // later uses these as its mode and count.
    this.policyScheduler.setLimits(latentWindow, (int)delayInMillis);
  }

  public void a(int policy)
  {
    // Values outside 0 to 3 are ignored, which leaves the monitor level and the scheduler count
    // unchanged.
    if ((policy < 0) || (policy > 3))
      return;
    this.dataMonitor.setLevel(policy);
    this.policyScheduler.setCount(policy);
  }

  public void b(int sessionMillis)
  {
    // Windows of zero or below are ignored; setWindow clamps the rest to 30 minutes.
    if (sessionMillis <= 0) {
      return;
    }
    this.policyScheduler.setWindow(sessionMillis);
  }

  public void c(int mode)
  {
    this.encryptMode = mode;
  }

  /**
   * Picks the ReportPolicy that shouldSend consults, re-evaluating it on every getPolicy call from
   * count, window and the two limits.
   */
  public class PolicyScheduler
  {
    /**
     * 57,600,000 ms is 16 hours, the gap since the last report beyond which a launch delay
     * applies.
     */
    private final long windowMs = 57600000L;
    private final int retryMs = 60000;
    private final int maxWindowMs = 1800000;
    private ReportPolicy.g policy;
    private int window;
    private int count;
    private int limitA;
    private int limitB;
    private boolean dirty;

    public PolicyScheduler()
    {
      this.dirty = false;
      this.count = ReportManager.this.storeHelper.d();
      int delay = ReportManager.this.storeHelper.e();
      // The window comes from the store helper, else from AnalyticsConfig.sLatentWindow, else
      // defaults to 60000 ms; values from the first two sources are clamped to maxWindowMs.
      if (delay > 0)
        this.window = clampWindow(delay);
      else if (AnalyticsConfig.sLatentWindow > 0)
        this.window = clampWindow(AnalyticsConfig.sLatentWindow);
      else {
        this.window = 60000;
      }
      // storeHelper.c() must return at least two ints: index 0 becomes limitA and index 1 becomes
      // limitB.
      int[] params = ReportManager.this.storeHelper.c();
      this.limitA = params[0];
      this.limitB = params[1];
    }

    protected void refreshPolicy()
    {
      // A positive count always ends with a ReportPolicy.a_2, reusing the current one only while
      // its a() returns true.
      if (this.count > 0) {
        boolean isValidated = (this.policy instanceof ReportPolicy.a_2) ? this.policy.a() : false;

        this.policy = (isValidated ? this.policy : new ReportPolicy.a_2(ReportManager.this.sessionTracker, ReportManager.this.dataMonitor));
      }
      else
      {
        boolean isValidated = (this.policy instanceof ReportPolicy.b) ? this.policy.a() : false;

        // A current ReportPolicy.b is kept while its a() returns true; if not, either a launch
        // delay or createPolicy decides the new policy.
        if (!isValidated) {
          if (shouldDelayForLaunch()) {
            String deviceKey = EnvelopeFactory.getDeviceKey(ReportManager.this.context);
            // The delay from b.a(window, deviceKey) goes both to the new policy and to
            // reportDelayed, which sends now and passes a follow-up task to f.a.
            int delay = com.umeng.analytics.b.a(this.window, deviceKey);
            this.policy = new ReportPolicy.b(delay);
            ReportManager.this.reportDelayed(delay);
          } else {
            this.policy = createPolicy(this.limitA, this.limitB);
          }
        }
      }

      this.dirty = false;
    }

    protected boolean shouldDelayForLaunch()
    {
      // True only when storeHelper.h() is false, no activation is pending, and more than 16 hours
      // have passed since the last report.
      return (!ReportManager.this.storeHelper.h()) && (!ReportManager.this.sessionTracker.needsActivation()) && (System.currentTimeMillis() - ReportManager.this.sessionTracker.getLastReportTime() > this.windowMs);
    }

    public ReportPolicy.g getPolicy()
    {
      refreshPolicy();
      return this.policy;
    }

    /**
     * Mode 0 gives g, 1 gives c, 4 gives f, 5 gives h, and 6 gives d with count; 2, 3 and any
     * other value give c.
     */
    private ReportPolicy.g createPolicy(int mode, int count) { ReportPolicy.g policy = null;

      switch (mode) {
      case 0:
        policy = new ReportPolicy.g();
        break;
      case 1:
        policy = new ReportPolicy.c();
        break;
      case 6:
        policy = new ReportPolicy.d(ReportManager.this.sessionTracker, count);
        break;
      case 5:
        policy = new ReportPolicy.h(ReportManager.this.context);
        break;
      case 4:
        policy = new ReportPolicy.f(ReportManager.this.sessionTracker);
        break;
      case 2:
      case 3:
      default:
        policy = new ReportPolicy.c();
      }

      return policy;
    }

    private int clampWindow(int window) {
      // Example: 3,600,000 becomes 1,800,000, while smaller values, zero and negatives pass
      // through unchanged.
      return window > this.maxWindowMs ? this.maxWindowMs : window;
    }

    protected void markDirty() {
      this.dirty = true;
    }

    public void setWindow(int window)
    {
      this.window = clampWindow(window);
      markDirty();
    }

    public void setCount(int count) {
      this.count = count;
      markDirty();
    }

    public void setLimits(int limitA, int limitB) {
      this.limitA = limitA;
      this.limitB = limitB;
      markDirty();
    }
  }
}
