/*
 * Refreshes the home-screen quick-dial widgets. On each update it reads the SIP registration state
 * and the first four contacts on a background coroutine, then builds one RemoteViews per widget
 * id. Each view set shows a status label and dot, an open-app header, and either tappable contact
 * rows or an empty-state target. goAsync keeps the broadcast alive until that coroutine ends.
 * notifyDataChanged sends the same update broadcast to every pinned instance, which leads back
 * into onUpdate.
 */
package com.example.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.example.MainActivity
import com.example.PulseSipApplication
import com.example.R
import com.example.data.local.ContactEntity
import com.example.domain.model.SipRegistrationState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Home-screen Quick-Dial widget.
 *
 * Layout (`res/layout/widget_quick_dial.xml`):
 *  - Header row: registration status label + status dot (Online, Syncing, Offline)
 *  - Up to 4 contact rows: name + number
 *  - Empty state: open-app tap-target
 */
class QuickDialWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The pending result must be finished once the work ends; the finally block below does
        // this even if building or updating a widget throws.
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val app = context.applicationContext as? PulseSipApplication
                // If the application is not PulseSipApplication or any link in the chain is null,
                // the widget shows Offline.
                val state = app?.container?.sipEngine?.registrationState?.value
                    ?: SipRegistrationState.Offline
                // Take the current contact list once; any failure falls back to an empty list.
                val contacts = runCatching {
                    app?.container?.callLogsRepository?.contactsFlow?.first() ?: emptyList()
                }.getOrElse {
                    emptyList()
                }
                // The layout has exactly four rows, so later contacts are dropped; the flow's
                // order decides which four appear.
                val top4 = contacts.take(4)
                for (id in appWidgetIds) {
                    val views = buildRemoteViews(context, id, state, top4)
                    appWidgetManager.updateAppWidget(id, views)
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    private fun buildRemoteViews(
        context: Context,
        widgetId: Int,
        state: SipRegistrationState,
        contacts: List<ContactEntity>,
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_quick_dial)

        // ── Status dot + label ───────────────────────────────────────────
        val (label, dotRes) = when (state) {
            is SipRegistrationState.Registered -> "Online" to R.drawable.widget_dot_online
            is SipRegistrationState.Registering -> "Syncing" to R.drawable.widget_dot_pending
            is SipRegistrationState.Error, SipRegistrationState.Offline -> "Offline" to R.drawable.widget_dot_offline
        }
        views.setTextViewText(R.id.widget_reg_status, label)
        views.setImageViewResource(R.id.widget_status_dot, dotRes)

        // Header row tap → open the app.
        val openAppIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request codes keep each widget's intents distinct: widget 3 uses 30 for the header and
        // 31 to 34 for its rows. With FLAG_UPDATE_CURRENT, a shared code would overwrite another
        // row's extras.
        val openAppPi = PendingIntent.getActivity(
            context, widgetId * 10, openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        views.setOnClickPendingIntent(R.id.widget_header_row, openAppPi)

        val rows = listOf(
            Triple(R.id.widget_contact_row_1, R.id.widget_contact_name_1, R.id.widget_contact_num_1),
            Triple(R.id.widget_contact_row_2, R.id.widget_contact_name_2, R.id.widget_contact_num_2),
            Triple(R.id.widget_contact_row_3, R.id.widget_contact_name_3, R.id.widget_contact_num_3),
            Triple(R.id.widget_contact_row_4, R.id.widget_contact_name_4, R.id.widget_contact_num_4),
        )

        // The empty state reuses the header's open-app intent, hides all four rows and returns
        // before any row is filled.
        if (contacts.isEmpty()) {
            views.setViewVisibility(R.id.widget_empty_text, View.VISIBLE)
            views.setOnClickPendingIntent(R.id.widget_empty_text, openAppPi)
            for ((rowId, _, _) in rows) {
                views.setViewVisibility(rowId, View.GONE)
            }
            return views
        }

        views.setViewVisibility(R.id.widget_empty_text, View.GONE)
        // Every row's visibility is set on each pass, so a row hidden earlier reappears once it
        // has a contact.
        for ((idx, triple) in rows.withIndex()) {
            val (rowId, nameId, numId) = triple
            // With fewer than four contacts, the trailing rows are hidden; for example, two
            // contacts show rows 1 and 2 and hide rows 3 and 4.
            val c = contacts.getOrNull(idx)
            if (c == null) {
                views.setViewVisibility(rowId, View.GONE)
                continue
            }
            views.setViewVisibility(rowId, View.VISIBLE)
            views.setTextViewText(nameId, c.displayName)
            // This is for display only: "sip:1001@host" becomes "1001", "sips:alice@host" becomes
            // "alice", and a bare "1001" is unchanged.
            val cleanId = c.sipExtensionOrUri.removePrefix("sip:").removePrefix("sips:").substringBefore("@")
            views.setTextViewText(numId, cleanId)

            val quickDialIntent = Intent(context, MainActivity::class.java).apply {
                action = ACTION_WIDGET_QUICK_DIAL
                // The intent carries the unstripped address, so the tap passes on the contact's
                // full value rather than the shortened label.
                putExtra(EXTRA_QUICK_DIAL_URI, c.sipExtensionOrUri)
                putExtra(EXTRA_QUICK_DIAL_NAME, c.displayName)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val pi = PendingIntent.getActivity(
                context, widgetId * 10 + idx + 1, quickDialIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            views.setOnClickPendingIntent(rowId, pi)
        }
        return views
    }

    companion object {
        /**
         * These identify a quick-dial tap on the intent that buildRemoteViews attaches to each
         * contact row.
         */
        const val ACTION_WIDGET_QUICK_DIAL = "com.example.action.WIDGET_QUICK_DIAL"
        const val EXTRA_QUICK_DIAL_URI = "extra_quick_dial_uri"
        const val EXTRA_QUICK_DIAL_NAME = "extra_quick_dial_name"

        /**
         * Broadcast a UPDATE intent so any currently-pinned instances of the widget refresh their
         * contact list.
         */
        fun notifyDataChanged(context: Context) {
            // Any failure is swallowed, so a caller is never disturbed when the widget cannot be
            // refreshed.
            runCatching {
                val app = context.applicationContext
                val mgr = AppWidgetManager.getInstance(app)
                val comp = ComponentName(app, QuickDialWidgetProvider::class.java)
                val ids = mgr.getAppWidgetIds(comp)
                // This return leaves notifyDataChanged entirely, so no broadcast is sent when no
                // widget is pinned.
                if (ids.isEmpty()) return
                val intent = Intent(app, QuickDialWidgetProvider::class.java).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                }
                // The broadcast names this provider explicitly, so the system delivers it here and
                // onUpdate runs for the listed ids.
                app.sendBroadcast(intent)
            }
        }
    }
}
