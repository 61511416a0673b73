/*
 * Fills the shared AppModel singleton at startup with this app's identity: its app variant, its
 * package name and the Facebook app id read from resources.
 */
package br.com.quarador.beneficiarios;

import br.com.quarador.comum.application.Aplicacao;
import br.com.quarador.comum.singletons.AppModel;

public class BeneficiariosApplication extends Aplicacao
{
	@Override
	public void onCreate() 
	{
		super.onCreate();
		AppModel.getInstance().setAplicativo(AppModel.Aplicativo.AplicativoBeneficiario);
		AppModel.getInstance().setIdentificadordoAplicativo(getPackageName()); 
		AppModel.getInstance().setFacebookAppId(getResources().getString(R.string.facebook_app_id));
	}  
}
