package br.com.quarador.beneficiarios;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Not a test: Android's part in starting the app, here done by Robolectric, which starts
 * BeneficiariosApplication and BeneficiariosActivity from the manifest. It prints what the app
 * shows. Run: mvn test -Dtest=IniciarAplicativo (see README.md).
 */
@RunWith(AppTestRunner.class)
public class IniciarAplicativo {

	@Test
	public void iniciar() throws InterruptedException {
		BeneficiariosActivity atividade = Robolectric.buildActivity(BeneficiariosActivity.class).setup().get();
		CordovaWebView appView = ReflectionHelpers.getField(atividade, "appView");

		System.out.println("Página: " + shadowOf((WebView) appView.getEngine().getView()).getLastLoadedUrl());
		System.out.println("Orientação pedida: " + atividade.getRequestedOrientation());
		System.out.println("Modo do teclado: " + atividade.getWindow().getAttributes().softInputMode);

		// The version check starts 10 s after the start; its tasks run on their own threads.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
		}

		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		if (dialogo != null && dialogo.isShowing()) {
			System.out.println("Diálogo: " + shadowOf(dialogo).getMessage()
					+ " [" + dialogo.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
		} else {
			System.out.println("Nenhum diálogo na tela.");
		}
	}
}
