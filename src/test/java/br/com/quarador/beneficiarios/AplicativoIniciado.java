package br.com.quarador.beneficiarios;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as Android starts it; the tests do the page's part through its plugins.
 */
@RunWith(AppTestRunner.class)
public abstract class AplicativoIniciado {

	protected ActivityController<BeneficiariosActivity> controller;
	protected BeneficiariosActivity atividade;
	protected CordovaWebView appView;
	protected PluginResult resposta;

	@Before
	public void iniciar() {
		controller = Robolectric.buildActivity(BeneficiariosActivity.class).setup();
		atividade = controller.get();
		appView = ReflectionHelpers.getField(atividade, "appView");
	}

	@After
	public void encerrar() {
		controller.pause().stop().destroy();
	}

	protected WebView webView() {
		return (WebView) appView.getEngine().getView();
	}

	/** Sets the bridge mode as cordova.js would, so sendJavascript reaches the page. */
	protected void ligarPonte() {
		CordovaBridge ponte = ReflectionHelpers.getField(appView.getEngine(), "bridge");
		ponte.promptOnJsPrompt(shadowOf(webView()).getLastLoadedUrl(), "", "gap_init:3");
	}

	protected String ultimoJavascript() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView()).getLastEvaluatedJavascript();
	}

	/** Idles the main looper while work on other threads brings the condition about, 10 s at most. */
	protected void aguardar(BooleanSupplier condicao) throws InterruptedException {
		for (int i = 0; i < 100 && !condicao.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The version check's 10 s delay after the start, then its tasks on their own threads until the condition holds. */
	protected void verificar(BooleanSupplier condicao) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		aguardar(condicao);
	}

	/** HTTPS trusts the file-manager stand-in's key, as a device trusts the operator's certificate. */
	protected static void confiarNoGerenciador(SSLContext tls) {
		SSLContext.setDefault(tls);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	protected CordovaPlugin plugin(String servico) {
		return appView.getPluginManager().getPlugin(servico);
	}

	/** cordova.exec(servico, acao, args) as the page calls it; the answer lands in resposta. */
	protected boolean executar(String servico, String acao, String args) throws Exception {
		resposta = null;
		boolean valida = plugin(servico).execute(acao, new JSONArray(args), new CallbackContext("1", appView) {
			@Override
			public void sendPluginResult(PluginResult pluginResult) {
				resposta = pluginResult;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		return valida;
	}
}
