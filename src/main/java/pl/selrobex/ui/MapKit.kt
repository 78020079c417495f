/*
 * Hosts a MapLibre map inside Compose and feeds it dynamic overlays through GeoJSON sources.
 * VectorMap creates the MapView once, forwards lifecycle events to it, configures gestures and
 * click hit-testing, and then loads a light or dark style from assets whenever the map arrives or
 * the theme changes. After installOverlays has added the sources and layers, the caller gets a
 * MapHandle, and it gets null while a style is loading. The set* extensions rebuild whole feature
 * collections and swap them into those sources, registering icon bitmaps on the style under keys
 * that encode whatever changes their pixels. Camera helpers wait for a non-zero layout before
 * fitting, and the small helpers convert colors, metre circles, distances and radius text.
 */
package pl.selrobex.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.location.Location
import android.view.View
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import java.util.Locale
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

/**
 * Warstwa map: natywny MapLibre ze stylem wektorowym z assets.
 *
 * Wszystkie obiekty dynamiczne (koła kategorii, okręgi startowe, etykiety, slotki)
 * to po prostu GeoJSON'y w maplibre source'ach, podmieniane przez
 * `setCircles`/`setLabels`/`setPeople`/`setTrack`/`setDots`.
 */
val POLAND = LatLng(52.0, 19.0)
/**
 * Used for the initial camera and as the fitTo target when there are no points.
 */
const val POLAND_ZOOM = 5.0
const val AREA_ZOOM = 13.0
/**
 * Used as the single-point zoom, as the upper cap on fitted zooms, and as flyTo's default.
 */
const val CLOSE_ZOOM = 15.0

private const val SRC_TRACK = "j-track"
private const val SRC_DOTS = "j-dots"
private const val SRC_CIRCLES = "j-circles"
private const val SRC_LABELS = "j-labels"
private const val SRC_PEOPLE = "j-people"
/**
 * Click hit-testing queries these layer IDs, so they must match the IDs given to the layers in
 * installOverlays.
 */
private const val LAYER_DOTS = "j-dots"
private const val LAYER_PEOPLE = "j-people"

/**
 * onReady receives null each time a style load starts and a fresh MapHandle once it finishes, so a
 * handle from an earlier style should not be reused after a null.
 */
