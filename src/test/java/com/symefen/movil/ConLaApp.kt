/*
 * Shared by the tests: starts MainActivity under Robolectric as the launcher would, and takes its
 * WebView, the "movil" bridge the page calls and the posted notifications.
 */
package com.symefen.movil

import android.app.NotificationManager
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
abstract class ConLaApp {
    protected val app = RuntimeEnvironment.getApplication()
    protected val avisos = shadowOf(app.getSystemService(NotificationManager::class.java))
    protected val pantalla = Robolectric.buildActivity(MainActivity::class.java).setup()
    protected val web = pantalla.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    protected val movil = shadowOf(web).getJavascriptInterface("movil") as MainActivity.Puente
    private var servicio: ServiceController<TrabajoService>? = null

    protected fun texto(id: Int) = avisos.getNotification(id)?.extras?.getCharSequence("android.text")?.toString()
    protected fun titulo(id: Int) = avisos.getNotification(id)?.extras?.getCharSequence("android.title")?.toString()

    /** The page reports a status with the app in front, and Android runs the service it starts. */
    protected fun arrancar(estado: String): TrabajoService {
        movil.estado(estado)
        val s = Robolectric.buildService(TrabajoService::class.java, shadowOf(app).nextStartedService)
        servicio = s.create().startCommand(0, 1)
        return s.get()
    }

    // The registered service instance outlives the test otherwise.
    @After
    fun cerrarServicio() {
        servicio?.destroy()
    }
}
