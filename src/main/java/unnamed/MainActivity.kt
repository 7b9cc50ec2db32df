package unnamed

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import com.alritix.android.nostr.GeohashActivityMonitor
import com.alritix.android.nostr.GeohashActivitySnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The home screen: the globe (CompassCanvas) with a bubble for each active channel the monitor
 * reports while the screen is shown, and the mesh service started in the background.
 */
class MainActivity : Activity() {
    val sampler = Sampler()
    val snapshot = i53(GeohashActivitySnapshot.EMPTY)
    lateinit var monitor: GeohashActivityMonitor
        private set
    lateinit var composeView: ComposeView
        private set
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        monitor = GeohashActivityMonitor(this)
        val colors = Marker()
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
        val onBubbleTap = oq1 { bubble ->
            sampler.select((bubble as ChannelBubble).activities.first().geohash)
        }
        val onTap = mq1 { sampler.select(null) }
        sampler.listeners.add { monitor.focusOn(it.latitude.value, it.longitude.value) }
        composeView = ComposeView(this) { composer ->
            val channels = (snapshot.value as GeohashActivitySnapshot).channels
            CompassRenderer.CompassCanvas(
                sampler, colors, land, lines, cities, Typeface.DEFAULT, Typeface.DEFAULT_BOLD,
                lk6.c.C(), channels, palette, onBubbleTap, onTap, composer, 0
            )
        }
        setContentView(composeView)
        ForegroundServiceHelper.startForegroundServiceIfAllowed(this)
    }

    override fun onStart() {
        super.onStart()
        monitor.start()
        scope.launch { monitor.snapshot.collect { snapshot.value = it } }
    }

    override fun onStop() {
        monitor.stop()
        super.onStop()
    }

    override fun onDestroy() {
        scope.cancel()
        composeView.dispose()
        super.onDestroy()
    }
}
