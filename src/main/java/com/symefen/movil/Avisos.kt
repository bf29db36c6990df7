/*
 * Builds and posts the bot's phone notifications on four channels: the fixed ongoing one, a
 * running buy and sell summary, throttled rate warnings and stop alerts. delMotor is the entry
 * point for each engine message: it updates session tallies held in this object, then either
 * refreshes the summary through resumen or posts an alert directly, and every path builds with
 * nota and posts with mostrar. Per-kind switches live in the "symefen" preferences under "aviso_"
 * keys, default on. appDelante suppresses every alert while the app is in front, alVolver clears
 * pending ones on return, and nuevaSesion zeroes the tallies. crearCanales has to run before
 * anything is posted, so the channels exist.
 */
package com.symefen.movil

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONObject
import java.util.Locale
import kotlin.math.abs

/**
 * Avisos del móvil, en cuatro canales con nombre:
 *
 * 1. TRABAJANDO. La notificación fija de encima. Sin sonido.
 *
 * 2. COMPRAS Y VENTAS, en una sola que se va actualizando.
 *
 * 3. AVISOS DE EA, como mucho uno cada diez minutos y solo con la app cerrada.
 *
 * 4. SE HA PARADO: "EA ha cerrado tu sesión" o "SymeFen se ha parado".
 *
 * Cada aviso se puede apagar desde los ajustes.
 */
object Avisos {
    /**
     * Shared with TrabajoService, which posts its ongoing notification under this id. Each other
     * id is reused, so a new alert of that kind replaces the last one instead of stacking.
     */
    const val ID_TRABAJANDO = 1
    private const val ID_RESUMEN = 10
    private const val ID_EA = 20
    private const val ID_PARADO = 30
    const val CANAL_TRABAJANDO = "trabajando"
    private const val CANAL_COMPRAS = "compras_ventas"
    private const val CANAL_EA = "avisos_ea"
    private const val CANAL_PARADO = "parado"
    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
     */
    private const val EA_CADA_MS = 10 * 60 * 1000L

    // Con la app delante no se muestra ningún aviso.
    @Volatile
    var appDelante = false

    /**
     * One private preferences file holds every setting, each kind as a boolean under "aviso_" plus
     * its key, for example "aviso_ventas".
     */
    private fun prefs(c: Context) =
        c.getSharedPreferences("symefen", Context.MODE_PRIVATE)

    /** Qué avisos tiene encendidos, para pintar el apartado de ajustes. */
    fun ajustes(c: Context): JSONObject {
        val a = prefs(c)
        return JSONObject().apply {
            // Missing keys read as true, so on a fresh install every kind reports as on.
            for (k in listOf("fondo", "compras", "ventas", "ea", "parado")) {
                put(k, a.getBoolean("aviso_$k", true))
            }
        }
    }

    /** Guarda los avisos que la página acaba de mandar. */
    fun guardarAjustes(c: Context, a: JSONObject) {
        val e = prefs(c).edit()
        for (k in listOf("fondo", "compras", "ventas", "ea", "parado")) {
            // Only keys present in the incoming object are written, so a partial object leaves the
            // other settings untouched. A value that is neither a boolean nor the text true or
            // false is saved as true.
            if (a.has(k)) e.putBoolean("aviso_$k", a.optBoolean(k, true))
        }
        // apply writes to disk in the background, but later reads through prefs in this process
        // already see the new values.
        e.apply()
    }

    private fun activo(c: Context, k: String) =
        prefs(c).getBoolean("aviso_$k", true)