@Composable
fun VectorMap(
    modifier: Modifier = Modifier,
    onReady: (MapHandle?) -> Unit,
    onPersonClick: ((String) -> Unit)? = null,
    onDotClick: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    // The theme is inferred from the surface color's luminance, so any surface darker than 0.5
    // selects map-dark.json.
    val darkTheme = MaterialTheme.colorScheme.surface.luminance() < 0.5f

    // remember keeps one MapView for the life of the composition. MapLibre.getInstance has to run
    // before the view is built. textureMode(true) makes the map draw through a TextureView, and
    // onCreate(null) runs at once because no saved state is restored.
    val mapView = remember {
        MapLibre.getInstance(context.applicationContext)
        MapView(context, MapLibreMapOptions.createFromAttributes(context).textureMode(true))
            .apply { onCreate(null) }
    }
    // This is set from the getMapAsync callback, and setting it starts the style-loading effect
    // below.
    var map by remember { mutableStateOf<MapLibreMap?>(null) }

    // The click listener is registered only once, so it reads these wrappers to call the newest
    // lambdas without being registered again.
    val currentOnReady by rememberUpdatedState(onReady)
    val currentOnPersonClick by rememberUpdatedState(onPersonClick)
    val currentOnDotClick by rememberUpdatedState(onDotClick)

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // started and resumed record which lifecycle calls have reached the MapView, so onDispose
    // undoes only those, in reverse order, before onDestroy. addObserver replays events up to the
    // current state, so a map added to an already resumed screen still gets onStart and onResume.
    DisposableEffect(lifecycle, mapView) {
        var started = false
        var resumed = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> { mapView.onStart(); started = true }
                Lifecycle.Event.ON_RESUME -> { mapView.onResume(); resumed = true }
                Lifecycle.Event.ON_PAUSE -> { mapView.onPause(); resumed = false }
                Lifecycle.Event.ON_STOP -> { mapView.onStop(); started = false }
                else -> {}
            }
        }
        lifecycle.addObserver(observer)

        mapView.getMapAsync { m ->
            m.uiSettings.apply {
                // With rotation and tilt off, the camera stays north-up and flat.
                isRotateGesturesEnabled = false
                isTiltGesturesEnabled = false
                isCompassEnabled = false
                isLogoEnabled = false
            }
            m.minZoomPreference = 3.0
            m.maxZoomPreference = 19.0
            m.cameraPosition = CameraPosition.Builder().target(POLAND).zoom(POLAND_ZOOM).build()
            // People are hit-tested first at the exact touch point, and dots after that with a
            // square box 16dp to each side (density 2.75 gives 44px, an 88px box). Returning true
            // consumes the click, and false lets it pass on.
            m.addOnMapClickListener { point ->
                val screen = m.projection.toScreenLocation(point)
                val person = currentOnPersonClick
                if (person != null) {
                    // Takes the first returned feature that has a uid property.
                    val hit = m.queryRenderedFeatures(screen, LAYER_PEOPLE)
                        .firstNotNullOfOrNull { it.getStringProperty("uid") }
                    if (hit != null) { person(hit); return@addOnMapClickListener true }
                }
                val dot = currentOnDotClick
                if (dot != null) {
                    val pad = 16 * mapView.resources.displayMetrics.density
                    val box = RectF(screen.x - pad, screen.y - pad, screen.x + pad, screen.y + pad)
                    val hit = m.queryRenderedFeatures(box, LAYER_DOTS)
                        .firstNotNullOfOrNull { it.getStringProperty("id") }
                    if (hit != null) { dot(hit); return@addOnMapClickListener true }
                }
                false
            }
            // The map is published only after setup, so the style effect never runs against an
            // unconfigured map.
            map = m
        }

        onDispose {
            lifecycle.removeObserver(observer)
            if (resumed) mapView.onPause()
            if (started) mapView.onStop()
            mapView.onDestroy()
        }
    }

    // Runs again when the map first appears and on every theme flip. Each run loads a whole new
    // style, so the caller must push all overlays again after the next onReady.
    LaunchedEffect(map, darkTheme) {
        val m = map ?: return@LaunchedEffect
        // styl jest ładowany od nowa — do czasu jego gotowości wołający nie ma uchwytu
        currentOnReady(null)
        val styleFile = if (darkTheme) "map-dark.json" else "map-light.json"
        val json = context.assets.open(styleFile).bufferedReader().use { it.readText() }
        // The callback runs once the style has loaded. installOverlays has to finish before the
        // handle is handed out, or the set* calls would find no sources.
        m.setStyle(Style.Builder().fromJson(json)) { style ->
            installOverlays(style)
            currentOnReady(MapHandle(mapView, m, style))
        }
    }

    AndroidView(factory = { mapView }, modifier = modifier)
}

/**
 * Layers are added in drawing order, bottom to top, above the style's own layers: track casing,
 * track line, dots, start-circle fill and outline, labels, then people. This keeps avatars on top
 * of everything else. Labels and people allow overlap and ignore placement, so none of them are
 * hidden by collision.
 */
