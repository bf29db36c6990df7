/*
 * The rules the jobs rest on, driven as the app drives them: the page's calls through the "movil"
 * bridge, with Robolectric's clock standing in for the minutes and seconds that pass.
 */
package com.symefen.movil

import android.Manifest
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

class ReglasTest : ConLaApp() {
    /**
     * Moves the main looper's clock on by d and runs everything posted to it in that time.
     */
    private fun esperar(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)

    /**
     * Runs before every test: permission granted, activity paused so appDelante is false, and the
     * session counts reset to zero.
     */
    @Before
    fun appCerrada() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        pantalla.pause()
        movil.nuevaSesion()
    }

    @Test
    fun resumenCuentaYFormatea() {
        movil.aviso("""{"tipo":"venta","gana":1234567}""")
        // With no buys yet the count reads "0 compradas", and 1234567 is grouped as 1.234.567.
        assertEquals("0 compradas · 1 vendida · +1.234.567 monedas", texto(10))
        // A loss is counted and added, but only the next buy shows it.
        movil.aviso("""{"tipo":"venta","gana":-2000000}""")
        assertEquals("0 compradas · 1 vendida · +1.234.567 monedas", texto(10))
        movil.aviso("""{"tipo":"compra"}""")
        // The net is 1234567 − 2000000 = −765433, shown with a minus sign and dot grouping.
        assertEquals("1 comprada · 2 vendidas · −765.433 monedas", texto(10))
        movil.aviso("""{"tipo":"compra"}""")
        assertEquals("2 compradas · 2 vendidas · −765.433 monedas", texto(10))
        movil.nuevaSesion()
        movil.aviso("""{"tipo":"compra"}""")
        // In a fresh session with no sales, the summary shows only the buy count, with no sale or
        // coin parts.
        assertEquals("1 comprada", texto(10))
    }

    @Test
    fun resumenRespetaAjustesPermisoYAppDelante() {
        movil.guardarAjustes("""{"ventas":false}""")
        movil.aviso("""{"tipo":"venta","gana":5}""")
        // With "ventas" off, the sale posts nothing, yet it is still counted, so the next buy
        // shows "1 vendida · +5".
        assertNull(texto(10))
        movil.aviso("""{"tipo":"compra"}""")
        assertEquals("1 comprada · 1 vendida · +5 monedas", texto(10))
        pantalla.resume()
        movil.aviso("""{"tipo":"compra"}""")
        // With the activity resumed, a buy posts no summary.
        assertNull(texto(10))
        pantalla.pause()
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        movil.aviso("""{"tipo":"compra"}""")
        // A denied permission blocks the summary even with the app in the background.
        assertNull(texto(10))
    }

    @Test
    fun avisoEaComoMuchoCadaDiezMinutos() {
        esperar(Duration.ofMinutes(10))
        movil.aviso("""{"tipo":"aviso_ea","texto":"a"}""")
        movil.aviso("""{"tipo":"aviso_ea","texto":"b"}""")
        // b comes within ten minutes of a, so id 20 keeps a.
        assertEquals("a", texto(20))
        esperar(Duration.ofMinutes(10))
        movil.aviso("""{"tipo":"aviso_ea","texto":"c"}""")
        assertEquals("c", texto(20))
        esperar(Duration.ofMinutes(10))
        movil.guardarAjustes("""{"ea":false}""")
        movil.aviso("""{"tipo":"aviso_ea","texto":"d"}""")
        // With "ea" off, d is dropped even though ten minutes have passed since c.
        assertEquals("c", texto(20))
        movil.guardarAjustes("""{"ea":true}""")
        pantalla.resume()
        movil.aviso("""{"tipo":"aviso_ea","texto":"e"}""")
        // Resuming clears c, and e is not posted while the app is in front.
        assertNull(texto(20))
    }

    @Test
    fun paradasCompartenIdYAjuste() {
        movil.aviso("""{"tipo":"parado","texto":"x"}""")
        assertEquals("SymeFen se ha parado", titulo(30))
        movil.aviso("""{"tipo":"sesion","texto":"y"}""")
        // "parado" and "sesion" share id 30 and differ only in title.
        assertEquals("EA ha cerrado tu sesión", titulo(30))
        movil.aviso("""{"texto":"z"}""")
        // An alert with no tipo posts nothing: a single notification remains, and id 30 still
        // reads y at the end.
        assertEquals(1, avisos.allNotifications.size)
        movil.guardarAjustes("""{"parado":false}""")
        movil.aviso("""{"tipo":"parado","texto":"w"}""")
        // With "parado" off, w is dropped and the sesion text stays.
        assertEquals("y", texto(30))
    }

    @Test
    fun servicioConLaAppCerrada() {
        movil.estado("Comprando")
        // estado gets appDelante false here, and no service is started.
        assertNull(shadowOf(app).nextStartedService)
        pantalla.resume()
        val servicio = arrancar("Comprando")
        pantalla.pause()
        movil.estado("Vendiendo")
        assertEquals("Vendiendo", texto(Avisos.ID_TRABAJANDO))
        // Once it is running, a status from the background updates the ongoing notification and a
        // wake lock is held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // More than 25 s without a status: paused, once.
        esperar(Duration.ofSeconds(30))
        // Thirty seconds with no status is past the 25-second limit, so the title changes to
        // paused.
        assertEquals("SymeFen en pausa", titulo(Avisos.ID_TRABAJANDO))
        val pausa = avisos.getNotification(Avisos.ID_TRABAJANDO)
        esperar(Duration.ofSeconds(30))
        // assertSame proves the notification object is unchanged, so the pause was not posted a
        // second time.
        assertSame(pausa, avisos.getNotification(Avisos.ID_TRABAJANDO))
        movil.estado("Vendiendo")
        // The next status brings the working title back.
        assertEquals("SymeFen trabajando", titulo(Avisos.ID_TRABAJANDO))
        // "Parar el bot" opens MainActivity with parar_bot, apart from the tap's intent.
        val fija = shadowOf(servicio).lastForegroundNotification
        // actions[0] is the "Parar el bot" action.
        val parar = shadowOf(fija.actions[0].actionIntent)
        assertTrue(parar.savedIntent.getBooleanExtra(TrabajoService.PARAR_BOT, false))
        assertEquals(MainActivity::class.java.name, parar.savedIntent.component?.className)
        // Different request codes keep the two PendingIntents to MainActivity from matching each
        // other.
        assertNotEquals(shadowOf(fija.contentIntent).requestCode, parar.requestCode)
    }
}
