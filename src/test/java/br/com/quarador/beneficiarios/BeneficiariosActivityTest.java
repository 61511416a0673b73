/*
 * Checks what starting BeneficiariosActivity sets up: the app identity in AppModel, the loaded
 * page and window modes, how the activity reports the soft keyboard to the page, and how it shows,
 * updates and rebuilds its dialogs.
 */
package br.com.quarador.beneficiarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import br.com.quarador.comum.activities.Atividade.TipoDialogo;
import br.com.quarador.comum.singletons.AppModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class BeneficiariosActivityTest extends AplicativoIniciado {

	@Test
	public void iniciaComoAplicativoDeBeneficiarios() {
		// The activity marks the singleton as the beneficiary app, with its package name and the
		// Facebook id from resources.
		assertEquals(AppModel.Aplicativo.AplicativoBeneficiario, AppModel.getInstance().getAplicativo());
		assertEquals("br.com.quarador.beneficiarios", AppModel.getInstance().getIdentificadordoAplicativo());
		assertEquals(atividade.getString(R.string.facebook_app_id), AppModel.getInstance().getFacebookAppId());
		assertEquals("file:///android_asset/www/index_android.html", shadowOf(webView()).getLastLoadedUrl());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, atividade.getRequestedOrientation());
		// Only the adjust bits are compared, masked out of softInputMode, since the field also
		// holds state bits.
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
				atividade.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
	}

	@Test
	public void tecladoAvisaAPaginaSoQuandoMuda() {
		// Without the bridge mode sendJavascript would not reach the page and no trigger would be
		// evaluated.
		ligarPonte();
		// Robolectric gives the display's size as the window's visible frame: the keyboard shortens it.
		ShadowDisplay tela = shadowOf(ShadowDisplay.getDefaultDisplay());
		// 300 px less than the root view's height reads as a keyboard taking that space.
		tela.setHeight(webView().getRootView().getHeight() - 300);
		webView().getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals("$(window.document).trigger('native:showkeyboard');", ultimoJavascript());

		// A marker script, then a layout pass at the same height: the marker staying last shows
		// that an unchanged height sends nothing.
		webView().evaluateJavascript("marca", null);
		webView().getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals("marca", ultimoJavascript());

		tela.setHeight(webView().getRootView().getHeight());
		webView().getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals("$(window.document).trigger('native:hidekeyboard');", ultimoJavascript());
	}

	@Test
	public void dialogosDeProgressoEAlerta() {
		atividade.mostrarDialogo(TipoDialogo.IndicadordeProgresso);
		assertEquals("Aguarde. Carregando...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		atividade.mostrarDialogo(TipoDialogo.BarradeProgresso, "Enviando guia");
		ProgressDialog barra = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Enviando guia", shadowOf(barra).getMessage());
		// One argument sets the progress; two arguments also set the maximum, here 10.
		atividade.atualizarProgresso(40);
		assertEquals(40, barra.getProgress());
		atividade.atualizarProgresso(5, 10);
		assertEquals(10, barra.getMax());
		assertTrue(atividade.dialogoVisivel());
		atividade.fecharDialogo();
		assertFalse(atividade.dialogoVisivel());

		atividade.mostrarDialogodeAlerta("Guia enviada");
		AlertDialog alerta = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Guia enviada", shadowOf(alerta).getMessage());
		assertEquals("OK", alerta.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertTrue(atividade.dialogoVisivel());

		// Android rebuilds the managed dialog of the recreated activity; Robolectric leaves that to the test.
		controller.recreate();
		// Dialog ids are TipoDialogo ordinals; the new instance still builds the alert with the
		// last message, so that message reaches the recreated activity.
		Dialog refeito = ReflectionHelpers.callInstanceMethod(controller.get(), "onCreateDialog",
				ClassParameter.from(int.class, TipoDialogo.Alerta.ordinal()));
		assertEquals("Guia enviada", shadowOf((AlertDialog) refeito).getMessage());
	}
}
