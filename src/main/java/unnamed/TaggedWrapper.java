/*
 * Wraps one of many unrelated objects in a single class whose integer kind records which object
 * the delegate field holds, so that one type can stand in for menu callbacks, content info, image
 * planes, secure sessions, typefaces, network cooldowns and more. Each constructor sets kind and
 * delegate together, and each method casts delegate to the type it needs, so a method works only
 * on an instance built for that role; any other instance fails with a ClassCastException. The
 * shared static state is the lazily created sInstance, the kind 1 BRADFORD_MATRIX, the default
 * display options and a few factory constants.
 */
package unnamed;

import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.Image;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.NoSuchPaddingException;

public final class TaggedWrapper
    implements
    ActionCallback, Clearable, Session, Provider, Invalidator, Supplier, Dispatcher, Holder {
  // Selects which wrapped object this instance carries and how it behaves.
  public final int kind;
  /**
   * Its runtime type follows from the constructor used; methods cast it without checking kind.
   */
  public Object delegate;
  /**
   * Created on first call to getInstance and reused afterwards.
   */
  public static TaggedWrapper sInstance;
  public static final DisplayOptions DEFAULT_SETTINGS;
  public static final TaggedWrapper BRADFORD_MATRIX;

  /**
   * Synchronized so that concurrent first calls cannot create two instances; the singleton has
   * kind 0 and a null delegate.
   */
  public static synchronized TaggedWrapper getInstance() {
    TaggedWrapper instance = sInstance;
    if (instance == null) {
      instance = new TaggedWrapper(0, false);
      sInstance = instance;
    }
    return instance;
  }

  /**
   * The cooldown end time is written into the message and also passed as an argument; getClass
   * only forces a NullPointerException when core is null.
   */
  public static DownloadException rateLimitedResult(
      ReleaseSource core, long value) {
    core.getClass();
    return new DownloadException(
        "github-releases is in a persisted rate-limit cooldown until " + value,
        ErrorKind.RateLimited,
        ListUtils.listOf(""),
        false,
        null,
        value,
        null,
        160);
  }

  /**
   * Locale.ROOT keeps the suffix the same on every device locale, e.g. hash "abc" with constant
   * FOO gives "abc_foo".
   */
  public static String cacheKey(String sysHash, RequestInfo kind) {
    String suffix = kind.name().toLowerCase(Locale.ROOT);
    suffix.getClass();
    return sysHash + "_" + suffix;
  }

  /**
   * Stores the supplier only while the target's delegate is still empty; a second assignment goes
   * to Failures.illegalState instead.
   */
  public static void assignOnce(TaggedWrapper target, Supplier supplier) {
    if (((Supplier) target.delegate) == null) {
      target.delegate = supplier;
    } else {
      Failures.illegalState();
    }
  }

  @Override
  public void dispatchChanged(final MenuModel node, boolean trueIfInfoLeavesElseLeaves) {
    // For a submenu the whole root menu is closed before the change is forwarded.
    if (node instanceof SubMenuModel) {
      ((SubMenuModel) node).parentMenu.getRootMenu().close(false);
    }

    ActionCallback parentCallback = ((ActionMenuHost) delegate).callback;
    if (parentCallback != null) {
      // The host's callback may be null, in which case the change is dropped.
      parentCallback.dispatchChanged(node, trueIfInfoLeavesElseLeaves);
    }
  }

  @Override
  public boolean canHandle(MenuModel info) {
    ActionMenuHost tree = (ActionMenuHost) delegate;
    // The host's own root menu yields false; every other menu is cast to SubMenuModel, so it must
    // be one, and is only handled when a callback exists and accepts it.
    if (info != tree.menu) {
      MenuEntry item = ((SubMenuModel) info).item;
      ActionCallback decorator = tree.callback;
      return decorator != null && decorator.canHandle(info);
    }
    return false;
  }

  public ResultFuture createFuture() {
    EmojiLoader loader = EmojiLoader.get();
    // Load state 1 returns an already completed true result; otherwise the future starts at FALSE
    // and is handed to a LoadCallback registered with the loader.
    if (loader.getLoadState() == 1) {
      return new CompletedFuture(true);
    } else {
      SettableResult future = FutureFactory.create(Boolean.FALSE);
      loader.registerInitCallback(new LoadCallback(future, this));
      return future;
    }
  }

  @Override
  public ClipData getClip2() {
    return ((ContentInfo) delegate).getClip();
  }

  /**
   * Locks this wrapper and then the editor, so a build cannot run while another thread holds the
   * editor.
   */
  public synchronized KeysetSnapshot snapshot() {
    KeysetEditor aeadProtoSerialization = (KeysetEditor) this.delegate;
    synchronized (aeadProtoSerialization) {
      return KeysetSnapshot.fromKeyset((KeysetData)
          ((KeysetBuilder) aeadProtoSerialization.builder).build());
    }
  }

  /**
   * Returns null when the resource cannot be loaded, the base typeface when there are no variation
   * axes, and otherwise a variant made by applying settings to a cached Paint.
   */
  public Typeface createTypeface(FontEntry entry) {
    Context context = (Context) this.delegate;
    Typeface resource;

    if (entry instanceof FontEntry) {
      resource = FontResources.load(context, entry.resourceId);
    } else {
      resource = null;
    }

    Typeface result = null;

    if (resource != null) {
      Typeface baseTypeface = resource;
      List axes = entry.variations.settings;

      if (axes.isEmpty()) {
        result = baseTypeface;
      } else {
        // The Paint is created once and put back into PaintCache for later calls.
        Paint paint = (Paint) PaintCache.PAINT.get();
        if (paint == null) {
          paint = new Paint();
          PaintCache.PAINT.set(paint);
        }
        // Clears settings left from an earlier call before the new base typeface is set.
        paint.setFontVariationSettings(null);
        paint.setTypeface(baseTypeface);

        ScreenDensity defaults = Densities.of(context);

        int userSetWeight = 0;
        // fontWeightAdjustment exists only from API 31, and Integer.MAX_VALUE there means the user
        // set no adjustment, so userSetWeight stays 0.
        if (Build.VERSION.SDK_INT >= 31) {
          if (context.getResources().getConfiguration().fontWeightAdjustment != Integer.MAX_VALUE) {
            userSetWeight = context.getResources().getConfiguration().fontWeightAdjustment;
          }
        }

        String variationSettings;
        if (userSetWeight == 0) {
          // Without a user weight, each axis is formatted against the context's screen density and
          // joined into one settings string.
          variationSettings = TextJoin.join(axes, null, new VariationFormatter(defaults), 31);
        } else if (axes.size() > 0) {
          axes.get(0).getClass();
          // A user weight combined with explicit axes is reported as unsupported and returns null,
          // since result has not been set yet.
          Problems.reportUnsupported();
          return result;
        } else {
          float weight = Ranges.clampFloat(userSetWeight + 400.0F, 1.0F, 1000.0F);
          String separator;
          if (axes.isEmpty()) {
            separator = "";
          } else {
            separator = "" + ",";
          }
          variationSettings = separator + weight;
        }

        paint.setFontVariationSettings(variationSettings);
        // Reading the typeface back from the Paint yields the variant carrying the new settings.
        result = paint.getTypeface();
      }
    }
    return result;
  }

  @Override
  public String toString() {
    // Kind 1 prints "Bradford", kind 17 prints the wrapped ContentInfo, and every other kind falls
    // back to Object.toString.
    switch (kind) {
      default:
        return super.toString();
      case 1:
        return "Bradford";
      case 17:
        return "ContentInfoCompat{" + ((ContentInfo) delegate) + "}";

    }
  }

  public TaggedWrapper(final int i) {
    this.kind = i;
    // Kind 4 builds a composite info source, kind 18 an empty ValueHolder, and every other kind a
    // composite info factory.
    switch (i) {
      case 4: {
        // Static reads kept for class initialization.
        final ProtoRuntime runtime = ProtoRuntime.INSTANCE;
        InfoSource[] sources = new InfoSource[] { GeneratedInfoSource.INSTANCE, SIZE_POOL };
        CompositeInfoSource infoSource = new CompositeInfoSource(18, sources);
        Charset charset = ProtoCharsets.DEFAULT_CHARSET;
        delegate = infoSource;
        break;
      }
      case 18:
        this.delegate = new ValueHolder();
        break;
      default: {
        Class<?> memoryClass = PlatformSupport.memoryClass;
        InfoFactory descriptorFactory;
        try {
          // The descriptor-based factory is looked up by class name at runtime; any failure, such
          // as the class being absent, falls back to FALLBACK_FACTORY.
          descriptorFactory = (InfoFactory) Class
              .forName("com.google.crypto.tink.shaded.protobuf.DescriptorMessageInfoFactory")
              .getDeclaredMethod("getInstance", null).invoke(null, null);
        } catch (Exception e) {
          descriptorFactory = FALLBACK_FACTORY;
        }
        // The generated factory comes first in the array, ahead of the descriptor one.
        InfoFactory[] factories = new InfoFactory[] { BasicInfoFactory.GENERATED, descriptorFactory };
        CompositeInfoFactory composite = new CompositeInfoFactory();
        composite.factories = factories;
        Charset charset = InternalCharsets.DEFAULT_CHARSET;
        delegate = composite;
        break;
      }
    }
  }

  public static final Object LOCK =
      new Object();

  public static final BasicInfoFactory FALLBACK_FACTORY =
      new BasicInfoFactory(1);

  public static final IndexedInfoSource SIZE_POOL = new IndexedInfoSource(28);

  @Override
  public int getSource2() {
    return ((ContentInfo) delegate).getSource();
  }

  /**
   * Leaves delegate null, which is the empty state that assignOnce and get test for.
   */
  public TaggedWrapper(int i, boolean ignored) {
    kind = i;
  }

  public TaggedWrapper(Context context, int i) {
    kind = i;
    // Kind 8 stores a private preferences file of cooldown entries; other kinds keep only the
    // application context rather than the context that was passed in.
    switch (i) {
      case 8:
        delegate = context.getApplicationContext().getSharedPreferences("apk_network_cooldowns", 0);
        return;
      default:
        delegate = context.getApplicationContext();
        return;
    }
  }

  public TaggedWrapper(int i, Object value) {
    kind = i;
    delegate = value;
  }

  public TaggedWrapper(TextView view) {
    kind = 26;
    delegate = new TextViewHelper(view);
  }

  public TaggedWrapper(EditText text) {
    kind = 25;
    delegate = new EditTextHelper(text);
  }

  /**
   * getClass is a null check, so a null info fails here instead of later.
   */
  public TaggedWrapper(ContentInfo info) {
    kind = 17;
    info.getClass();
    delegate = info;
  }

  public TaggedWrapper(KeysetConfig config) {
    kind = 2;
    Context baseContext = (Context) config.context;
    String keysetName = (String) config.keysetName;
    String keysetPrefName = (String) config.prefFileName;
    // A null keysetName fails here, before any preferences are touched.
    if (keysetName == null) {
      Arguments.fail("keysetName cannot be null");
      throw null;
    }
    Context context = baseContext.getApplicationContext();
    if (keysetPrefName == null) {
      PreferenceManager.getDefaultSharedPreferences(context).edit();
    } else {
      context.getSharedPreferences(keysetPrefName, 0).edit();
    }

    // The delegate becomes the editor supplied by the config.
    this.delegate = (KeysetEditor) config.keysetEditor;
  }

  public void flushPending() {
    ((FragmentHostOwner) delegate).fragmentManager.executePendingActions();
  }

  /**
   * Stored end times default to 0; an absent or expired entry gives null and an expired one is
   * removed asynchronously, e.g. stored 5000 at now 6000 gives null, at now 4000 gives 5000.
   */
  public Long getCooldown(
      String systemSpoofHash,
      RequestInfo kind,
      long nowMs) {
    kind.getClass();
    final String key = cacheKey(systemSpoofHash, kind);
    SharedPreferences prefs = (SharedPreferences) delegate;
    final long until = prefs.getLong(key, 0);
    if (until <= nowMs) {
      if (until != 0) {
        prefs.edit().remove(key).apply();
      }
      return null;
    }
    return until;
  }

  /**
   * Returns the end time actually stored, and commit writes it synchronously so an immediate
   * getCooldown sees it.
   */
  public long putCooldown(
      String systemSpoofHash,
      RequestInfo kind,
      Long retryAtMs,
      long nowMs) {
    systemSpoofHash.getClass();
    kind.getClass();
    final long floorMs = 60_000L;
    final long ceilMs = 3_600_000L;
    // Without a server retry time the cooldown defaults to one minute from now.
    final long requestedMs = retryAtMs != null ? retryAtMs : floorMs + nowMs;
    // Bounds the time to between one second and one hour ahead, e.g. at now 0 a retry of 7,200,000
    // becomes 3,600,000, one of 500 becomes 1000, and null becomes 60,000.
    final long appliedMs = Ranges.clampLong(
        requestedMs, nowMs + 1000, ceilMs + nowMs);
    SharedPreferences prefs = (SharedPreferences) delegate;
    prefs.edit().putLong(cacheKey(systemSpoofHash, kind), appliedMs).commit();
    return appliedMs;
  }

  public void removeCooldown(
      String systemSpoofHash,
      RequestInfo kind) {
    systemSpoofHash.getClass();
    kind.getClass();
    SharedPreferences prefs = (SharedPreferences) delegate;
    prefs.edit().remove(cacheKey(systemSpoofHash, kind)).apply();
  }

  public void ensureReady() {
    ((StartupTask) this.delegate).getClass();
  }

  @Override
  public void deliverActivityResult(Object output) {
    ResultRecord result = (ResultRecord) output;
    FragmentHub fragmentManager =
        (FragmentHub) delegate;
    // Results are matched to launches in order, oldest first; with no recorded launch the result
    // is logged and dropped.
    final LaunchedRequest requestSnapshot = (LaunchedRequest) fragmentManager.launchedRequests.pollFirst();
    if (requestSnapshot == null) {
      Log.w("FragmentManager", "No Activities were started for result for " + this);
      return;
    }

    final String fragmentWho = requestSnapshot.who;
    final int startedRequestCode = requestSnapshot.requestCode;
    // The fragment is looked up by its who string, and an unknown one only causes a warning.
    HostedFragment fragment = fragmentManager.store.findByWho(fragmentWho);
    if (fragment == null) {
      LogHelper.warnWithValue("Activity result delivered for unknown Fragment ", fragmentWho, "FragmentManager");
    } else {
      fragment.onActivityResult(startedRequestCode, result.resultCode, result.data);
    }
  }

  @Override
  public int getRowStride2() {
    return ((Image.Plane) delegate).getRowStride();
  }

  @Override
  public void removeCallbacks(MenuModel menu, MenuItem menuItem) {
    ((SubmenuPopup) delegate).handler.removeCallbacksAndMessages(menu);
  }

  @Override
  public ByteBuffer getBuffer2() {
    return ((Image.Plane) delegate).getBuffer();
  }

  @Override
  public Object get() {
    ValueSource supplier = (Supplier) this.delegate;
    // Forwards to the stored supplier; when none was assigned, Failures.illegalState runs and null
    // is returned if it comes back.
    if (supplier != null) {
      return supplier.get();
    }
    Failures.illegalState();
    return null;
  }

  @Override
  public String getMyPeerID() {
    return ((SecureTransport) delegate).sessions.getMyPeerID();
  }

  @Override
  public int getPixelStride2() {
    return ((Image.Plane) delegate).getPixelStride();
  }

  @Override
  public boolean hasEstablishedSession(String str) {
    SecureTransport transport = (SecureTransport) delegate;
    try {
      PeerSession dir = transport.sessions.findSession(str);
      // Needs a session that exists, is active and is reported established; any exception counts
      // as not established.
      return dir != null && dir.active && transport.sessions.hasEstablishedSession(str);
    } catch (Exception unused) {
      return false;
    }
  }

  @Override
  public Object getSessionKey(String str) throws NoSuchAlgorithmException, NoSuchPaddingException {
    return ((EngineSource) delegate).create(str, null);
  }

  @Override
  public void initiateHandshake(String peerID) {
    ((SecureTransport) delegate).sessions.startHandshake(peerID);
  }

  @Override
  public int getFlags2() {
    return ((ContentInfo) delegate).getFlags();
  }

  @Override
  public ContentInfo getContentInfo() {
    return (ContentInfo) delegate;
  }

  @Override
  public void scheduleDelivery(final MenuModel menu, MenuEntry item) {
    final SubmenuPopup popup = (SubmenuPopup) delegate;
    final Handler handler = popup.handler;
    // A null token clears every pending callback, so at most one hover task is pending at a time.
    handler.removeCallbacksAndMessages(null);
    ArrayList api = popup.showingMenus;
    int i = -1;
    final int size2 = api.size();
    for (int i2 = 0; i2 < size2; i2++) {
      if (menu == ((ShownMenu) api.get(i2)).menu) {
        i = i2;
        break;
      }
    }
    // A menu that is not among the showing menus schedules nothing.
    if (i == -1) {
      return;
    }

    final int nextNodeIndex = i + 1;
    ShownMenu constructLinksEndTime = null;

    // The next showing menu, or null for the last one, goes to the task, e.g. with [A, B] showing,
    // A passes B and B passes null.
    if (nextNodeIndex < api.size()) {
      constructLinksEndTime = (ShownMenu) api.get(nextNodeIndex);
    }

    // Runs 200 ms later with the menu as token so that removeCallbacks for that menu can cancel
    // it.
    handler.postAtTime(new SubmenuHoverTask(this, constructLinksEndTime, item, menu), menu, SystemClock.uptimeMillis() + 200L);
  }

  static {
    DEFAULT_SETTINGS = new DisplayOptions(false, 0, 0, 0, false);
    // Kind 1 holds a nine-value float array and prints as "Bradford".
    BRADFORD_MATRIX = new TaggedWrapper(1, new float[] {0.8951f, -0.7502f, 0.0389f, 0.2664f, 1.7135f, -0.0685f, -0.1614f, 0.0367f, 1.0296f});
  }

  /**
   * Builds one row of curve segments for each pair of consecutive times, so n times give n - 1
   * intervals, each reading its own point array and the next one.
   */
  public TaggedWrapper(int[] arcModes, float[] times, float[][] points) {
    kind = 9;
    int segmentCount = times.length - 1;
    CurveSegment[][] functionSegments = new CurveSegment[segmentCount][];
    // The arc direction alternates for mode 3 and is remembered across intervals.
    int lastArc = 1;
    int mode = 1;
    for (int interval = 0; interval < segmentCount; interval++) {
      // Code 0 maps to mode 3, and codes 4 and 5 map to themselves; 1 and 2 also set the
      // remembered arc, 3 flips it, and unknown codes keep the previous mode, e.g. codes [3, 3, 1,
      // 3] give modes 2, 1, 1, 2.
      switch (arcModes[interval]) {
        case 0:
          mode = 3;
          break;
        case 1:
          lastArc = 1;
          mode = lastArc;
          break;
        case 2:
          lastArc = 2;
          mode = lastArc;
          break;
        case 3:
          lastArc = lastArc != 1 ? 1 : 2;
          mode = lastArc;
          break;
        case 4:
          mode = 4;
          break;
        case 5:
          mode = 5;
          break;
        default:
          break;
      }
      float[] pxa = points[interval];
      float[] pya = points[interval + 1];
      float xa = times[interval];
      float xb = times[interval + 1];
      // One segment per coordinate pair, e.g. points of four values give two segments, each
      // joining pair i of this point to pair i of the next.
      int segmentLength = pxa.length / 2 + pxa.length % 2;
      CurveSegment[] segments = new CurveSegment[segmentLength];
      for (int i = 0; i < segments.length; ++i) {
        segments[i] = new CurveSegment(mode, xa, xb, pxa[i * 2], pxa[i * 2 + 1], pya[i * 2], pya[i * 2 + 1]);
      }
      functionSegments[interval] = segments;
    }
    delegate = functionSegments;
  }

}
