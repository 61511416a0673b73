/*
 * Application subclass whose onCreate hands the application context to AppModel once, when the
 * process starts.
 */
package br.com.quarador.comum.application;

import android.app.Application;

import br.com.quarador.comum.singletons.AppModel;

public class Aplicacao extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Carrega o contexto da aplicação
		AppModel.getInstance().inicializar(this);
	}
}
