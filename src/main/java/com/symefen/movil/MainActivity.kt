/*
 * The app's start: the launcher opens this activity, which creates the notification channels,
 * asks for the notification permission and shows the Web App in a WebView. The page's engine
 * reaches Avisos and TrabajoService through the "movil" JavaScript bridge. The ongoing
 * notification's "Parar el bot" action comes back here with parar_bot, which stops the service
 * and tells the page with a parar_bot event on window.
 */
package com.symefen.movil

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * La pantalla de la app: la Web App en un WebView, con el puente "movil" para su motor.
 */
class MainActivity : Activity() {
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Avisos.crearCanales(this)
        // Without it Avisos.mostrar drops every alert.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Links stay inside the app.
            webViewClient = WebViewClient()
            addJavascriptInterface(Puente(), "movil")
            loadUrl(WEB_APP)
        }
        setContentView(web)
        pararBot(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        pararBot(intent)
    }

    /** "Parar el bot" de la notificación fija: para el servicio y se lo dice a la página. */
    private fun pararBot(i: Intent?) {
        if (i?.getBooleanExtra(TrabajoService.PARAR_BOT, false) != true) return
        TrabajoService.parar()
        web.evaluateJavascript("window.dispatchEvent(new Event('parar_bot'))", null)
    }

    override fun onResume() {
        super.onResume()
        Avisos.appDelante = true
        Avisos.alVolver(this)
    }

    override fun onPause() {
        Avisos.appDelante = false
        super.onPause()
    }

    /** Lo que el motor de la página llama como window.movil. */
    inner class Puente {
        /** El bot ha arrancado o ha cambiado de fase; sin el aviso "fondo", nada de servicio. */
        @JavascriptInterface
        fun estado(texto: String) =
            if (Avisos.ajustes(this@MainActivity).getBoolean("fondo"))
                TrabajoService.trabajar(this@MainActivity, texto, Avisos.appDelante)
            else TrabajoService.parar()

        @JavascriptInterface
        fun aviso(json: String) = Avisos.delMotor(this@MainActivity, JSONObject(json))

        @JavascriptInterface
        fun ajustes(): String = Avisos.ajustes(this@MainActivity).toString()

        @JavascriptInterface
        fun guardarAjustes(json: String) = Avisos.guardarAjustes(this@MainActivity, JSONObject(json))

        @JavascriptInterface
        fun nuevaSesion() = Avisos.nuevaSesion()

        /** El bot se ha parado. */
        @JavascriptInterface
        fun parar() = TrabajoService.parar()

        @JavascriptInterface
        fun trabajando(): Boolean = TrabajoService.estaVivo()
    }

    companion object {
        /** La dirección de la Web App. */
        const val WEB_APP = "https://www.ea.com/ea-sports-fc/ultimate-team/web-app/"
    }
}
