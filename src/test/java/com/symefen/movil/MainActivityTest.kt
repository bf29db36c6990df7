/*
 * One test a job, through MainActivity as the app joins it: the start, the bridge's calls as the
 * page makes them, the ongoing notification's parar_bot action and the return to the app.
 */
package com.symefen.movil

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val avisos = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val pantalla = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val web = pantalla.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private val movil = shadowOf(web).getJavascriptInterface("movil") as MainActivity.Puente

    private fun texto(id: Int) = avisos.getNotification(id)?.extras?.getCharSequence("android.text")?.toString()

    @Test
    fun arrancaConCanalesWebAppYPuente() {
        assertEquals(4, avisos.notificationChannels.size)
        assertEquals(MainActivity.WEB_APP, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(pantalla.get()).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun estadoArrancaElServicioSoloConFondo() {
        movil.estado("Comprando")
        val intent = shadowOf(app).nextStartedService
        assertEquals(TrabajoService::class.java.name, intent.component?.className)
        val servicio = Robolectric.buildService(TrabajoService::class.java, intent).create().startCommand(0, 1)
        assertEquals("Comprando", texto(Avisos.ID_TRABAJANDO))
        assertTrue(movil.trabajando())
        servicio.destroy()

        movil.guardarAjustes("""{"fondo":false}""")
        movil.estado("Comprando")
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun avisosDelMotorLleganConLaAppCerrada() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        pantalla.pause()
        movil.nuevaSesion()
        movil.aviso("""{"tipo":"compra"}""")
        movil.aviso("""{"tipo":"venta","gana":1500}""")
        assertEquals("1 comprada · 1 vendida · +1.500 monedas", texto(10))
        movil.aviso("""{"tipo":"sesion","texto":"Vuelve a entrar"}""")
        assertEquals("Vuelve a entrar", texto(30))
    }

    @Test
    fun ajustesGuardadosVuelven() {
        movil.guardarAjustes("""{"ventas":false}""")
        val a = JSONObject(movil.ajustes())
        assertEquals(false, a.getBoolean("ventas"))
        assertEquals(true, a.getBoolean("compras"))
    }

    @Test
    fun pararBotParaElServicioYAvisaALaPagina() {
        val servicio = Robolectric.buildService(TrabajoService::class.java).create().startCommand(0, 1)
        pantalla.newIntent(Intent(app, MainActivity::class.java).putExtra(TrabajoService.PARAR_BOT, true))
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf)
        assertNull(avisos.getNotification(Avisos.ID_TRABAJANDO))
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("parar_bot"))
        servicio.destroy()
    }

    @Test
    fun alVolverSeQuitanLosAvisos() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        pantalla.pause()
        movil.aviso("""{"tipo":"parado","texto":"Sin monedas"}""")
        assertEquals("Sin monedas", texto(30))
        pantalla.resume()
        assertNull(avisos.getNotification(30))
    }
}
