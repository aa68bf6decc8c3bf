/*
 * Runs a foreground service that feeds GPS fixes and a one-second tick into a CamEngine on a
 * dedicated handler thread, then turns each resulting Update into track-log lines, spoken cues,
 * overlay drawing and notification text. onStartCommand enters the foreground first, checks
 * whether the service should run, and then queues startEngine on the engine thread. It also starts
 * a background refresh whose only effect is to set reloadPending, and handle swaps the engine once
 * it reports idle. Engine state is touched only on the engine thread, while overlay calls are
 * posted to the main looper. The companion keeps the persisted wanted flag and the start, stop and
 * stopped-notice entry points.
 */
package kr.quatedor.app.cam

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import kr.quatedor.app.BuildConfig
import kr.quatedor.app.MainActivity
import kr.quatedor.app.R
import kr.quatedor.app.cam.engine.CamEngine
import kr.quatedor.app.cam.engine.Fix
import kr.quatedor.app.cam.engine.Update

/**
 * 카메라 경고 포그라운드 서비스.
 *
 * GPS를 듣고, 정본 엔진에 넣고, 그 판정을 오버레이·음성·트랙 로그로 내보낸다.
 * 판정 로직은 전부 엔진에 있고 여기는 인프라다.
 */
class CamAlertService : Service() {

    /**
     * Volatile because onDestroy sets it on the main thread while handle reads it on the engine
     * thread. Once set, any work still queued there stops producing output.
     */
    @Volatile
    private var destroyed = false

    // 엔진은 전용 스레드에서만 부른다. 위치 수신, tick 포스트, 정본 교체가 한 스레드에
    // 줄 서므로 락이 필요 없다.
    private lateinit var engineThread: HandlerThread
    private lateinit var engineHandler: Handler
    /**
     * Overlay calls are posted here so they run on the main thread, and onDestroy drops any that
     * are still pending.
     */
    private val main = Handler(Looper.getMainLooper())

    private lateinit var locationManager: LocationManager
    private lateinit var overlay: CamOverlay
    private lateinit var voice: CamVoice
    private lateinit var log: CamTrackLog

    /**
     * Stays null until startEngine loads a dataset, so the listener and tick do nothing before
     * then. Each reload builds a new engine that carries over state from the one it replaces.
     */
    private var engine: CamEngine? = null
    /**
     * Written into the track log header so each log names the dataset it was judged against.
     */
    private var datasetVersion: String = ""
    /**
     * Set only through a post from the refresh thread, so it is read and cleared on the engine
     * thread alone.
     */
    private var reloadPending = false
    /**
     * While true, handle leaves the notification alone so the GPS-off text stays visible.
     */
    private var gpsOff = false
    /**
     * updateNotification skips text equal to this, and setting it to null forces the next call
     * through.
     */
    private var lastNotify: String? = null

    // 오버레이는 상태가 바뀔 때만 다시 그린다.
    private var lastOverlay: OverlayState? = null

    // 이미 읽은 음성 큐의 키 — 같은 안내를 두 번 읽지 않게 한다.
    private var spoken: Set<String> = emptySet()

    /**
     * Binding returns null; the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Helpers and the engine thread are built here, so engineHandler exists before any
     * onStartCommand posts to it. The channels must exist before the foreground notification is
     * posted on Android O and later.
     */
    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        overlay = CamOverlay(this)
        voice = CamVoice(this)
        log = CamTrackLog(CamTrackLog.dir(this))
        engineThread = HandlerThread("cam-engine").apply { start() }
        engineHandler = Handler(engineThread.looper)
        createChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Clearing the wanted flag means a later system restart (null intent) or restartIfWanted
        // will not bring the service back.
        if (intent?.action == ACTION_STOP) {
            prefs(this).edit().putBoolean(KEY_WANTED, false).apply()
            cancelStoppedNotice(this)
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeated start command returns here without entering the foreground again or starting
        // a second engine and listener.
        if (started) return START_STICKY

        // 포그라운드 선언이 먼저, 가드는 그다음.
        val foreground = enterForeground()
        // Read after entering the foreground, so every exit path below has already satisfied the
        // foreground start.
        val wanted = prefs(this).getBoolean(KEY_WANTED, false)
        // 시스템 재기동(intent==null)인데 사용자가 켜 두지 않았으면 멈춘다.
        if (intent == null && !wanted) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (!CamPermissions.location(this)) {
            Log.w(TAG, "위치 권한이 없어 시작하지 않습니다")
            stopSelf()
            return START_NOT_STICKY
        }
        if (!foreground) {
            // 켜 두었는데 시작하지 못했으면 조용히 사라지지 않고 알린다.
            if (wanted) postStoppedNotice(this)
            stopSelf()
            return START_NOT_STICKY
        }
        // A successful start removes any stopped notice left from an earlier failure.
        cancelStoppedNotice(this)
        started = true
        isRunning = true

        // Loading the dataset runs on the engine thread, off the main thread.
        engineHandler.post { startEngine() }
        // 새 정본이 생기면 교체는 엔진이 한가할 때(handle 안)까지 미룬다.
        Thread({
            // The refresh runs on its own thread. Only its result crosses to the engine thread,
            // through a post.
            val changed = CamData.refresh(applicationContext)
            if (changed) engineHandler.post { reloadPending = true }
        }, "cam-refresh").start()
        return START_STICKY
    }

