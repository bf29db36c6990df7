/*
 * One test a job, through MainActivity as the app joins it: the start, the bridge's calls as the
 * page makes them, the ongoing notification's parar_bot action and the return to the app.
 */
package com.symefen.movil

import android.Manifest
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/**
 * Each test starts after ConLaApp has run MainActivity through Robolectric's setup, so onCreate
 * and onResume have already happened and the page has been loaded.
 */
class MainActivityTest : ConLaApp() {
    @Test
    fun arrancaConCanalesWebAppYPuente() {
        // Four is the number of channels Avisos.crearCanales is expected to create, so adding or
        // removing a channel means changing this count.
        assertEquals(4, avisos.notificationChannels.size)
        assertEquals(MainActivity.WEB_APP, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        // Robolectric has not granted POST_NOTIFICATIONS, so onCreate asks for it; this holds only
        // where the SDK is 33 or more.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(pantalla.get()).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun estadoArrancaElServicioSoloConFondo() {
        // arrancar reports with the activity resumed and "fondo" on by default, so estado starts
        // the service.
        arrancar("Comprando")
        assertEquals("Comprando", texto(Avisos.ID_TRABAJANDO))
        assertTrue(movil.trabajando())

        // Once "fondo" is off, the next estado stops the service instead of passing "Vendiendo"
        // on, so the ongoing notification is gone rather than updated.
        movil.guardarAjustes("""{"fondo":false}""")
        movil.estado("Vendiendo")
        assertNull(texto(Avisos.ID_TRABAJANDO))
    }

    @Test
    fun avisosDelMotorLleganConLaAppCerrada() {
        // Without this grant no alert is posted at all.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Pausing sets Avisos.appDelante to false, and the engine's alerts are only posted while
        // it is false.
        pantalla.pause()
        movil.nuevaSesion()
        movil.aviso("""{"tipo":"compra"}""")
        movil.aviso("""{"tipo":"venta","gana":1500}""")
        // Id 10 holds the summary: one buy and one sale of 1500 give singular words and a dot as
        // thousands separator.
        assertEquals("1 comprada · 1 vendida · +1.500 monedas", texto(10))
        movil.aviso("""{"tipo":"sesion","texto":"Vuelve a entrar"}""")
        // A "sesion" alert goes to id 30, the same id the "parado" alerts use.
        assertEquals("Vuelve a entrar", texto(30))
    }

    @Test
    fun ajustesGuardadosVuelven() {
        // These are the defaults before any save: all five switches on. The comparison is exact,
        // so it also depends on the key order.
        assertEquals("""{"fondo":true,"compras":true,"ventas":true,"ea":true,"parado":true}""", movil.ajustes())
        // A partial object leaves the other switches as they were.
        movil.guardarAjustes("""{"ventas":false}""")
        val a = JSONObject(movil.ajustes())
        assertFalse(a.getBoolean("ventas"))
        assertTrue(a.getBoolean("compras"))
    }

    @Test
    fun pararBotParaElServicioYAvisaALaPagina() {
        val servicio = arrancar("Comprando")
        // newIntent on the resumed activity goes through onNewIntent, not onCreate.
        pantalla.newIntent(Intent(app, MainActivity::class.java).putExtra(TrabajoService.PARAR_BOT, true))
        assertTrue(shadowOf(servicio).isStoppedBySelf)
        assertNull(avisos.getNotification(Avisos.ID_TRABAJANDO))
        // Stopping must release the wake lock the service holds while it works.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // Only the last script run is checked, and it should be the parar_bot event that pararBot
        // dispatches.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("parar_bot"))
    }

    @Test
    fun alVolverSeQuitanLosAvisosYQuedaLaFija() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        arrancar("Comprando")
        pantalla.pause()
        movil.aviso("""{"tipo":"compra"}""")
        movil.aviso("""{"tipo":"parado","texto":"Sin monedas"}""")
        assertEquals("Sin monedas", texto(30))
        // resume runs onResume, which sets appDelante and calls Avisos.alVolver.
        pantalla.resume()
        assertNull(avisos.getNotification(10))
        assertNull(avisos.getNotification(30))
        // The ongoing notification survives the return and still shows the last status.
        assertEquals("Comprando", texto(Avisos.ID_TRABAJANDO))
    }
}
