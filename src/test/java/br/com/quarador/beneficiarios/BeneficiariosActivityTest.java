package br.com.quarador.beneficiarios;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import br.com.quarador.comum.singletons.AppModel;

import org.junit.Test;

public class BeneficiariosActivityTest extends AplicativoIniciado {

	@Test
	public void iniciaComoAplicativoDeBeneficiarios() {
		assertEquals(AppModel.Aplicativo.AplicativoBeneficiario, AppModel.getInstance().getAplicativo());
		assertEquals("br.com.quarador.beneficiarios", AppModel.getInstance().getIdentificadordoAplicativo());
		assertEquals(atividade.getString(R.string.facebook_app_id), AppModel.getInstance().getFacebookAppId());
		assertEquals("file:///android_asset/www/index_android.html", shadowOf(webView()).getLastLoadedUrl());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, atividade.getRequestedOrientation());
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
				atividade.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
	}
}
