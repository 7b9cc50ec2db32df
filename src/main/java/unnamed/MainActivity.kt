/*
 * Builds the home screen from two stacked compose views, with the globe below and the overlay
 * above, and then starts the foreground service. Between onStart and onStop it collects the
 * monitor's snapshots and status, and the limiter's spam settings, into state objects that both
 * views read. In the same span it feeds location fixes to the location channel manager. Taps on
 * the globe or on the lists go through the sampler, whose listener moves the monitor's focus.
 * onDestroy cancels the coroutine scope and disposes both views.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.Criteria
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alritix.android.nostr.GeohashActivityMonitor
import com.alritix.android.nostr.GeohashActivitySnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The home screen: the globe (CompassCanvas) with a bubble for each active channel the monitor
 * reports while the screen is shown, and the mesh service started in the background.
 */
class MainActivity : Activity() {
    /**
     * Holds the globe's selection. Every tap handler below writes to it, and the listener added in
     * onCreate makes the monitor follow it.
     */
    val sampler = Sampler()
    val snapshot = SnapshotMutableState(GeohashActivitySnapshot.EMPTY)
    lateinit var monitor: GeohashActivityMonitor
        private set
    lateinit var composeView: ComposeView
        private set
    lateinit var overlay: ComposeView
        private set
    /**
     * These are the same three colours as the bubble palette in onCreate, here as compose Colors
     * for the overlay.
     */
    val viewModel = GeohashViewModel(
        quietColor = Color(0xFF4FC3F7.toInt()), busyColor = Color(0xFFFFB74D.toInt()), idleColor = Color(0xFF8FA3BF.toInt())
    )
    /** What the screen shows over the globe: 0 the globe, 1 the spam filter panel, 2 the lists. */
    val panel = SnapshotMutableState(0)
    /**
     * The state values below mirror the limiter: each starts from the limiter's current setting,
     * and the onStart collectors keep it updated.
     */
    private val limiter = ChatRateLimiter.INSTANCE
    val limits = StateValue(SpamLimits.of(limiter.config))
    private val filterEnabled = StateValue(limiter.enabled)
    private val marked = StateValue(emptyMap<String, Verdict>())
    private val bypass = StateValue(limiter.observeOnly)
    private val spamPanel = SpamFilterLambda(
        SpamSettings(textColor = ColorValue.pack(0xFF1B2233.toInt()), iconTint = ColorValue.pack(0xFF0277BD.toInt())),
        ChangeCallback { value ->
            limiter.setConfig((value as SpamLimits).toConfig(limiter.config))
            // This is set only after the limiter has taken the new limits, so the panel never
            // shows limits the limiter does not hold.
            limits.setValue(value)
        },
        limits, filterEnabled, marked, bypass
    )
    /**
     * The Main dispatcher keeps collectors and location tasks on the UI thread. SupervisorJob
     * keeps one failed child from cancelling the rest of the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Parent of all the flow collectors, so onStop can cancel them in one call; it stays null
     * until the first onStart.
     */
    private var collectors: Job? = null
    lateinit var locationChannels: LocationChannelManager
        private set
    /** Each location the system reports is a new request, reverse-geocoded for the location channels. */
    private val locationListener = LocationListener { location ->
        val requestId = ++locationChannels.currentRequest
        // locationChannels is lateinit, but the listener is only registered in onStart, after
        // onCreate has set it. Pre-increment gives the first fix id 1 and the next one 2. Once a
        // newer fix bumps currentRequest, isRequestCurrent is false for the id this task carries.
        Builders.launch(scope, null, null, SuspendTaskLambda(locationChannels, requestId, location, NoCompletion, 4), 3)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The monitor and the location manager are created before any view, since the compose
        // content and onStart both use them.
        monitor = GeohashActivityMonitor(this)
        locationChannels = LocationChannelManager(this)
        val colors = Marker()
        // The globe data is read once per activity creation and handed to the canvas below.
        val land = PointSeries.read("globe/land.txt")
        val lines = PointSeries.read("globe/lines.txt")
        val cities = PointSeries.readCities("globe/cities.csv")
        val palette = BubblePalette(
            idleColor = ColorValue.pack(0xFF8FA3BF.toInt()),
            quietColor = ColorValue.pack(0xFF4FC3F7.toInt()),
            busyColor = ColorValue.pack(0xFFFFB74D.toInt()),
            selectedColor = ColorValue.pack(0xFFFFFFFF.toInt()),
            idleTextColor = ColorValue.pack(0xFF0B1020.toInt()),
            activeTextColor = ColorValue.pack(0xFF1A1000.toInt())
        )
        // A bubble is assumed to hold at least one activity, since first() throws on an empty
        // list; the tap selects that activity's geohash.
        val onBubbleTap = { bubble: Any? ->
            sampler.select((bubble as ChannelBubble).activities.first().geohash)
        }
        // Tapping the globe away from a bubble clears the selection.
        val onTap = { sampler.select(null) }
        // Each new selection moves the monitor's focus to its coordinates.
        sampler.listeners.add { monitor.focusOn(it.latitude.value, it.longitude.value) }
        composeView = ComposeView(this) { composer ->
            val channels = (snapshot.value as GeohashActivitySnapshot).channels
            CompassRenderer.CompassCanvas(
                sampler, colors, land, lines, cities, Typeface.DEFAULT, Typeface.DEFAULT_BOLD,
                ModifierBase.INSTANCE.fillMaxSize(), channels, palette, onBubbleTap, onTap, composer, 0
            )
        }
        overlay = ComposeView(this) { homeOverlay() }
        // FrameLayout stacks its children in the order they are added, so the overlay is drawn on
        // top of the globe.
        setContentView(FrameLayout(this).apply {
            addView(composeView)
            addView(this@MainActivity.overlay)
        })
        // Runs last, after the content view is set; whether the service actually starts is decided
        // inside the helper.
        ForegroundServiceHelper.startForegroundServiceIfAllowed(this)
    }

