/*
 * A foreground service that keeps the bot running with the app closed, holding the ongoing
 * notification under Avisos.ID_TRABAJANDO and a partial wake lock. The companion keeps the running
 * instance in vivo plus the time of the last status, so callers use trabajar, parar and estaVivo
 * without binding. trabajar refreshes the notification and the lock when the service exists, and
 * otherwise starts it only with the app in front. onStartCommand then posts the notification,
 * takes the lock and registers itself. A main-thread watchdog, reposted every ten seconds,
 * switches the notification to a paused text after 25 silent seconds, and onDestroy stops it and
 * releases everything.
 */
package com.symefen.movil

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

/**
 * El foreground service del bot: mantiene la notificación fija y un wake
 * lock mientras el bot trabaja con la app cerrada.
 *
 * La notificación trae un botón "Parar el bot", y tocarla abre la app.
 */
class TrabajoService : Service() {
    /**
     * The companion also reaches this through vivo, so trabajar and parar act on the same lock the
     * service took.
     */
    private var bloqueo: PowerManager.WakeLock? = null
    private val reloj = Handler(Looper.getMainLooper())

    /**
     * Si la Web App deja de mandar estados más de 25 segundos, la
     * notificación lo dice. NO para el bot: igual vuelve. Se mira cada
     * diez segundos.
     */
    private val vigilancia = object : Runnable {
        override fun run() {
            // Acts only for the registered instance and once per silence, because enPausa stays
            // true until a new status clears it. Checks run every 10 s, so with a 25 s limit the
            // pause shows between 25 and 35 s after the last status.
            if (vivo == this@TrabajoService &&
                System.currentTimeMillis() - ultimoEstado > SIN_ESTADO_MS && !enPausa
            ) {
                enPausa = true
                getSystemService(NotificationManager::class.java).notify(
                    Avisos.ID_TRABAJANDO,
                    nota(this@TrabajoService,
                        "Android ha parado la Web App. Abre SymeFen para que siga.",
                        "SymeFen en pausa")
                )
            }
            // Rescheduled on every run, so checks go on until onDestroy or the next onStartCommand
            // removes them.
            reloj.postDelayed(this, 10_000)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, idArranque: Int): Int {
        // The start counts as a fresh status, so the watchdog gets a full 25 s. The old callback
        // is removed first so a repeated start doesn't run two chains.
        ultimoEstado = System.currentTimeMillis()
        enPausa = false
        reloj.removeCallbacks(vigilancia)
        reloj.postDelayed(vigilancia, 10_000)
        val texto = intent?.getStringExtra(TEXTO) ?: "Trabajando"
        val notificacion = nota(this, texto)
        // From API 34 a foreground service has to give a type when it starts; special use is
        // passed here.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(Avisos.ID_TRABAJANDO, notificacion, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(Avisos.ID_TRABAJANDO, notificacion)
        }
        // El bloqueo parcial mantiene la CPU despierta con la pantalla
        // apagada, como mucho seis horas.
        val w = bloqueo
        // The lock is not reference counted, so one release frees it however many times it was
        // acquired. A held lock is renewed for another six hours (21600000 ms) from now instead of
        // replaced.
        if (w == null || !w.isHeld) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            bloqueo = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SymeFen:trabajo").apply {
                setReferenceCounted(false)
                acquire(6 * 60 * 60 * 1000L)
            }
        } else bloqueo?.acquire(6 * 60 * 60 * 1000L)
        vivo = this
        // If the system kills the process the service is not recreated; only trabajar with the app
        // in front starts it again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        reloj.removeCallbacks(vigilancia)
        soltarBloqueo()
        // The identity check keeps an older instance's teardown from clearing a newer registered
        // one.
        if (vivo === this) vivo = null
        super.onDestroy()
    }

    private fun soltarBloqueo() {
        // Any failure is swallowed and bloqueo is cleared anyway, so the next start takes a new
        // lock.
        try {
            val w = bloqueo
            if (w != null && w.isHeld) w.release()
        } catch (e: Exception) {
            // Nada: que el bot no se entere de un wake lock.
        }
        bloqueo = null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val PARAR_BOT = "parar_bot"
        private const val TEXTO = "texto"
        // Sin noticias del motor más de esto y avisamos.
        private const val SIN_ESTADO_MS = 25_000L

        @Volatile
        private var vivo: TrabajoService? = null

        @Volatile
        private var ultimoEstado = 0L

        // Ya se avisó de la pausa; no se repite hasta el próximo estado.
        @Volatile
        private var enPausa: Boolean = false

        /**
         * Lives in the companion so trabajar can redraw the notification without an instance. The
         * action only opens MainActivity with parar_bot set to true; stopping is left to the
         * activity.
         */
        fun nota(
            c: Context, texto: String, titulo: String = "SymeFen trabajando"
        ): Notification {
            // requestCode distinto al de abrirApp(): con el mismo, los dos
            // PendingIntent serían el mismo y compartirían el extra parar_bot.
            val pi = PendingIntent.getActivity(
                c, 1,
                Intent(c, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra(PARAR_BOT, true),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            return Notification.Builder(c, Avisos.CANAL_TRABAJANDO)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setContentIntent(Avisos.abrirApp(c))
                // Fija y sin volver a avisar al actualizarse.
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(
                    Notification.Action.Builder(
                        null, "Parar el bot", pi
                    ).build()
                )
                .build()
        }

        /**
         * El bot ha arrancado o ha cambiado de fase. Si el servicio ya vive,
         * actualiza su notificación y renueva el wake lock; si no, solo lo
         * arranca cuando la app está delante.
         */
        fun trabajar(c: Context, texto: String, delante: Boolean) {
            // Each status resets the silence timer and the paused flag, so after a new silence the
            // watchdog can pause again.
            ultimoEstado = System.currentTimeMillis()
            enPausa = false
            val servicio = vivo
            if (servicio != null) {
                c.getSystemService(NotificationManager::class.java)
                    .notify(Avisos.ID_TRABAJANDO, nota(c, texto))
                // Renewing on each status keeps the six-hour timeout from running out while the
                // bot works.
                servicio.bloqueo?.acquire(6 * 60 * 60 * 1000L)
            } else if (delante) {
                try {
                    c.startForegroundService(
                        Intent(c, TrabajoService::class.java).putExtra(TEXTO, texto)
                    )
                } catch (e: Exception) {
                    // Un rechazo del sistema no debe matar el bot.
                }
            }
        }

        /**
         * Releases the lock right away instead of waiting for onDestroy. STOP_FOREGROUND_REMOVE
         * also takes the ongoing notification down. Does nothing when no instance is registered.
         */
        fun parar() {
            val s = vivo ?: return
            s.soltarBloqueo()
            s.stopForeground(Service.STOP_FOREGROUND_REMOVE)
            s.stopSelf()
        }

        /**
         * True from onStartCommand until onDestroy of the registered instance.
         */
        fun estaVivo() = vivo != null
    }
}
