/*
 * Base Cordova activity that keeps the shared AppModel pointed at the live activity, receives
 * notification intents through its NotificacoesDelegate, and manages one dialog at a time with
 * Android's managed-dialog calls. Dialog ids are TipoDialogo ordinals. mostrarDialogo stores the
 * message and calls showDialog, which calls onCreateDialog to build the dialog. onPrepareDialog
 * then records it, so progress updates, visibility checks and fecharDialogo act on that dialog.
 * The dialog message survives recreation through the saved state.
 */
package br.com.quarador.comum.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import br.com.quarador.comum.singletons.AppModel;
import br.com.quarador.comum.utils.NotificacoesDelegate;
import br.com.quarador.comum.utils.ReceptordeNotificacoes;

import org.apache.cordova.CordovaActivity;

public abstract class Atividade extends CordovaActivity implements ReceptordeNotificacoes
{	
	protected static final String TAG = Atividade.class.getSimpleName(); 
	/**
	 * Id of the last shown managed dialog, or -1 when there is none; removerUltimoDialogo uses it
	 * to discard the cached dialog.
	 */
	private int ultimoIDdoDialogo = -1;
	private Dialog dialogo;  
	private NotificacoesDelegate notificacoesDelegate = new NotificacoesDelegate(this);
	private boolean pausada = true;
	private String mensagemDialogo;
	
	/**
	 * The ordinals are the showDialog ids (Nenhum 0 through Pergunta 4), so reordering the
	 * constants changes which dialog each id builds.
	 */
	public enum TipoDialogo
	{
		Nenhum,
		IndicadordeProgresso,
		BarradeProgresso,
		Alerta,
		Pergunta
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState); 
		
		// Inicializar AppModel
		AppModel.getInstance().setContext(this);
		
		// Verificar estado da aplicação
		if (savedInstanceState != null) 
		{
	        // Restores the message so that dialogs rebuilt after recreation show the same text.
	        mensagemDialogo = savedInstanceState.getString("mensagemDialogo");
	    }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putString("mensagemDialogo", mensagemDialogo);
	}

	public void registrarFiltrodeNotificacoes(IntentFilter filtroNotificacao)
	{
		notificacoesDelegate.registrarFiltrodeNotificacoes(filtroNotificacao);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy(); 
		notificacoesDelegate.desregistrarNotificacoes();
		// Clears the shared context only if it still points here, so a newer activity that already
		// set itself in onResume is left in place.
		if (AppModel.getInstance().getContext() == this)
		{
			AppModel.getInstance().setContext(null);
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume(); 
		// Set again on each resume because another activity may have replaced the shared context
		// in the meantime.
		AppModel.getInstance().setContext(this);
		pausada = false;
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause(); 
		pausada = true;
	}

	public boolean pausada()
	{
		return pausada;
	}
	
	public void notificacaoRecebida(Context context, Intent intent) 
	{
		//Override in AtividadePrincipal.
	}

	private void removerUltimoDialogo()
	{
		if (ultimoIDdoDialogo >= 0)
		{
			// Android caches managed dialogs per id and calls onCreateDialog once per id; removing
			// the dialog forces a rebuild, so the next dialog picks up the new message.
			removeDialog(ultimoIDdoDialogo); 
			ultimoIDdoDialogo = -1;
		}
		dialogo = null;
	}

	public void mostrarDialogo(TipoDialogo td)
	{
		removerUltimoDialogo();
		// A null message makes progress dialogs fall back to the default loading text.
		mensagemDialogo = null;
		showDialog(td.ordinal());
	}

	public void mostrarDialogo(TipoDialogo td, String msg)
	{
		removerUltimoDialogo();
		mensagemDialogo = msg;
		showDialog(td.ordinal());
	}
	
	public void mostrarDialogodeAlerta(String msg) 
	{ 
		removerUltimoDialogo();
		mensagemDialogo = msg;
		showDialog(TipoDialogo.Alerta.ordinal());
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{ 
		Dialog dialog = null;
		
		if (id == TipoDialogo.IndicadordeProgresso.ordinal() || id == TipoDialogo.BarradeProgresso.ordinal())
		{
			ProgressDialog dialogodeProgresso = new ProgressDialog(this);
			dialogodeProgresso.setMessage(mensagemDialogo == null ? "Aguarde. Carregando..." : mensagemDialogo);
			dialogodeProgresso.setCancelable(false);
			
			if (id == TipoDialogo.BarradeProgresso.ordinal())
			{
				dialogodeProgresso.setIndeterminate(false);
				dialogodeProgresso.setMax(100);
				dialogodeProgresso.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			}
			
			dialog = dialogodeProgresso;
		}
		else
		if (id == TipoDialogo.Alerta.ordinal())
		{ 
			AlertDialog alertDialog = dialogoParaCreateDialog();

			alertDialog.setTitle("Atenção");
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
			
			dialog = alertDialog;
		}
		else
		{
			// Nenhum and Pergunta reach here and get a null dialog; AtividadePrincipal builds
			// Pergunta itself before delegating.
			Log.e(TAG, "Um diálogo deveria ter sido criado!");
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		// Runs each time a dialog is shown, cached or new, so these fields follow the dialog on
		// screen.
		dialogo = dialog;
		ultimoIDdoDialogo = id;
	}
	
	public AlertDialog dialogoParaCreateDialog() 
	{
		dialogo = new AlertDialog.Builder(this).create();
 
		if (mensagemDialogo != null)
		{
			((AlertDialog)dialogo).setMessage(mensagemDialogo);
		}
		
		return (AlertDialog) dialogo;
	}
	
	/**
	 * Expects the current dialog to be a BarradeProgresso one, whose maximum is 100, so a value of
	 * 40 fills 40 percent of the bar.
	 */
	public void atualizarProgresso(int progresso)
	{
		((ProgressDialog)dialogo).setProgress(progresso);
	}

	/**
	 * Also changes the scale: progress 3 with maximum 12 fills a quarter of the bar.
	 */
	public void atualizarProgresso(int progresso, int maximo)
	{
		((ProgressDialog)dialogo).setProgress(progresso);
		((ProgressDialog)dialogo).setMax(maximo);
	}

	public boolean dialogoVisivel()
	{
		return dialogo != null && dialogo.isShowing();
	}

	public void fecharDialogo()
	{
		removerUltimoDialogo();
	}
}
