/*
 * Checks what keeps widgets refreshing while the app is closed: the service's notification and
 * timed passes, the receiver that starts it for one action, the providers' disabled handling that
 * stops it, and the boot receivers that start it, schedule an alarm and broadcast an update. The
 * coin API is started before each test. Robolectric's shadows record the alarms, started and
 * stopped services, and broadcasts that the assertions read.
 */
package com.taltenix.Exir

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.LinearLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundRefreshTest {
    @Before
    fun api() = startCoinApi()

    /**
     * A getter, so each use reads the alarms scheduled up to that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * nextStartedService removes the intent it returns, so each call sees the next start only, and
     * null once none is left.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun theServiceRunsInTheForegroundAndRefreshesEveryWidgetEachInterval() {
        val small = placeWidget(CoinPriceWidgetProvider::class.java, 81)
        CoinWidgetConfigureActivity.saveCoinPreference(app, small, "eth")
        val medium = placeWidget(MediumPriceWidgetProvider::class.java, 82)
        val large = placeWidget(LargePriceWidgetProvider::class.java, 83)

        // startCommand calls onStartCommand, which puts the service in the foreground and runs the
        // first pass at once.
        val service = Robolectric.buildService(WidgetUpdateService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.widget_notification_title), shadowOf(notification).contentTitle)
        assertEquals(app.getString(R.string.widget_notification_content), shadowOf(notification).contentText)
        assertEquals(R.drawable.notification, notification.smallIcon.resId)
        assertEquals(app.getString(R.string.widget_notification_channel_name),
            app.getSystemService(android.app.NotificationManager::class.java).getNotificationChannel(notification.channelId).name)

        // The first pass read the saved code eth, so the small widget is labelled with Ethereum.
        assertEquals("Ethereum (ETH)", awaitWidget(small) { it.text(R.id.btc_label).isNotEmpty() }.text(R.id.btc_label))
        awaitWidget(medium) { it.findViewById<LinearLayout>(R.id.coins_container).childCount == 3 }
        awaitWidget(large) { it.findViewById<LinearLayout>(R.id.coins_container).childCount == 3 }

        // A coin change must not show before the next pass. 170 seconds of fake time falls short
        // of the 180-second interval, so the label still shows Ethereum. Ten more seconds reach
        // 180, and that pass draws Solana.
        CoinWidgetConfigureActivity.saveCoinPreference(app, small, "sol")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(170))
        // Real time for anything still running on another thread to post back; the idle that
        // follows runs what it posted before the label is read.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Ethereum (ETH)", awaitWidget(small) { true }.text(R.id.btc_label))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        awaitWidget(small) { it.text(R.id.btc_label) == "Solana (SOL)" }
    }

    @Test
    fun serviceStarterReceiverStartsTheServiceForItsActionOnly() {
        // An intent with any other action must start nothing.
        deliver(ServiceStarterReceiver::class.java, Intent("other"))
        assertNull(startedService())
        deliver(ServiceStarterReceiver::class.java, Intent(ServiceStarterReceiver.ACTION_START_SERVICE))
        assertEquals(WidgetUpdateService::class.java.name, startedService())
    }

    @Test
    fun theLastWidgetGoneStopsTheServiceUnlessAnotherSizeHasWidgets() {
        // With no widget placed, the first ACTION_APPWIDGET_DISABLED stops the service.
        val disabled = Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        deliver(CoinPriceWidgetProvider::class.java, disabled)
        assertEquals(WidgetUpdateService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // With widget 84 bound to the large provider, disabling the small and medium sizes leaves
        // the service running. The large provider's own disabled broadcast stops it even though 84
        // is still bound.
        placeWidget(LargePriceWidgetProvider::class.java, 84)
        deliver(CoinPriceWidgetProvider::class.java, disabled)
        deliver(MediumPriceWidgetProvider::class.java, disabled)
        assertNull(shadowOf(app).nextStoppedService)
        deliver(LargePriceWidgetProvider::class.java, disabled)
        assertEquals(WidgetUpdateService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun bootWithWidgetsStartsTheRefreshAtOnceAndThroughAnAlarmAndBroadcastsAnUpdate() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        deliver(WidgetBootReceiver::class.java, boot)
        // Boot with no widget of any size schedules no alarm and broadcasts no update.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE })

        placeWidget(MediumPriceWidgetProvider::class.java, 85)
        deliver(WidgetBootReceiver::class.java, boot)
        // With one medium widget, boot starts the service, broadcasts ACTION_APPWIDGET_UPDATE and
        // schedules exactly one alarm; single fails on zero or several.
        assertEquals(WidgetUpdateService::class.java.name, startedService())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE })
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(ServiceStarterReceiver.ACTION_START_SERVICE, shadowOf(alarm.operation).savedIntent.action)
        // Firing the alarm sends its saved broadcast, and idling the main looper delivers it to
        // ServiceStarterReceiver, which starts the service again.
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WidgetUpdateService::class.java.name, startedService())
    }

    @Test
    fun eachProviderRestartsTheRefreshAtBootOnlyWithItsOwnWidgets() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        val providers = listOf(CoinPriceWidgetProvider::class.java, MediumPriceWidgetProvider::class.java, LargePriceWidgetProvider::class.java)
        for ((index, provider) in providers.withIndex()) {
            // Each provider's first boot comes before its own widget is placed, while the earlier
            // providers' widgets (86, 87) still exist. No alarm at that point shows each provider
            // looks only at its own widgets.
            deliver(provider, boot)
            assertTrue(alarms.scheduledAlarms.isEmpty())
            placeWidget(provider, 86 + index)
            deliver(provider, boot)
            assertEquals(WidgetUpdateService::class.java.name, startedService())
            val alarm = alarms.scheduledAlarms.single()
            assertEquals(ServiceStarterReceiver.ACTION_START_SERVICE, shadowOf(alarm.operation).savedIntent.action)
            alarms.fireAlarm(alarm)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(WidgetUpdateService::class.java.name, startedService())
        }
    }
}