    override fun onStart() {
        super.onStart()
        // The monitor starts before its flows are collected, and onStop stops it again.
        monitor.start()
        // The collectors live from here to onStop.
        collectors = scope.launch {
            // Each flow gets its own child coroutine, so a slow flow does not hold up the others.
            // The children share one ordinary parent, so if one fails its siblings are cancelled
            // too. Snapshots go both to the globe's state and to the overlay's view model.
            launch { monitor.snapshot.collect { snapshot.value = it; viewModel.snapshot.value = it } }
            launch { monitor.status.collect { viewModel.status.value = it } }
            launch { limiter.enabledState.collect { filterEnabled.setValue(it) } }
            launch { limiter.observeOnlyState.collect { bypass.setValue(it) } }
            launch { limiter.blockedUsersFlow.collect { marked.setValue(it) } }
        }
        // Either the fine or the coarse permission is enough; with neither, no updates are
        // requested and the listener never fires.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val locations = getSystemService(LocationManager::class.java)!!
            // With enabled-only set, getBestProvider returns null when no provider is on, and then
            // nothing is requested. Zero time and distance limits deliver every fix, on the main
            // looper.
            locations.getBestProvider(Criteria(), true)?.let { locations.requestLocationUpdates(it, 0L, 0f, locationListener, mainLooper) }
        }
    }

    /** The top row, the channel list, the selected channel, the stepper, the hint and the edge shading. */
    private fun homeOverlay() {
        // The overlay reads the view model's copies, which the onStart collectors keep current.
        val snapshot = viewModel.snapshot.value as GeohashActivitySnapshot
        val status = viewModel.status.value as GeohashActivityMonitor.Status
        val selected = sampler.selectedGeohash()
        Box {
            GradientBackground(Alignment.TopCenter, Color(0xFF05070F.toInt()), 140.dp)
            GradientBackground(Alignment.BottomCenter, Color(0xFF05070F.toInt()), 140.dp)
            Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                // The people list's callback returns to the plain globe by setting the panel to 0.
                GeohashPeopleList(status, snapshot, { panel.value = 0 }, Modifier)
                Spacer(modifier = Modifier.height(10.dp))
                ContentCard {
                    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                        // Tapping a channel selects its geohash; the second callback opens the
                        // lists panel (2).
                        ChannelList(snapshot.channels.map { it.geohash }, snapshot, viewModel, { sampler.select(it.geohash) }, { panel.value = 2 })
                    }
                }
                if (selected != null) {
                    Spacer(modifier = Modifier.height(10.dp))
                    ContentCard {
                        Column(modifier = Modifier.padding(12.dp)) {
                            val channel = snapshot.channel(selected)
                            ChannelDetailCard(selected, GeohashChannelType.of(selected), "nostr", channel, null, viewModel, { panel.value = 2 }, { sampler.select(it.geohash) })
                        }
                    }
                }
            }
            val count = viewModel.count.value as Int
            // The stepper never goes below 1: from 1, a decrement stores 1 again. The second
            // argument is true while the count is under 9, and this increment has no cap of its
            // own. The last callback opens the spam filter panel (1).
            StatusHeader(count, count < 9, { viewModel.count.value = maxOf(1, count - 1) }, { viewModel.count.value = count + 1 }, { panel.value = 1 }, Modifier.align(Alignment.BottomEnd).padding(16.dp))
            HintOverlay(visible = true, highlighted = viewModel.hintHighlighted.value == true)
            val open = panel.value as Int
            // Any panel other than 0 is drawn as a centred card over everything else, and its
            // close button sets the panel back to 0.
            if (open != 0) {
                Surface(modifier = Modifier.align(Alignment.Center).fillMaxWidth().padding(16.dp), shape = RoundedCornerShape(16.dp), color = Color(0xFFF4F6FB.toInt())) {
                    Column {
                        IconButton(onClick = { panel.value = 0 }) { Icon(Icons.Default.Close, contentDescription = null, tint = Color(0xFF1B2233.toInt())) }
                        val composer = currentComposer()
                        // Panel 1 reuses the spam panel built with the activity; any other value
                        // builds the list view again on each pass.
                        if (open == 1) {
                            spamPanel.invoke(composer, 0)
                        } else {
                            // The marked ids are the keys of the limiter's blocked-users map, as
                            // the onStart collector last stored it.
                            val markedIds = (marked.getValue() as Map<*, *>).keys.map { it.toString() }
                            // Channels are shown as "#" plus the geohash, and the selected
                            // channel, if there is one, is passed in the same form.
                            SpamFilterLambda(snapshot.channels.map { "#" + it.geohash }, markedIds, setOfNotNull(selected?.let { "#$it" }), emptySet<String>(),
                                "Channels, then messages the spam filter marked", UiModifier(listOf(PaddingElement(12f))), 0).invoke(composer, 0)
                        }
                    }
                }
            }
        }
    }

    override fun onStop() {
        // Undoes onStart: it stops collecting, removes the location listener and stops the
        // monitor, all before super.onStop.
        collectors?.cancel()
        getSystemService(LocationManager::class.java)!!.removeUpdates(locationListener)
        monitor.stop()
        super.onStop()
    }

    override fun onDestroy() {
        // Cancelling the scope also ends any location tasks still running; the views are disposed
        // after that.
        scope.cancel()
        composeView.dispose()
        overlay.dispose()
        super.onDestroy()
    }
}