private fun installOverlays(style: Style) {
    // Szlak: casing + właściwa linia, kolory z właściwości feature.
    style.addSource(GeoJsonSource(SRC_TRACK))
    style.addLayer(
        LineLayer("$SRC_TRACK-casing", SRC_TRACK).withProperties(
            PropertyFactory.lineColor(Expression.toColor(Expression.get("casing"))),
            PropertyFactory.lineWidth(10f),
            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
        )
    )
    style.addLayer(
        LineLayer(SRC_TRACK, SRC_TRACK).withProperties(
            PropertyFactory.lineColor(Expression.toColor(Expression.get("color"))),
            PropertyFactory.lineWidth(6f),
            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
        )
    )

    // Kategorie: circle layer sterowany przez `r` i `color` w feature properties.
    style.addSource(GeoJsonSource(SRC_DOTS))
    // Each dot's radius comes straight from its r property, with a fixed white 2-unit stroke.
    style.addLayer(
        CircleLayer(LAYER_DOTS, SRC_DOTS).withProperties(
            PropertyFactory.circleColor(Expression.toColor(Expression.get("color"))),
            PropertyFactory.circleRadius(Expression.get("r")),
            PropertyFactory.circleStrokeColor("#FFFFFF"),
            PropertyFactory.circleStrokeWidth(2f),
        )
    )

    // Sources are added before the layers that reference them.
    style.addSource(GeoJsonSource(SRC_CIRCLES))
    style.addSource(GeoJsonSource(SRC_LABELS))
    style.addSource(GeoJsonSource(SRC_PEOPLE))

    // Okręgi startowe: Polygon z wierzchołków koła — patrz circleRing —
    // bo promień ma być w metrach.
    style.addLayer(
        FillLayer("$SRC_CIRCLES-fill", SRC_CIRCLES).withProperties(
            PropertyFactory.fillColor(Expression.toColor(Expression.get("fill")))
        )
    )
    // The outline width comes from each feature's w property.
    style.addLayer(
        LineLayer("$SRC_CIRCLES-line", SRC_CIRCLES).withProperties(
            PropertyFactory.lineColor(Expression.toColor(Expression.get("stroke"))),
            PropertyFactory.lineWidth(Expression.get("w")),
        )
    )

    // Etykiety kategorii: symbol layer z dynamicznie rejestrowaną bitmapą per tekst
    // (`label:…`).
    style.addLayer(
        SymbolLayer(SRC_LABELS, SRC_LABELS).withProperties(
            PropertyFactory.iconImage(Expression.get("icon")),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true),
        )
    )

    // Slotki — avatary, z opacity i kolejnością "wybrany > zwykły > wyblakły"
    // (`symbol-sort-key`).
    style.addLayer(
        SymbolLayer(LAYER_PEOPLE, SRC_PEOPLE).withProperties(
            PropertyFactory.iconImage(Expression.get("icon")),
            PropertyFactory.iconOpacity(Expression.get("op")),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true),
            PropertyFactory.symbolSortKey(Expression.get("z")),
        )
    )
}

/**
 * Each circle becomes a polygon of 65 vertices (64 steps plus the closing point). The whole source
 * is replaced, so an empty list clears it, and the call does nothing if the source is missing.
 */
fun MapHandle.setCircles(circles: List<MapCircle>) {
    val features = circles.map { c ->
        val ring = circleRing(c.lat, c.lon, c.radiusM).map {
            Point.fromLngLat(it.longitude, it.latitude)
        }
        Feature.fromGeometry(Polygon.fromLngLats(listOf(ring))).also { f ->
            f.addStringProperty("fill", cssColor(c.fill))
            f.addStringProperty("stroke", cssColor(c.stroke))
            f.addNumberProperty("w", c.widthDp)
        }
    }
    style.getSourceAs<GeoJsonSource>(SRC_CIRCLES)?.setGeoJson(FeatureCollection.fromFeatures(features))
}

/**
 * The icon key combines the text with both colors, so the same text in other colors gets its own
 * bitmap. Each key is rendered only once per style, and images are not removed here, so they stay
 * for the life of the style.
 */
fun MapHandle.setLabels(labels: List<MapLabel>, textColor: Int, background: Int) {
    val ctx = view.context
    val features = labels.map { l ->
        val icon = "label:${l.text}:$textColor:$background"
        if (style.getImage(icon) == null) {
            style.addImage(icon, labelBitmap(ctx, l.text, textColor, background))
        }
        Feature.fromGeometry(Point.fromLngLat(l.lon, l.lat)).also { it.addStringProperty("icon", icon) }
    }
    style.getSourceAs<GeoJsonSource>(SRC_LABELS)?.setGeoJson(FeatureCollection.fromFeatures(features))
}

fun MapHandle.setPeople(people: List<MapPerson>) {
    val ctx = view.context
    val features = people.map { p ->
        // część klucza = tożsamość bieżącej bitmapy zdjęcia, więc nowe zdjęcie
        // daje nowy obraz zamiast starego z cache stylu
        val avatar = AvatarImages.newest(p.userId)
        // The key includes selected and name because they change the ring, the size and the
        // initials. The identity hash of the newest avatar bitmap gives a new key when the photo
        // changes, and 0 stands for no photo. Example: "person:u1:false:Ann:0".
        val key = "person:${p.userId}:${p.selected}:${p.name}:${avatar?.let(System::identityHashCode) ?: 0}"
        if (style.getImage(key) == null) {
            style.addImage(key, avatarBitmap(ctx, p.name, p.userId, p.selected))
        }
        Feature.fromGeometry(Point.fromLngLat(p.lon, p.lat)).also {
            it.addStringProperty("icon", key)
            it.addStringProperty("uid", p.userId)
            // A faded person is drawn at 0.55 opacity.
            it.addNumberProperty("op", if (p.faded) 0.55f else 1f)
            // The sort key is 2 for selected, 1 for normal and 0 for faded, so the selected person
            // draws on top. Selected beats faded when both are set.
            it.addNumberProperty("z", if (p.selected) 2 else if (!p.faded) 1 else 0)
        }
    }
    style.getSourceAs<GeoJsonSource>(SRC_PEOPLE)?.setGeoJson(FeatureCollection.fromFeatures(features))
}