    /**
     * Returns false instead of throwing when startForeground raises a RuntimeException, which lets
     * onStartCommand decide whether to post the stopped notice.
     */
    private fun enterForeground(): Boolean = try {
        val n = buildNotification(getString(R.string.cam_notif_starting))
        // On Q and later the location foreground type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, n)
        }
        true
    } catch (e: RuntimeException) {
        Log.w(TAG, "포그라운드로 올리지 못했습니다", e)
        false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // 화면 방향 등이 바뀌면 오버레이 창을 새 화면에 맞춰 다시 세운다.
        main.post { overlay.relayout() }
    }

    /**
     * Listener updates stop first so no new fixes arrive. The queued tick and other engine work
     * are then dropped, and the log close is posted after that.
     */
    override fun onDestroy() {
        destroyed = true
        isRunning = false
        runCatching { locationManager.removeUpdates(locationListener) }
        engineHandler.removeCallbacksAndMessages(null)
        // 로그 마감을 엔진 스레드에 큐잉해서 그 스레드의 작업 뒤에 파일을 닫는다.
        engineHandler.post { log.close() }
        // quitSafely still runs messages that are already due, so the queued log.close runs before
        // the looper ends.
        engineThread.quitSafely()
        main.removeCallbacksAndMessages(null)
        overlay.destroy()
        voice.shutdown()
        super.onDestroy()
    }

    // ── 엔진 루프 ───────────────────────────────────────────────────

    private fun startEngine() {
        // 엔진 스레드에서 불린다 — 정본 로드도 여기서 한다.
        if (!loadEngine()) {
            // With no engine there is nothing to run. stopSelf is posted to the main thread
            // because this runs on the engine thread.
            main.post { stopSelf() }
            return
        }
        try {
            // Passing the engine looper delivers every listener callback on the engine thread. The
            // minimum time is TICK_MS and the minimum distance is 0, so updates are not filtered
            // by distance.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, TICK_MS, 0f, locationListener,
                engineThread.looper
            )
        } catch (e: SecurityException) {
            Log.w(TAG, "위치 권한이 거둬져 멈춥니다", e)
            main.post { stopSelf() }
            return
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "이 기기에 GPS 가 없어 멈춥니다", e)
            main.post { stopSelf() }
            return
        }
        // Checked after registering, since no provider callback reports a GPS provider that was
        // already off.
        gpsOff = !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (gpsOff) updateNotification(getString(R.string.cam_notif_gps_off))
        // 위치가 들어오지 않아도 엔진이 시간을 따라가도록 1초마다 onTick을 부른다.
        engineHandler.postDelayed(tick, TICK_MS)
    }

    /**
     * Always reschedules itself, even while engine is null. It passes a null fix so handle logs
     * and presents without a position.
     */
    private val tick = object : Runnable {
        override fun run() {
            val e = engine
            if (e != null) handle(e.onTick(SystemClock.elapsedRealtime()), null)
            engineHandler.postDelayed(this, TICK_MS)
        }
    }

    private var started = false

    /**
     * Every callback here runs on the engine thread, so it shares state with tick and handle
     * without locks.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            val e = engine ?: return
            val fix = location.toFix()
            handle(e.onFix(fix), fix)
        }

        // The notification is not rewritten here; the next handle call writes the engine's text
        // because lastNotify no longer matches.
        override fun onProviderEnabled(provider: String) {
            gpsOff = false
            // 다음 갱신에서 알림 문구를 바로 다시 쓰게 한다.
            lastNotify = null
        }

        override fun onProviderDisabled(provider: String) {
            // GPS가 꺼지면 알림을 그 안내로 바꾼다.
            gpsOff = true
            updateNotification(getString(R.string.cam_notif_gps_off))
        }

        @Deprecated("API 29 에서 폐기됐지만 그 이하 기기에서는 불립니다")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    /**
     * If loading or construction throws, the old engine, version and spoken set are all kept and
     * false is returned. The swap and the spoken reset happen only on success.
     */
    private fun loadEngine(): Boolean = try {
        val ds = CamData.loadDataset(this)
        val next = CamEngine(ds, CamData.loadConfig(this))
        engine?.let { next.carryOver(it) }
        engine = next
        datasetVersion = ds.version
        // 새 정본에서는 음성 기록을 새로 시작한다.
        spoken = emptySet()
        true
    } catch (e: Exception) {
        Log.e(TAG, "카메라 정본을 읽지 못했습니다", e)
        false
    }

    /** 엔진의 판정 하나를 로그·음성·오버레이·알림으로 내보낸다. */
    private fun handle(update: Update, fix: Fix?) {
        // Updates already queued before onDestroy reach this point and are dropped here.
        if (destroyed) return
        // 로그 토글을 따르고, 헤더에 정본 버전과 시계 기준을 적는다.
        log.sync(
            prefs(this).getBoolean(KEY_LOG, false),
            "dataset=$datasetVersion app=${BuildConfig.VERSION_NAME} clock=elapsedRealtime"
        )
        log.write(update.timeMs, fix, update.events)

        // The presenter receives the keys already spoken and returns the updated set together with
        // only the cues to play now.
        val p = CamPresenter.present(update, spoken)
        spoken = p.spoken
        for (cue in p.cues) voice.play(cue)

        val state = p.overlay
        val flash = p.flash
        // In one update a flash wins over a render. Resetting lastOverlay makes the next update
        // redraw even an unchanged state.
        if (flash != null) {
            lastOverlay = null   // 플래시 뒤에는 상시 오버레이를 다시 그린다
            main.post { overlay.flash(flash) }
        } else if (state != lastOverlay) {
            lastOverlay = state
            main.post { overlay.render(state) }
        }
        if (!gpsOff) updateNotification(p.notifyText)

        // The pending flag is cleared before loading, so a failed reload is not retried until
        // another refresh sets it.
        if (reloadPending && engine?.isIdle() == true) {
            reloadPending = false
            // 실패해도 지금 정본을 계속 쓴다.
            if (!loadEngine()) Log.w(TAG, "새 정본을 읽지 못해 지금 것을 계속 씁니다")
        }
    }

    // ── 표시 ────────────────────────────────────────────────────────

    private fun Location.toFix(): Fix {
        // 위치의 나이만큼 당긴 elapsedRealtime 시각을 쓴다.
        val now = SystemClock.elapsedRealtime()
        // Age is measured on the same clock as the fix. With a fix stamped at 2_500_000_000 ns and
        // the clock at 3_000_000_000 ns, age is 500 ms and timeMs is now minus 500. A stamp
        // ahead of the clock counts as age 0.
        val ageMs = (SystemClock.elapsedRealtimeNanos() - elapsedRealtimeNanos) / 1_000_000L
        // Speed, bearing and accuracy become null when the Location does not carry them.
        return Fix(
            timeMs = now - ageMs.coerceAtLeast(0L),
            lat = latitude,
            lon = longitude,
            speedMps = if (hasSpeed()) speed.toDouble() else null,
            bearingDeg = if (hasBearing()) bearing.toDouble() else null,
            accuracyM = if (hasAccuracy()) accuracy.toDouble() else null
        )
    }

    /**
     * Request codes 0 and 1 keep the open and stop PendingIntents distinct. The stop intent comes
     * back to onStartCommand carrying ACTION_STOP.
     */
    private fun buildNotification(text: String): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, CamAlertService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_cam)
            .setContentTitle(getString(R.string.cam_notif_title))
            .setContentText(text)
            .setContentIntent(open)
            // 중단 버튼 — 켜 둔 상태 자체를 끈다.
            .addAction(0, getString(R.string.cam_action_stop), stop)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    /**
     * lastNotify is updated before the permission check, so repeated identical text is still
     * skipped when posting is denied.
     */
    private fun updateNotification(text: String) {
        if (destroyed || text == lastNotify) return
        lastNotify = text
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification(text))
    }

    companion object {
        private const val TAG = "CamAlertService"
        private const val CHANNEL_ID = "cam_alert"
        private const val NOTIFICATION_ID = 7301
        private const val TICK_MS = 1000L
        const val ACTION_STOP = "kr.quatedor.app.cam.STOP"

        private const val NOTICE_CHANNEL_ID = "cam_alert_notice"
        private const val NOTICE_ID = 7302

        const val KEY_WANTED = "wanted"
        const val KEY_LOG = "log"

        /**
         * Set true only after a successful start and false in onDestroy. restartIfWanted reads it
         * from other threads.
         */
        @Volatile
        var isRunning: Boolean = false
            private set

        fun prefs(ctx: Context): SharedPreferences =
            ctx.getSharedPreferences(CamData.PREFS, Context.MODE_PRIVATE)

        /**
         * The flag is written before starting, so onStartCommand reads wanted as true.
         */
        fun start(ctx: Context) {
            prefs(ctx).edit().putBoolean(KEY_WANTED, true).apply()
            ContextCompat.startForegroundService(ctx, Intent(ctx, CamAlertService::class.java))
        }

        /**
         * Mirrors ACTION_STOP: it clears the flag, removes the notice and stops the service.
         */
        fun stop(ctx: Context) {
            prefs(ctx).edit().putBoolean(KEY_WANTED, false).apply()
            cancelStoppedNotice(ctx)
            ctx.stopService(Intent(ctx, CamAlertService::class.java))
        }

        /**
         * Does nothing while running, when the user has not switched the service on, or when
         * location permission is missing.
         */
        fun restartIfWanted(ctx: Context) {
            // 시작 예외는 여기서 삼키고 기록만 남긴다.
            if (isRunning || !prefs(ctx).getBoolean(KEY_WANTED, false)) return
            if (!CamPermissions.location(ctx)) return
            runCatching { start(ctx) }.onFailure {
                Log.w(TAG, "카메라 경고를 다시 켜지 못했습니다", it)
            }
        }

        /**
         * Creating a channel that already exists keeps the user's settings for it, so this is
         * called both from onCreate and before the stopped notice.
         */
        private fun createChannels(ctx: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    ctx.getString(R.string.cam_channel_name),
                    NotificationManager.IMPORTANCE_LOW   // 상시 알림은 조용히 둔다
                ).apply {
                    description = ctx.getString(R.string.cam_channel_desc)
                    setShowBadge(false)
                }
            )
            // 중단 안내는 별도 채널로, 기본 중요도로 띄운다.
            nm.createNotificationChannel(
                NotificationChannel(
                    NOTICE_CHANNEL_ID,
                    ctx.getString(R.string.cam_notice_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply { description = ctx.getString(R.string.cam_notice_channel_desc) }
            )
        }

        /**
         * Channels are created here too because this can be called without onCreate having run in
         * this process. Request code 2 keeps its PendingIntent apart from the service's two.
         */
        fun postStoppedNotice(ctx: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) return
            createChannels(ctx)
            val open = PendingIntent.getActivity(
                ctx, 2, Intent(ctx, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val n = NotificationCompat.Builder(ctx, NOTICE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_cam)
                .setContentTitle(ctx.getString(R.string.cam_notice_title))
                .setContentText(ctx.getString(R.string.cam_notice_text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .build()
            ctx.getSystemService(NotificationManager::class.java).notify(NOTICE_ID, n)
        }

        /**
         * Cancelling a notice that is not showing has no effect, so start and stop paths call this
         * unconditionally.
         */
        fun cancelStoppedNotice(ctx: Context) {
            ctx.getSystemService(NotificationManager::class.java).cancel(NOTICE_ID)
        }
    }
}