    /**
     * Recreating an existing channel only refreshes its name and description and keeps the user's
     * changes, so this can run on every start. The two low-importance channels make no sound,
     * while stop alerts get high importance.
     */
    fun crearCanales(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(
                CANAL_TRABAJANDO, "SymeFen trabajando", NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "La notificación fija mientras el bot trabaja con la app cerrada"
                setShowBadge(false)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CANAL_COMPRAS, "Compras y ventas", NotificationManager.IMPORTANCE_LOW
            ).apply { description = "Una sola notificación que se va actualizando, sin sonido" }
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CANAL_EA, "EA pide ir más despacio", NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = "Como mucho una cada 10 minutos" }
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CANAL_PARADO, "El bot se ha parado", NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "Cuando el bot se para o EA cierra tu sesión" }
        )
    }

    // Vuelve a la MainActivity si ya está arriba, sin abrir otra.
    fun abrirApp(c: Context): PendingIntent {
        // Request code 0 keeps this PendingIntent distinct from the one TrabajoService builds with
        // code 1.
        val i = Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Every alert opens the app on tap and dismisses itself. silencio sets onlyAlertOnce, so a
     * notification already on screen that is updated under the same id doesn't sound again.
     */
    private fun nota(
        c: Context, canal: String, titulo: String, texto: String, silencio: Boolean = false
    ): Notification = Notification.Builder(c, canal)
        .setSmallIcon(R.drawable.ic_notificacion)
        .setContentTitle(titulo)
        .setContentText(texto)
        .setStyle(Notification.BigTextStyle().bigText(texto))
        .setContentIntent(abrirApp(c))
        .setAutoCancel(true)
        .setOnlyAlertOnce(silencio)
        .build()

    private fun mostrar(c: Context, id: Int, n: Notification) {
        // From API 33, posting needs the runtime POST_NOTIFICATIONS permission. Without it the
        // alert is dropped without trying.
        if (Build.VERSION.SDK_INT >= 33 &&
            c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return
        c.getSystemService(NotificationManager::class.java).notify(id, n)
    }

    // Recuento de la sesión para el resumen.
    private var compradas = 0
    /**
     * The tallies live in memory only, so they also start from zero when the process is recreated.
     * ganado adds up the "gana" of every sale, losses included.
     */
    private var vendidas = 0
    private var ganado = 0L
    /**
     * Starts at 0, so the first warning always passes the ten-minute check. nuevaSesion does not
     * reset it.
     */
    private var ultimoEA = 0L

    /**
     * The German locale groups digits with dots, so 1234567 becomes "1.234.567".
     */
    private fun miles(n: Long): String =
        String.format(Locale.GERMANY, "%,d", n)

    /** Lo llama el bucle por cada notificación del motor. */
    fun delMotor(c: Context, m: JSONObject) {
        // A missing or unknown "tipo" reads as a string that matches no branch and does nothing.
        when (m.optString("tipo")) {
            "compra" -> {
                compradas++
                resumen(c, "compras")
            }
            "venta" -> {
                vendidas++
                ganado += m.optLong("gana", 0L)
                // A sale with negative "gana" is still counted and added to ganado but doesn't
                // refresh the summary. The next buy or profitable sale shows the new total.
                if (m.optLong("gana", 0L) >= 0L) resumen(c, "ventas")
            }
            // Solo con la app cerrada, como mucho cada diez minutos, y se
            // puede apagar.
            "aviso_ea" -> {
                if (appDelante || !activo(c, "ea")) return
                val ahora = System.currentTimeMillis()
                // Example: after a warning shown at t = 0, one at t = 599999 ms is dropped and one
                // at t = 600000 ms is shown. ultimoEA moves before mostrar, so a warning dropped
                // for lack of permission still starts the wait.
                if (ahora - ultimoEA < EA_CADA_MS) return
                ultimoEA = ahora
                mostrar(c, ID_EA, nota(
                    c, CANAL_EA, "EA pide ir más despacio",
                    m.optString("texto")
                ))
            }
            "parado", "sesion" -> {
                if (appDelante || !activo(c, "parado")) return
                // Both kinds share ID_PARADO and the "parado" switch; only the title depends on
                // tipo.
                val titulo = if (m.optString("tipo") == "sesion")
                    "EA ha cerrado tu sesión" else "SymeFen se ha parado"
                mostrar(c, ID_PARADO, nota(c, CANAL_PARADO, titulo, m.optString("texto")))
            }
            else -> return
        }
    }

    /**
     * tipo is the preference key, "compras" or "ventas". Turning sales notices off only stops
     * sales from refreshing the summary: buys still refresh it, and it still shows the sales
     * tally.
     */
    private fun resumen(c: Context, tipo: String) {
        if (appDelante || !activo(c, tipo)) return
        val partes = mutableListOf<String>()
        // Example: 3 buys, 2 sales and ganado = -1500 give "3 compradas · 2 vendidas · −1.500
        // monedas". The buy count always appears, even at 0.
        partes += "$compradas ${if (compradas == 1) "comprada" else "compradas"}"
        if (vendidas > 0) {
            partes += "$vendidas ${if (vendidas == 1) "vendida" else "vendidas"} · " +
                ((if (ganado >= 0) "+" else "−") + miles(abs(ganado)) + " monedas")
        }
        // The id and channel are always the same, so each call replaces the previous summary in
        // place, and silencio keeps it quiet.
        mostrar(c, ID_RESUMEN, nota(
            c, CANAL_COMPRAS, "SymeFen", partes.joinToString(" · "), silencio = true
        ))
    }

    /** Al volver a la app se quitan los avisos pendientes. */
    fun alVolver(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java)
        // Only the three alert ids are cancelled. ID_TRABAJANDO is left to the foreground service.
        nm.cancel(ID_RESUMEN)
        nm.cancel(ID_EA)
        nm.cancel(ID_PARADO)
    }

    /**
     * Resets only the tallies, not the warning throttle time.
     */
    fun nuevaSesion() {
        compradas = 0
        vendidas = 0
        ganado = 0L
    }
}