fun MapHandle.setTrack(segments: List<List<LatLng>>, color: Int, casing: Int) {
    // Segments with fewer than two points are dropped because a LineString needs at least two.
    // Each segment is a separate feature, so gaps between segments are not bridged.
    val features = segments.filter { it.size >= 2 }.map { seg ->
        val coords = seg.map { Point.fromLngLat(it.longitude, it.latitude) }
        Feature.fromGeometry(LineString.fromLngLats(coords)).also {
            it.addStringProperty("color", cssColor(color))
            it.addStringProperty("casing", cssColor(casing))
        }
    }
    style.getSourceAs<GeoJsonSource>(SRC_TRACK)?.setGeoJson(FeatureCollection.fromFeatures(features))
}

fun MapHandle.setDots(dots: List<MapDot>) {
    val features = dots.map { d ->
        Feature.fromGeometry(Point.fromLngLat(d.lon, d.lat)).also {
            // The click handler reads this id property to report which dot was tapped.
            it.addStringProperty("id", d.id)
            it.addStringProperty("color", cssColor(d.color))
            it.addNumberProperty("r", d.radiusDp)
        }
    }
    style.getSourceAs<GeoJsonSource>(SRC_DOTS)?.setGeoJson(FeatureCollection.fromFeatures(features))
}

/**
 * Runs block at once if the view already has a size. Otherwise it runs once, on the first layout
 * with a non-zero size, and then unregisters itself. If the view is never laid out, block never
 * runs. Camera fitting needs the view's dimensions.
 */
fun MapHandle.whenLaidOut(block: MapHandle.() -> Unit) {
    if (view.width > 0 && view.height > 0) { block(); return }
    view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View, l: Int, t: Int, r: Int, b: Int,
            ol: Int, ot: Int, or: Int, ob: Int
        ) {
            if (v.width > 0 && v.height > 0) {
                v.removeOnLayoutChangeListener(this)
                block()
            }
        }
    })
}

fun MapHandle.fitTo(points: List<LatLng>, animated: Boolean = false) {
    whenLaidOut {
        val update = when {
            points.isEmpty() -> CameraUpdateFactory.newLatLngZoom(POLAND, POLAND_ZOOM)
            points.size == 1 -> CameraUpdateFactory.newLatLngZoom(points[0], CLOSE_ZOOM)
            else -> {
                // Leaves 48dp of padding on every side between the fitted points and the view's
                // edges.
                val pad = (48 * view.resources.displayMetrics.density).roundToInt()
                val padding = intArrayOf(pad, pad, pad, pad)
                val bounds = LatLngBounds.Builder().includes(points).build()
                // If no camera can be computed, the code falls back to the first point at close
                // zoom.
                val fits = map.getCameraForLatLngBounds(bounds, padding)
                if (fits == null) CameraUpdateFactory.newLatLngZoom(points[0], CLOSE_ZOOM)
                else CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder().target(fits.target).zoom(minOf(fits.zoom, CLOSE_ZOOM)).build()
                )
            }
        }
        // Animated moves take 500 ms; otherwise the camera jumps.
        if (animated) map.animateCamera(update, 500) else map.moveCamera(update)
    }
}

/**
 * Unlike fitTo, this does not wait for layout.
 */
fun MapHandle.flyTo(lat: Double, lon: Double, zoom: Double = CLOSE_ZOOM) {
    map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), zoom), 500)
}

/**
 * Falls back to POLAND when the camera has no target.
 */
val MapHandle.center: LatLng get() = map.cameraPosition?.target ?: POLAND

/** Wierzchołki okręgu o promieniu w metrach (przybliżenie metry→stopnie
 *  przy danej szerokości geograficznej); pierwszy i ostatni punkt się pokrywają. */
fun circleRing(lat: Double, lon: Double, radiusM: Int, steps: Int = 64): List<LatLng> {
    val latDeg = radiusM / 111_320.0
    val lonDeg = radiusM / (111_320.0 * cos(Math.PI * lat / 180))
    return (0..steps).map { i ->
        val t = 2 * Math.PI * i / steps
        LatLng(lat + latDeg * sin(t), lon + lonDeg * cos(t))
    }
}

