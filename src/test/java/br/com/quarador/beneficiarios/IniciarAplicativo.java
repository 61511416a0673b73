package br.com.quarador.beneficiarios;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import br.com.quarador.stubs.GerenciadorArquivo;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Not a test: Android's part in starting the app, here done by Robolectric, which starts
 * BeneficiariosApplication and BeneficiariosActivity from the manifest. It prints what the app
 * shows. Run: mvn test -Dtest=IniciarAplicativo (see README.md).
 */
public class IniciarAplicativo extends AplicativoIniciado {

	@Test
	public void mostrar() throws Exception {
		if (System.getProperty("gerenciador.chaves") != null) {
			confiarNoGerenciador(GerenciadorArquivo.contextoTls(new File(System.getProperty("gerenciador.chaves"))));
		}
		System.out.println("Página: " + shadowOf(webView()).getLastLoadedUrl());
		System.out.println("Orientação pedida: " + atividade.getRequestedOrientation());
		System.out.println("Modo do teclado: " + atividade.getWindow().getAttributes().softInputMode);

		verificar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		if (dialogo != null && dialogo.isShowing()) {
			System.out.println("Diálogo: " + shadowOf(dialogo).getMessage()
					+ " [" + dialogo.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
		} else {
			System.out.println("Nenhum diálogo na tela.");
		}
	}
}
