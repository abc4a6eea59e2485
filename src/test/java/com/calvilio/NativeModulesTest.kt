package com.calvilio

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.WindowInsets
import android.view.WindowInsetsController
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.DownsampleMode
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.facebook.react.bridge.Promise
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class NativeModulesTest {
  /**
   * A getter, so each access returns the application that Robolectric set up for the running test.
   */
  private val app: Application get() = RuntimeEnvironment.getApplication()

  // ── RivoOrientation ──

  @Test
  fun orientationLocksAndHidesSystemBars() {
    val host = StandInReactHost.launch()
    val orientation = host.module<OrientationModule>("RivoOrientation")
    val activity = host.activity

    orientation.lock("landscape")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    orientation.lock("portrait")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    orientation.lock("auto")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)

    // The assertion needs an API level that has a window insets controller.
    val bars = activity.window.insetsController!!
    orientation.setImmersive(true)
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.systemBarsBehavior)
    // Immersive mode clears the system-bar bits from the requested visible types; leaving it sets
    // them all again.
    assertEquals(0, bars.requestedVisibleTypes and WindowInsets.Type.systemBars())
    orientation.setImmersive(false)
    assertEquals(WindowInsets.Type.systemBars(), bars.requestedVisibleTypes and WindowInsets.Type.systemBars())
  }

  @Test
  fun orientationEmitsEachChangeWhileSubscribed() {
    val host = StandInReactHost.launch()
    val orientation = host.module<OrientationModule>("RivoOrientation")
    val sensors = shadowOf(host.context.getSystemService(SensorManager::class.java))
    val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    sensors.addSensor(accelerometer)
    // Gravity along the device's axes: (9.8, 0) and (-9.8, 0) lie on either side, (0, 9.8) is upright.
    fun tilt(x: Float, y: Float) = sensors.sendSensorEventToListeners(
      SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, y, 0f)).build()
    )
    fun emitted() = host.context.events.filter { it.name == "RivoDeviceOrientation" }.map { it.data }

    // Two subscriptions, so removing one later leaves the sensor running.
    orientation.addListener("RivoDeviceOrientation")
    orientation.addListener("RivoDeviceOrientation")
    tilt(9.8f, 0f)
    // Gravity on the opposite side is still landscape, and nothing is emitted: only changes of
    // side are reported.
    tilt(-9.8f, 0f)
    tilt(7f, 7f) // mid-tilt: ignored
    tilt(0f, 9.8f)
    assertEquals(listOf("landscape", "portrait"), emitted())

    // The sensor runs until the last subscription goes; a new start reports the current side again.
    orientation.removeListeners(1.0)
    // One subscription remains, so this tilt is still reported.
    tilt(9.8f, 0f)
    orientation.removeListeners(1.0)
    // After the last removal no sensor listener is left, so this tilt emits nothing.
    tilt(0f, 9.8f)
    assertEquals(listOf("landscape", "portrait", "landscape"), emitted())
    assertTrue(sensors.listeners.isEmpty())
    orientation.addListener("RivoDeviceOrientation")
    tilt(9.8f, 0f)
    assertEquals(listOf("landscape", "portrait", "landscape", "landscape"), emitted())
  }

  // ── RivoSpeech ──

  /** A JS promise that records how it settled, e.g. "resolve hello" or "reject cancelled". */
  private class RecordingPromise {
    val settled = mutableListOf<String>()
    /**
     * Each call made on the promise is recorded as its method name and first argument.
     */
    val promise: Promise = proxy(Promise::class.java) { name, args -> settled += "$name ${args.firstOrNull()}"; null }
  }

  private fun installRecognizer() {
    // A made-up component, registered under the recognition service action so that lookups for a
    // recognizer find it.
    val service = ComponentName("com.example.speech", "com.example.speech.Recognizer")
    shadowOf(app.packageManager).apply {
      addServiceIfNotPresent(service)
      addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }
  }

  private fun results(text: String) = Bundle().apply {
    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
  }

  private fun StandInReactHost.startRecognition(): RecordingPromise =
    RecordingPromise().also { module<SpeechModule>("RivoSpeech").startRecognition("de-DE", it.promise); idle() }

  private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

  @Test
  fun speechResolvesWithTranscriptAndStreamsProgress() {
    installRecognizer()
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val host = StandInReactHost.launch()
    val available = RecordingPromise()
    host.module<SpeechModule>("RivoSpeech").isAvailable(available.promise)
    assertEquals(listOf("resolve true"), available.settled)

    val result = host.startRecognition()
    assertEquals("de-DE", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    // RMS values 4 and 20 must come out as levels 0.5 and 1.0 in the events checked below.
    recognizer().triggerOnRmsChanged(4f)
    recognizer().triggerOnRmsChanged(20f)
    // A whitespace-only partial must produce no event, and "hello " must arrive trimmed as
    // "hello".
    recognizer().triggerOnPartialResults(results(" "))
    recognizer().triggerOnPartialResults(results("hello "))
    recognizer().triggerOnEndOfSpeech()
    // The final transcript resolves the promise, trimmed, and emits no event of its own, so end is
    // the last event.
    recognizer().triggerOnResults(results(" hello world "))

    assertEquals(
      listOf(
        JsEvent("rivoSpeech:level", mapOf("level" to 0.5)),
        JsEvent("rivoSpeech:level", mapOf("level" to 1.0)),
        JsEvent("rivoSpeech:partial", mapOf("text" to "hello")),
        JsEvent("rivoSpeech:end", null),
      ),
      host.context.events,
    )
    assertEquals(listOf("resolve hello world"), result.settled)
    // The recognizer must be destroyed once a result settles the promise.
    assertTrue(recognizer().isDestroyed)
  }

  @Test
  fun speechRejectsWhenItCannotRun() {
    val host = StandInReactHost.launch()
    val speech = host.module<SpeechModule>("RivoSpeech")
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // Permission is granted, but no recognition service is installed yet.
    assertEquals(listOf("reject unavailable"), host.startRecognition().settled) // no recognizer

    installRecognizer()
    // The service is present but permission is denied, so both isAvailable and start report
    // unavailable.
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    val available = RecordingPromise()
    speech.isAvailable(available.promise)
    assertEquals(listOf("resolve false"), available.settled)
    assertEquals(listOf("reject unavailable"), host.startRecognition().settled)

    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val running = host.startRecognition()
    // A second start while one is running is rejected at once and leaves the first untouched.
    assertEquals(listOf("reject error"), host.startRecognition().settled) // already running
    speech.cancelRecognition()
    // Results after a cancel must not settle the first promise again, since it was already
    // rejected as cancelled.
    recognizer().triggerOnResults(results("too late"))
    assertEquals(listOf("reject cancelled"), running.settled)
    assertTrue(recognizer().isDestroyed)
  }

  @Test
  fun speechMapsRecognizerFailuresToRejections() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    installRecognizer()
    val host = StandInReactHost.launch()
    // Each call starts a new recognition, runs the given finish step and returns how the promise
    // settled.
    fun outcome(finish: () -> Unit) = host.startRecognition().also { finish() }.settled

    // A blank transcript counts as cancelled, like a speech timeout; a permission error maps to
    // unavailable, and other errors map to error.
    assertEquals(listOf("reject cancelled"), outcome { recognizer().triggerOnResults(results("  ")) })
    assertEquals(listOf("reject cancelled"), outcome { recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT) })
    assertEquals(listOf("reject error"), outcome { recognizer().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY) })
    assertEquals(
      listOf("reject unavailable"),
      outcome { recognizer().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) },
    )
    assertEquals(listOf("reject error"), outcome { recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK) })
  }

  // ── RivoFcmService ──

  private fun message(vararg data: Pair<String, String>) =
    RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } })

  @Test
  fun fcmMessageShowsReminderThatOpensTheApp() {
    val service = Robolectric.setupService(RivoFcmService::class.java)
    service.onMessageReceived(
      message("title" to "Kick-off", "body" to "Starts in 5 min", "url" to "rivo://match/7", "kind" to "match")
    )

    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    val notification = notifications.allNotifications.single()
    // Posting must also have created the reminders channel that the notification uses.
    assertEquals("reminders", notification.channelId)
    assertTrue(notifications.notificationChannels.any { it.id == "reminders" })
    assertEquals("Kick-off", shadowOf(notification).contentTitle)
    assertEquals("Starts in 5 min", shadowOf(notification).contentText)
    val intent = shadowOf(notification.contentIntent).savedIntent
    // Tapping opens MainActivity, with the message's url and kind as extras.
    assertEquals(MainActivity::class.java.name, intent.component?.className)
    assertEquals("rivo://match/7", intent.getStringExtra("rivo_url"))
    assertEquals("match", intent.getStringExtra("rivo_kind"))
  }

  @Test
  fun fcmMessageWithoutTitleShowsNothing() {
    val service = Robolectric.setupService(RivoFcmService::class.java)
    // A body without a title posts nothing.
    service.onMessageReceived(message("body" to "Starts in 5 min", "url" to "rivo://match/7"))
    assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
  }

  @Test
  fun fcmNotificationsEachOpenTheirOwnMessage() {
    val service = Robolectric.setupService(RivoFcmService::class.java)
    // Both notifications must remain, each content intent keeping its own url extra.
    service.onMessageReceived(message("google.message_id" to "m1", "title" to "One", "url" to "rivo://match/1"))
    service.onMessageReceived(message("google.message_id" to "m2", "title" to "Two", "url" to "rivo://match/2"))

    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    assertEquals(
      mapOf("One" to "rivo://match/1", "Two" to "rivo://match/2"),
      notifications.associate { shadowOf(it).contentTitle.toString() to shadowOf(it.contentIntent).savedIntent.getStringExtra("rivo_url") },
    )
  }

  @Test
  fun fcmMessageIsShownWhenTheAppHasNoLaunchIntent() {
    // With MainActivity unregistered, the notification still posts, but without a content intent.
    shadowOf(app.packageManager).removeActivity(ComponentName(app, MainActivity::class.java))
    val service = Robolectric.setupService(RivoFcmService::class.java)
    service.onMessageReceived(message("title" to "Kick-off"))

    val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    assertEquals("Kick-off", shadowOf(notification).contentTitle)
    assertNull(notification.contentIntent)
  }

  // ── FrescoImagePipeline ──

  @Test
  fun frescoIsConfiguredOnceAtStartup() {
    // MainApplication.onCreate has set Fresco up.
    val config = Fresco.getImagePipeline().config
    // That is 256 MiB for the main disk cache and 64 MiB for the small-image cache.
    assertEquals(256L * 1024 * 1024, config.mainDiskCacheConfig.defaultSizeLimit)
    assertEquals(64L * 1024 * 1024, config.smallImageDiskCacheConfig.defaultSizeLimit)
    assertEquals("rivo_image_cache_small", config.smallImageDiskCacheConfig.baseDirectoryName)
    assertEquals(DownsampleMode.AUTO, config.downsampleMode)

    // A second Fresco setup would replace the drawee supplier (and, without the single-instance
    // lock, the pipeline factory).
    val drawee = Fresco.getDraweeControllerBuilderSupplier()
    val factory = ImagePipelineFactory.getInstance()
    // A second initialize must leave both the drawee supplier and the pipeline factory as they
    // were.
    FrescoImagePipeline.initialize(app)
    assertSame(drawee, Fresco.getDraweeControllerBuilderSupplier())
    assertSame(factory, ImagePipelineFactory.getInstance())
  }
}