/**
 * Example: 0x80FF0000 becomes "rgba(255,0,0,0.502)". Locale.US keeps the decimal separator a dot,
 * where a Polish locale would print a comma.
 */
private fun cssColor(argb: Int): String {
    val a = (argb ushr 24) and 0xFF
    val r = (argb shr 16) and 0xFF
    val g = (argb shr 8) and 0xFF
    val b = argb and 0xFF
    return String.format(Locale.US, "rgba(%d,%d,%d,%.3f)", r, g, b, a / 255f)
}

/** Avatar slotka: zdjęcie osoby, gdy jest dostępne, inaczej kolorowe koło
 *  z inicjałami. Ring akcentuje wybranego slotka. */
private fun avatarBitmap(ctx: Context, name: String, seed: String, selected: Boolean): Bitmap {
    val density = ctx.resources.displayMetrics.density
    // The bitmap is 44dp when selected and 34dp otherwise; at density 2 that is 88px or 68px.
    val size = ((if (selected) 44 else 34) * density).roundToInt()
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val cx = size / 2f
    val cy = size / 2f
    // obrys (ring) — indygo gdy wybrany, biały gdy zwykły
    paint.color = if (selected) 0xFF4338CA.toInt() else 0xFFFFFFFF.toInt()
    canvas.drawCircle(cx, cy, size / 2f, paint)
    // The inner disc is inset 3.5dp when selected and 2dp otherwise, so the ring shows as a border
    // of that width.
    val inner = size / 2f - if (selected) 3.5f * density else 2f * density
    val photo = AvatarImages.newest(seed)
    if (photo != null) {
        // skala wg krótszego boku, kadr wyśrodkowany
        val scale = 2f * inner / minOf(photo.width, photo.height)
        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(cx - photo.width * scale / 2f, cy - photo.height * scale / 2f)
        }
        // zdjęcie przycięte do koła przez shader
        val shader = BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(matrix)
        paint.shader = shader
        canvas.drawCircle(cx, cy, inner, paint)
        paint.shader = null
    } else {
        paint.color = Brand.avatarColor(seed).toArgb()
        canvas.drawCircle(cx, cy, inner, paint)
        paint.color = 0xFFFFFFFF.toInt()
        paint.textSize = size * 0.36f
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textAlign = Paint.Align.CENTER
        // Ascent is negative and descent positive, so this puts the middle of the text height on
        // cy.
        val baseline = cy - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(initials(name), cx, baseline, paint)
    }
    return bmp
}

/**
 * The text is 11dp bold, with 6dp horizontal and 3dp vertical padding and 6dp rounded corners.
 * Height comes from font metrics, so every label is the same height, and empty text gives a
 * 12dp-wide pill of padding only.
 */
private fun labelBitmap(ctx: Context, text: String, textColor: Int, background: Int): Bitmap {
    val density = ctx.resources.displayMetrics.density
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.textSize = 11 * density
    paint.typeface = Typeface.DEFAULT_BOLD
    val padH = 6 * density
    val padV = 3 * density
    val textWidth = paint.measureText(text)
    val w = (textWidth + padH * 2).roundToInt()
    val h = (paint.descent() - paint.ascent() + padV * 2).roundToInt()
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    paint.color = background
    canvas.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), 6 * density, 6 * density, paint)
    paint.color = textColor
    // The baseline sits at padV minus ascent, so the top of the ascent lands on the top padding.
    canvas.drawText(text, padH, padV - paint.ascent(), paint)
    return bmp
}

fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
    val result = FloatArray(1)
    // distanceBetween writes the distance in metres into result[0].
    Location.distanceBetween(lat1, lon1, lat2, lon2, result)
    return result[0]
}

/**
 * Below 1000 m the value is shown in metres. Whole kilometres print without decimals, and
 * everything else prints one decimal with a Polish comma. Examples: 999 gives "999 m", 2000 gives
 * "2 km", 1500 gives "1,5 km", and 1999 gives "2,0 km".
 */
fun formatRadius(m: Int): String =
    if (m < 1000) {
        "$m m"
    } else {
        val km = m / 1000.0
        if (km % 1.0 == 0.0) "${km.toInt()} km"
        else String.format(Locale("pl", "PL"), "%.1f km", km)
    }
